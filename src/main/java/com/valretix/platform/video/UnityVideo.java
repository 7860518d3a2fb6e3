/*
 * Adapts Unity video ads, reached through the shared UnityAdWrapper, to BaseVideoPlatform. preload
 * checks its arguments, sets the status to 1 and asks the wrapper to load with one reusable
 * UnityLoadListener, whose callbacks move the status to 2 or 4. show plays only when the status is
 * 2. It passes a fresh interaction listener whose callbacks set 3 when the ad shows or 4 on an
 * error. Every stage is reported through reportEvent and forwarded to the VideoEventListener from
 * the latest preload, tagged with the block id from the latest show.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.unity.UnityAdWrapper;

public class UnityVideo extends BaseVideoPlatform {

    private static final String TAG = "ValretixAds_" + UnityVideo.class.getSimpleName();
    public static final String NAME = "Unity";

    /**
     * 0 until the first preload; show plays only when it is 2.
     */
    private int mStatusCode = 0;
    private UnityAdWrapper.AdLoadListener mUnityAdLoadListener;
    private VideoEventListener mVideoEventListener;
    /**
     * Empty until show assigns it, so load results delivered before the first show carry an empty
     * id.
     */
    private String mOurBlockId = "";

    public UnityVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(Activity activity, String appKey, String blockId, String extraJson,
            VideoEventListener videoEventListener) {
        LogUtil.i(TAG, "preload unity : [appKey=" + appKey + "]");
        // Stored before validation so even argument failures reach this listener.
        mVideoEventListener = videoEventListener;
        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }

        if (null == activity) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
            return;
        }


        // The load-start event and status 1 come before the wrapper call, so a load that calls
        // back at once still ends in 2 or 4 and is not overwritten by 1.
        reportEvent("03");
        mStatusCode = 1;

        // Created once and reused across preloads; it reads the fields when called, so it sees the
        // newest listener and block id.
        if (null == mUnityAdLoadListener) {
            mUnityAdLoadListener = new UnityLoadListener();
        }

        UnityAdWrapper.getInstance()
                .loadAd(activity, appKey, mUnityAdLoadListener);
    }

    /**
     * 数据上报统一调用
     *
     * @param eventType 事件类型
     */

    private void reportEvent(String eventType) {
        // The reported DSP version is written inline here instead of coming from a constant; the
        // block id is added only when non-empty.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(NAME)
                .setDspVersion("2.3.0");
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void show(Activity activity, String thirdBlockId, String ourBlockId) {
        LogUtil.i(TAG, "SDK SHOW : " + ourBlockId);
        mOurBlockId = ourBlockId;
        // The status check and the wrapper call run on the calling thread, with no switch to the
        // UI thread.
        if (mStatusCode == 2) {
            reportEvent("14");
            UnityAdWrapper.getInstance()
                    .show(activity, new UnityAdWrapper.AdInteractionListener() {
                        @Override
                        public void onClicked() {
                            LogUtil.i(TAG, "onClicked");
                            reportEvent("06");
                            if(mVideoEventListener != null){
                                mVideoEventListener.onVideoClicked(mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdShow() {
                            LogUtil.i(TAG, "onAdShow");
                            reportEvent("05");
                            mStatusCode = 3;
                            if(mVideoEventListener != null){
                                mVideoEventListener.onVideoStarted(mOurBlockId,NAME);
                            }
                        }

                        // A completed video sends both the completion and the reward event, then
                        // finishes with true.
                        @Override
                        public void onVideoComplete() {
                            LogUtil.i(TAG, "onVideoComplete");
                            reportEvent("07");
                            reportEvent("08");
                            if(mVideoEventListener != null){
                                mVideoEventListener.onVideoFinished(mOurBlockId,true);
                            }
                        }

                        // A skip sends its own event and finishes with false, with no reward
                        // event.
                        @Override
                        public void onSkip() {
                            reportEvent("16");
                            LogUtil.i(TAG, "onSkip");
                            if(mVideoEventListener != null){
                                mVideoEventListener.onVideoFinished(mOurBlockId,false);
                            }
                        }

                        // A playback error sets 4 and reports onPlayFailed, not onAdLoadFailed.
                        @Override
                        public void onError(String msg) {
                            LogUtil.w(TAG, "Error in unity:" + msg);
                            mStatusCode = 4;
                            if(mVideoEventListener != null){
                                mVideoEventListener.onPlayFailed(mOurBlockId);
                            }
                        }
                    });
        } else {
            // Any status other than 2, for example 1 while still loading or 3 after a play, fails
            // at once without contacting the wrapper.
            mStatusCode = 4;
            LogUtil.w(TAG, "no ready but call show()");
            if(mVideoEventListener != null){
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    /**
     * An inner class, so its callbacks write the enclosing adapter's status and use its listener
     * and reporting.
     */
    private class UnityLoadListener implements UnityAdWrapper.AdLoadListener {

        @Override
        public void onVideoLoad() {
            LogUtil.i(TAG, "onVideoLoad");
            mStatusCode = 2;
            reportEvent("04");
            if(mVideoEventListener != null){
                mVideoEventListener.onAdLoaded(mOurBlockId);
            }
        }

        @Override
        public void onError(String msg) {
            mStatusCode = 4;
            LogUtil.w(TAG, "Error : " + msg);
            if(mVideoEventListener != null){
                mVideoEventListener.onAdLoadFailed(mOurBlockId,ValretixAdsError.INTERNAL_ERROR,msg);
            }
        }
    }
}
