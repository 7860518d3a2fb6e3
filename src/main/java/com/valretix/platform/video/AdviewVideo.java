/*
 * Adapts the AdView video SDK to the platform. preload checks blockId, appId and activity, then on
 * the UI thread builds a new AdViewVideoManager that loads the ad and calls back into one shared
 * AdViewListenerImpl. The inner listener turns SDK events into mStatusCode values (2 when ready, 3
 * when closed, 4 on load failure) and VideoEventListener calls. show clears the completion flag
 * and plays through the manager. onVideoFinished then sets the flag, and onVideoClosed reports it
 * as the reward result.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.kuaiyou.loader.AdViewVideoManager;
import com.kuaiyou.loader.loaderInterface.AdViewVideoListener;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;

public class AdviewVideo extends BaseVideoPlatform {
    private static final String TAG = "ValretixAds_" + AdviewVideo.class.getSimpleName();

    public static final String NAME = "Adview";
    public static final String VERSION = "3.8.4";
    /**
     * Empty until show runs. While it is empty, reportEvent leaves the block id off its reports.
     */
    private String mOurBlockId = "";

    private int mStatusCode = 0;
    /**
     * Cleared at each show and set by onVideoFinished; onVideoClosed hands it to the listener.
     */
    private boolean mVideoCompleted = false;
    private VideoEventListener mVideoEventListener;
    private AdViewVideoManager mAdViewVideoManager;
    /**
     * Created on the first preload that passes the checks and handed to every later manager, so
     * callbacks from any manager update this object's state.
     */
    private AdViewListenerImpl mAdViewListener;

    public AdviewVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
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
    public void preload(final Activity activity, final String appId, final String blockId, String thirdPartyId, VideoEventListener listener) {
        LogUtil.i(TAG, "preload adView : [appKey=" + appId + ",blockId="
                + blockId + "]");
        // Stored before the checks so the failure branches below can reach the listener.
        mVideoEventListener = listener;
        String msg;

        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);

            return;
        }

        if (TextUtils.isEmpty(appId)) {
            mStatusCode = 4;
            msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);

            return;
        }

        if (null == activity) {
            mStatusCode = 4;
            msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);

            return;
        }
        reportEvent("03");

        if (mAdViewListener == null) {
            mAdViewListener = new AdViewListenerImpl();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status 1 is set only when this runnable runs. A getStatusCode call made before
                // then still returns the previous code.
                mStatusCode = 1;
                // Each preload builds a fresh manager and replaces the one stored by an earlier
                // call.
                mAdViewVideoManager = new AdViewVideoManager(activity, appId,
                        blockId, mAdViewListener, false);

                mAdViewVideoManager.setVideoOrientation(7);
            }
        });
    }

    /**
     * 上报数据
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setEventType(eventType)
                .setDspId(NAME)
                .setDspVersion(VERSION);
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void show(final Activity activity, String thirdPartyBlockId, String ourBlockId) {
        LogUtil.i(TAG, "AdviewVideo show: " + ourBlockId);
        mOurBlockId = ourBlockId;
        // Cleared before playback so a completion from an earlier play does not count for this
        // one.
        mVideoCompleted = false;
        // Event 14 is reported on every call, even when no manager exists; 05 follows only when a
        // manager exists.
        reportEvent("14");
        if (null == mAdViewVideoManager) {
            callbackPlayFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "video manager is null");
            return;
        }
        reportEvent("05");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdViewVideoManager.playVideo(activity);
                // onVideoStarted is sent right after playVideo returns rather than from
                // onVideoStartPlayed.
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
                }
            }
        });
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }


    /**
     * AdView回调接口
     */
    private class AdViewListenerImpl implements AdViewVideoListener {

        /**
         * 请求Video广告时触发此方法
         */
        @Override
        public void onReceivedVideo(String reason) {
            LogUtil.v(TAG, "OnReceivedVideo");
        }

        /**
         * 请求Video广告失败时触发此方法
         */
        @Override
        public void onFailedReceivedVideo(String reason) {
            LogUtil.w(TAG, "onFailedReceivedVideo : " + reason);
            mStatusCode = 4;
            // mOurBlockId is still empty here unless show has already run.
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, reason);
        }

        /**
         * 视频准备完成时触发此方法
         */
        @Override
        public void onVideoReady() {
            LogUtil.i(TAG, "onVideoReady");

            // Any earlier failure code is overwritten once the SDK says the video is ready.
            mStatusCode = 2;
            reportEvent("04");
            if (null != mVideoEventListener) {
                mVideoEventListener.onAdLoaded(mOurBlockId);
            }
        }

        /**
         * 视频开始播放的时候触发此方法
         */
        @Override
        public void onVideoStartPlayed() {
            LogUtil.i(TAG, "onVideoStartPlayer");
        }

        /**
         * 视频成功播放完成的时候触发此方法
         */
        @Override
        public void onVideoFinished() {
            LogUtil.v(TAG, "onVideoFinished");
            mVideoCompleted = true;
        }

        /**
         * 视频被关闭的时候触发此方法
         */
        @Override
        public void onVideoClosed() {
            LogUtil.i(TAG, "onVideoClosed");
            // Closing counts as rewarded only if onVideoFinished came first. Event 08 is then sent
            // before 07, and the listener gets whether the video completed.
            mStatusCode = 3;
            if (mVideoCompleted) {
                reportEvent("08");
            }
            reportEvent("07");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mOurBlockId, mVideoCompleted);
            }
        }

        /**
         * 视频播放出错的时候触发此方法
         */
        @Override
        public void onPlayedError(String reason) {
            LogUtil.w(TAG, "onPlayedError");
            // Playback errors leave mStatusCode unchanged; only the listener is told.
            callbackPlayFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, reason);
        }
    }

}
