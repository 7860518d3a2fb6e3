/*
 * Adapts the Aliyun NGA video SDK to the BaseVideoPlatform contract. preload resets the
 * per-playback flags, checks its arguments, sets the status to 1 and runs the shared
 * AliyunInitManager init; on success loadAd registers a fresh listener and asks the SDK for an ad
 * on the UI thread. The listener stores the NGAVideoController from onReadyAd, which show needs,
 * and clears it on close, so each playback needs a new preload. Status codes follow the ad: 2 when
 * ready, 3 after close, 4 on failure, and onDestroy releases any controller still held.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;
import cn.sirius.nga.properties.NGAdController;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.aliyun.AliyunInitManager;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.LogMsgConstants;

/**
 * 直客阿里视频
 */
public class CommonAliyunVideo extends BaseVideoPlatform implements IUIDestroy {

    private static final String TAG = "ValretixAds_" + CommonAliyunVideo.class.getSimpleName();
    //视频的回调
    private VideoEventListener mVideoEventListener;
    //广告控制类
    private NGAVideoController mController;
    /*加载的状态*/
    private int mStatusCode = 0;
    //广告位ID
    private String mOurBlockId = "";
    //是否播放完毕
    private boolean isReward = false;
    //sdk侧是否show
    private boolean isSdkShow = false;
    //是否第一次显示
    private boolean isFirstShow = true;
    //广告监听类
    private AliyunVideoListener mAliyunVideoListener;

    public CommonAliyunVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public String getPlatformName() {
        return "Aliyun-common";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(final Activity activity, final String key, final String blockId, String extra, VideoEventListener listener) {
        LogUtil.i(TAG, "preload aliyun : [appKey=" + key + ",blockId=" + blockId + "]");

        this.mVideoEventListener = listener;
        // The flags are reset on every preload so reward and start state from an earlier playback
        // do not carry over.
        isReward = false;
        isFirstShow = true;
        isSdkShow = false;
        // Arguments are checked in the order blockId, appKey, activity. Until show runs,
        // mOurBlockId is still "" (or the previous show's id), so failure callbacks here carry
        // that value.
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String configError = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, configError);
            //在错误通知的时候调用到OurBlockId
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, configError);
            return;
        }
        if (TextUtils.isEmpty(key)) {
            mStatusCode = 4;
            String configError = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, configError);
            //在错误通知的时候调用到OurBlockId
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, configError);
            return;
        }
        if (null == activity) {
            String invalidArgument = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, invalidArgument);
            //在错误通知的时候调用到OurBlockId
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, invalidArgument);
            return;
        }
        this.mStatusCode = 1;
        // Only onSuccessful continues to loadAd; onFailed sets status 4 and reports an
        // INTERNAL_ERROR load failure with the init message.
        AliyunInitManager.getInstance().execute(key, activity, new AliyunInitManager.InitCallback() {
            @Override
            public void onSuccessful() {
                LogUtil.v(TAG, "init success");
                loadAd(activity, key, blockId);
            }

            @Override
            public void onFailed(String tips) {
                LogUtil.w(TAG, "init failed : " + tips);
                mStatusCode = 4;
                callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, tips);
            }
        });
    }

    private void loadAd(final Activity activity, final String appKey, final String blockId) {
        // Event "03" is reported only after init succeeds, so a failed init sends no load event.
        reportEvent("03");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new listener is made for each load and handed to the SDK through the video
                // properties.
                mAliyunVideoListener = new AliyunVideoListener();
                NGAVideoProperties videoProperties = new NGAVideoProperties(activity, appKey, blockId);
                videoProperties.setListener(mAliyunVideoListener);
                NGASDKFactory.getNGASDK().loadAd(videoProperties);
            }
        });
    }

    @Override
    public void show(Activity activity, String extra, String showBlockId) {
        LogUtil.i(TAG, "Aliyun show: " + showBlockId);

        // The block id and isSdkShow are set before the posted check, so a failure in it or a
        // later onErrorAd is reported as a play failure under this id.
        this.mOurBlockId = showBlockId;
        isSdkShow = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show proceeds only with a controller from onReadyAd that still has a cached ad;
                // otherwise status 4 and a play failure are reported and event "14" is not sent.
                if (null == mController || !mController.hasCacheAd()) {
                    mStatusCode = 4;
                    callbackPlayFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show");
                    return;
                }
                reportEvent("14");
                mController.showAd();
            }
        });
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    private class AliyunVideoListener implements NGAVideoListener {

        @Override
        public void onRequestAd() {
            LogUtil.v(TAG, "Aliyun Video onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T controller) {
            LogUtil.i(TAG, "Aliyun Video onReadyAd");
            // The controller is kept for show and onDestroy; status 2 and event "04" come before
            // onAdLoaded.
            mController = (NGAVideoController) controller;
            mStatusCode = 2;
            reportEvent("04");
            if (null == mVideoEventListener) {
                return;
            }
            mVideoEventListener.onAdLoaded(mOurBlockId);
        }

        @Override
        public void onShowAd() {
            LogUtil.i(TAG, "Aliyun Video onShowAd");
            // isFirstShow limits event "05" and onVideoStarted to once per playback even if
            // onShowAd fires repeatedly; onCloseAd and preload set it back to true.
            if (isFirstShow) {
                reportEvent("05");
                isFirstShow = false;
                if (null == mVideoEventListener) {
                    return;
                }
                mVideoEventListener.onVideoStarted(mOurBlockId, getPlatformName());
            }
        }

        @Override
        public void onCompletedAd() {
            LogUtil.v(TAG, "Aliyun Video onCompletedAd");
            // Only records completion; onCloseAd reads it to report "08" and to pass the
            // completion flag.
            isReward = true;
        }

        @Override
        public void onClickAd() {
            LogUtil.i(TAG, "Aliyun Video onClickAd");
            reportEvent("06");
            if (null == mVideoEventListener) {
                return;
            }
            mVideoEventListener.onVideoClicked(mOurBlockId);
        }

        @Override
        public void onCloseAd() {
            LogUtil.i(TAG, "onCloseAd");
            // Clearing the controller makes a further show fail with "No ready but call show"
            // until a new ad is ready. Here "07" is reported before "08".
            mStatusCode = 3;
            mController = null;
            reportEvent("07");
            if (isReward) {
                reportEvent("08");
            }
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
            }
            //back again
            isFirstShow = true;
            isReward = false;
        }

        @Override
        public void onErrorAd(int code, String msg) {
            LogUtil.w(TAG, "Aliyun Video onErrorAd code-->" + code + "  msg-->" + msg);
            mStatusCode = 4;
            // After show the error is a play failure, before it a load failure, both as
            // INTERNAL_ERROR; code 5 with message "x" yields "code:5   message:x".
            if (isSdkShow) {
                callbackPlayFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code:" + code + "   message:" + msg);
            } else {
                callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code:" + code + "   message:" + msg);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Returns early without a controller, so calling onDestroy again after a release does
        // nothing.
        if (null == mController) {
            return;
        }
        mController.destroyAd();
        mController = null;
    }

    /**
     * The DSP id is the plain platform name with no price level, and the SDK version string is
     * fixed.
     */
    private void reportEvent(String event) {
        //上报重要阶段
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setBlockId(mOurBlockId)
                .setDspId(getPlatformName())
                .setDspVersion("2.4.31");
        ReportHelper.getInstance().reportVideo(builder);
    }

}
