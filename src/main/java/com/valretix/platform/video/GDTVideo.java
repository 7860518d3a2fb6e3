/*
 * Adapts a rewarded-video SDK object (RewardVideoAD) to the VideoEventListener contract of
 * BaseVideoPlatform. preload checks its inputs and creates the SDK object once. It then either
 * starts a fresh load or, when the current ad is unshown and not near expiry, reports it loaded at
 * once. show posts to the main thread and checks those conditions again before displaying. SDK
 * callbacks arrive on GDTListener, which reports events, updates mStatus and forwards through
 * WrapListener, and all three paths share mStatus, mOurBlockId and isPlay.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

/**
 * 优量汇激励视频
 */
public class GDTVideo extends BaseVideoPlatform {


    private static final String TAG = "ValretixAds_" + GDTVideo.class.getSimpleName();
    private static final int DELTA = 1000; // 距离过期时间戳的安全余量（毫秒）

    /**
     * Returned by getStatusCode: set to 1 when a load starts, 2 when a video is ready, 3 on
     * exposure and 4 on every failure path, including those that go through WrapListener.
     */
    private int mStatus = 0;
    private String mOurBlockId = "";

    /**
     * Starts with a null delegate, so callbacks that arrive before the first preload are only
     * logged; each preload replaces it.
     */
    private WrapListener mWrapListener = new WrapListener(null);
    private RewardVideoAD mRewardVideoAD;
    /**
     * Set by show and cleared only by preload; onError reads it to send an SDK error to
     * onPlayFailed instead of onAdLoadFailed.
     */
    private boolean isPlay = false;
    private Handler mMainHandler;

    public GDTVideo(String appKey, String appSecret, String thirdBlockId, int platformPriceLevel){
        super(appKey, appSecret, thirdBlockId, platformPriceLevel);
        // Main-looper handler, because show posts the SDK showAD call there from whatever thread
        // calls show.
        mMainHandler = new Handler(Looper.getMainLooper());
    }


    @Override public String getPlatformName() {
        return "GDT";
    }

    @Override public int getStatusCode() {
        return mStatus;
    }



    @Override public void preload(Activity activity, String codeId, String blockId, String positionId, VideoEventListener eventListner) {
        LogUtil.i(TAG, "preload GDT : [appKey=" + codeId + ",blockId=" + blockId + "]");
        // A new wrapper per preload sends later callbacks to the latest listener; GDTListener is
        // created only once but reads mWrapListener when each callback fires.
        mWrapListener = new WrapListener(eventListner);
        isPlay = false;
        if (null == activity) {
            mStatus = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            mStatus = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }
        if (TextUtils.isEmpty(blockId)) {
            mStatus = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }

        // The SDK object is built once with the first activity and ids, and later preloads reuse
        // it with those original values.
        if (mRewardVideoAD == null) {
            mRewardVideoAD = new RewardVideoAD(activity, codeId, blockId, new GDTListener());
        }
        mStatus = 1;
        reportEvent("03");
        // A shown or expiring ad needs a new load, whose result arrives through onVideoCached or
        // onError; otherwise the cached ad is reported ready synchronously, with the same report
        // and status that onVideoCached produces.
        if (mRewardVideoAD.hasShown() || isExpired()) {
            mRewardVideoAD.loadAD();
        }else{
            mStatus = 2;
            reportEvent("04");
            mWrapListener.onAdLoaded(mOurBlockId);
        }
    }

    private boolean isExpired() {
        if(mRewardVideoAD == null){
            LogUtil.w(TAG, "rewardVideo null");
            return false;
        }
        // Example: with an expiry stamp of 50000 ms of elapsed time, the ad counts as expired from
        // 49000 ms on. The method returns false when no SDK object exists.
        return SystemClock.elapsedRealtime() >= mRewardVideoAD.getExpireTimestamp() - DELTA;
    }


    @Override public void show(final Activity activity, String codeId, final String blockId) {
        isPlay = true;
        // Stored so later callbacks and reports carry this show's block id; null becomes an empty
        // string.
        mOurBlockId = blockId == null ? "" : blockId;
        if (mStatus == 2 && mRewardVideoAD != null) {
            // The checks run inside the posted task, so an ad that is shown or expires before the
            // task runs still ends in onPlayFailed rather than a show.
            mMainHandler.post(new Runnable() {
                @Override public void run() {
                    if(mRewardVideoAD.hasShown()) { // 一次性实例，下次需要重新创建一个对象
                        LogUtil.w(TAG, "once load but show again.");
                        mWrapListener.onPlayFailed(mOurBlockId);
                    } else if (isExpired()) {
                        LogUtil.w(TAG, "Expired ad");
                        mWrapListener.onPlayFailed(mOurBlockId);
                    } else {
                        reportEvent("14");
                        mRewardVideoAD.showAD();
                    }
                }
            });

        }else{
            LogUtil.w(TAG, "call show() but not ready");
            // Reached whenever the status is not 2, for example after an earlier failure or after
            // an exposure set it to 3.
            mWrapListener.onPlayFailed(blockId);
        }

    }

    @Override public String[] requiredPermission() {
        return new String[0];
    }

    private void reportEvent(String eventType) {
        String dspId = "GDT";
        // The price level is appended to the reporting id: level 3 reports as GDT3, while 0 or
        // less leaves it unchanged.
        if(platformPriceLevel > 0){
            dspId += platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType).setDspId(dspId).setDspVersion("4.22.584")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }

    /**
     * Logs each callback and forwards it to the caller's listener if one exists; both failure
     * callbacks set mStatus to 4 so getStatusCode reflects them even without a delegate.
     */
    private class WrapListener implements VideoEventListener {

        private VideoEventListener delegate;

        private WrapListener(VideoEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onAdLoadFailed(String ourBlockId, ValretixAdsError errorCode, String errorMsg) {
            LogUtil.w(TAG, "onAdLoadFailed->" + errorCode + " " + errorMsg);
            mStatus = 4;
            if (delegate != null) {
                delegate.onAdLoadFailed(ourBlockId, errorCode, errorMsg);
            }
        }

        @Override
        public void onAdLoaded(String ourBlockId) {
            LogUtil.i(TAG, "onAdLoaded");
            if (delegate != null) {
                delegate.onAdLoaded(ourBlockId);
            }
        }

        @Override
        public void onVideoStarted(String ourBlockId, String platformName) {
            LogUtil.i(TAG, "onVideoStarted->" + platformName);
            if (delegate != null) {
                delegate.onVideoStarted(ourBlockId, platformName);
            }
        }

        @Override
        public void onVideoClicked(String ourBlockId) {
            LogUtil.i(TAG, "onVideoClicked->" + ourBlockId);
            if (delegate != null) {
                delegate.onVideoClicked(ourBlockId);
            }
        }

        @Override
        public void onVideoFinished(String ourBlockId, boolean isReward) {
            LogUtil.i(TAG, "onVideoFinished,reward:" + isReward);
            if (delegate != null) {
                delegate.onVideoFinished(ourBlockId, isReward);
            }
        }

        @Override
        public void onPlayFailed(String ourBlockId) {
            LogUtil.w(TAG, "onPlayFailed->" + ourBlockId);
            mStatus = 4;
            if (delegate != null) {
                delegate.onPlayFailed(ourBlockId);
            }
        }
    }

    private class GDTListener implements RewardVideoADListener {

        /**
         * Collects onReward for the current playback; onADClose passes it to onVideoFinished and
         * clears it, so the next ad starts unrewarded.
         */
        private boolean rewarded = false;

        @Override public void onADLoad() {
        }

        // 视频素材缓存成功，可在此时调用广告展示
        @Override public void onVideoCached() {
            LogUtil.v(TAG, "onVideoCached");
            mStatus = 2;
            reportEvent("04");
            mWrapListener.onAdLoaded(mOurBlockId);
        }

        @Override public void onADShow() {
            LogUtil.v(TAG, "onAdShow");
        }

        /**
         * Status 3 after exposure makes any later show fail until a preload sets 2 again.
         */
        @Override public void onADExpose() {
            reportEvent("05");
            mStatus = 3;
            mWrapListener.onVideoStarted(mOurBlockId, getPlatformName());
        }

        @Override public void onReward() {
            reportEvent("08");
            rewarded = true;
        }

        @Override public void onADClick() {
            reportEvent("06");
            mWrapListener.onVideoClicked(mOurBlockId);
        }

        @Override public void onVideoComplete() {
        }

        @Override public void onADClose() {
            reportEvent("07");
            mWrapListener.onVideoFinished(mOurBlockId, rewarded);
            rewarded = false;
        }

        /**
         * isPlay picks the route: before any show the error is a load failure, and after a show it
         * is a play failure.
         */
        @Override public void onError(AdError adError) {
            if (isPlay) {
                LogUtil.w(TAG, "ERROR->" + adError.getErrorCode() + " " + adError.getErrorMsg());
                mWrapListener.onPlayFailed(mOurBlockId);
            } else {
                mWrapListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, adError.getErrorMsg());
            }
        }

    }
}
