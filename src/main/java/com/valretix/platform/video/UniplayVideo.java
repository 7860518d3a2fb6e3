/*
 * Adapts the Uniplay video SDK to BaseVideoPlatform. preload checks its arguments, builds two SDK
 * listeners once and, on the UI thread, creates the shared VideoAd once and starts a load. show
 * later plays the ad only if the load reported ready. Progress is kept in statusCode, which the
 * SDK callbacks move from 1 (loading) to 2 (ready), 3 (started) or 4 (failed), and which
 * getStatusCode exposes to the caller. Each stage is also sent through reportEvent and forwarded
 * to the VideoEventListener saved by the latest preload, tagged with the block id from the latest
 * show.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.uniplay.adsdk.VideoAd;
import com.uniplay.adsdk.VideoAdListener;
import com.uniplay.adsdk.imp.OnVideoLPGListener;

public class UniplayVideo extends BaseVideoPlatform {

    private static final String TAG = "ValretixAds_UniplayVideo";
    public static final String CLASS_NAME = "com.uniplay.adsdk.VideoAd";
    public static final String NAME = "Uniplay";
    public static final String VERSION = "5.7.4";
    /**
     * Starts at 0 before any preload; only preload, the SDK callbacks and show change it, and show
     * plays only when it is 2.
     */
    private int statusCode = 0;
    private VideoAd mVideoAd;
    private VideoAdListener mUniplayVideoListener;
    private VideoEventListener mVideoEventListener;
    private OnVideoLPGListener mUniplayLPGListener;
    /**
     * Set by onVideoAdComplete and read then cleared by onVideoAdClose, so each close reports the
     * reward of that play alone.
     */
    private boolean isReward = false;
    /**
     * Empty until show assigns it, so load callbacks that fire before the first show pass an empty
     * id, and reportEvent leaves the block id out.
     */
    private String mOurBlockId = "";


    public UniplayVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(Activity activity, String appKey, String blockId, String extraJson, VideoEventListener videoEventListener) {
        LogUtil.i(TAG, "preload uniplay : [appKey=" + appKey + "]");
        // Saved before the checks so the failure callbacks below and any later SDK callback go to
        // the newest listener.
        mVideoEventListener = videoEventListener;
        if (TextUtils.isEmpty(appKey)) {
            statusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }

        if (null == activity) {
            statusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
            return;
        }

        // Built once per instance and reused by later preloads; its callbacks read the fields at
        // call time, so they see the latest listener and block id.
        if (null == mUniplayVideoListener) {
            mUniplayVideoListener = new VideoAdListener() {
                @Override
                public void onVideoAdReady() {
                    LogUtil.i(TAG, "onVideoAdReady");
                    statusCode = 2;
                    reportEvent("04");
                    if (null != mVideoEventListener) {
                        //当SDK返回广告数据（已经返回素材）由混合广告SDK进行回调
                        mVideoEventListener.onAdLoaded(mOurBlockId);
                    }
                }

                @Override
                public void onVideoAdStart() {
                    LogUtil.i(TAG, "onVideoAdStart");
                    statusCode = 3;
                    reportEvent("05");
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
                    }
                }

                @Override
                public void onVideoAdProgress(int current, int total) {
                }

                @Override
                public void onVideoAdFailed(String error) {
                    LogUtil.w(TAG, "onVideoAdFailed: " + error);
                    statusCode = 4;
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, error);
                    }
                }

                @Override
                public void onVideoAdComplete() {
                    //奖励发放
                    LogUtil.i(TAG, "onVideoAdComplete");
                    isReward = true;
                    reportEvent("07");
                }

                @Override
                public void onVideoAdClose() {
                    // 广告关闭
                    LogUtil.i(TAG, "onVideoAdClose");
                    // A close without a prior complete, for example an early exit, sends no reward
                    // event and passes false to onVideoFinished.
                    if(isReward){
                        reportEvent("08");
                    }
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
                    }
                    isReward = false;
                }
            };
        }

        if (null == mUniplayLPGListener) {
            mUniplayLPGListener = new OnVideoLPGListener() {
                @Override
                public void onVideoLPGClickListener() {
                    //遇到落地页广告时 该回调会执行
                    LogUtil.i(TAG, "onVideoLPGClickListener");
                    reportEvent("06");
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onVideoClicked(mOurBlockId);
                    }
                }
            };
        }
        // The status becomes 1 before the UI-thread task runs, so a show called in between sees 1
        // and fails.
        reportEvent("03");
        statusCode = 1;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The VideoAd comes from the SDK singleton and is initialised only on the first
                // load; later preloads call loadVideoAd again on the same object, which keeps the
                // appKey of the first call.
                if(null == mVideoAd){
                    mVideoAd = VideoAd.getInstance().init(activity, appKey, mUniplayVideoListener);
                    mVideoAd.setOnLPGClickListener(mUniplayLPGListener);
                }
                mVideoAd.loadVideoAd();
            }
        });
    }

    /**
     * 数据上报统一调用
     * @param eventType 事件类型
     */
    private void reportEvent(String eventType){
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(NAME).setDspVersion(VERSION);
        // The block id is attached only after show has set a non-empty one.
        if(!TextUtils.isEmpty(mOurBlockId)){
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void show(Activity activity, String thirdBlockId, String ourBlockId) {
        LogUtil.i(TAG, NAME + " show: " + ourBlockId);
        mOurBlockId = ourBlockId;
        // The readiness check runs inside the UI-thread task, so it reads statusCode as it stands
        // when the task runs, not when show is called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any status other than 2, including a call with no successful preload, turns the
                // status to 4 and reports onPlayFailed without playing.
                if(null == mVideoAd || statusCode != 2){
                    statusCode = 4;
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onPlayFailed(mOurBlockId);
                    }
                    return;
                }
                reportEvent("14");
                mVideoAd.playVideoAd();
            }
        });
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }
}
