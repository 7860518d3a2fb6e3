/*
 * Adapts the Baidu rewarded-video SDK to the BaseVideoPlatform contract. preload checks its
 * arguments, sets the status to 1 and posts SDK setup and load to the main thread; show posts the
 * SDK show call there as well. SDK results arrive in the inner RewardVideoListener, which sets the
 * status code (2 on download success, 3 on close, 4 on failures), reports stage events and
 * forwards them to the VideoEventListener saved by preload. show relies on preload having run,
 * since it uses that listener and the ad object preload creates. The isSDKShow flag decides
 * whether an SDK failure counts as a load or a play failure.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mobads.AdView;
import com.baidu.mobads.rewardvideo.RewardVideoAd;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.LenovoVideoListener;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;

import java.util.concurrent.TimeUnit;

/**
 * 百度激励视频
 */
public class BaiduVideo extends BaseVideoPlatform {
    private static String TAG = "ValretixAds_" + BaiduVideo.class.getSimpleName();

    private static final long TIMEOUT_MILL = TimeUnit.MINUTES.toMillis(1);

    // 加载的状态
    private int mStatusCode = 0;
    // 是否已经调用过 SDK 的 show
    private boolean isSDKShow = false;
    // 视频是否已播放完成
    private boolean isPlayCompleted = false;
    /**
     * Bound to the main looper, so the SDK setup, load and show calls posted by preload and show
     * run on the main thread whichever thread calls them.
     */
    private Handler mMainHandler;
    /**
     * Set only by show: it stays null until the first show and afterwards keeps the last show's
     * id, so load callbacks and the "03" and "04" events use that value; the blockId passed to
     * preload is not stored.
     */
    private String mOurBlockId;
    private VideoEventListener mEventListener;

    /**
     * Created on the first preload and kept; later preloads reuse this object and the same
     * listener and just call load again.
     */
    private RewardVideoAd mRewardVideoAd;
    private RewardVideoListener mRewardVideoListener;

    public BaiduVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public String getPlatformName() {
        return "Baidu";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, String extra, VideoEventListener eventListener) {
        LogUtil.i(TAG, "preload Baidu [appKey=" + appKey + ",blockId=" + blockId + "]");
        mEventListener = eventListener;
        // Cleared so that an onAdFailed arriving before the next show is reported as a load
        // failure rather than a play failure.
        isSDKShow = false;

        // Each failed check sets status 4 and reports the failure at once, without posting; an
        // empty appKey is a CONFIG_ERROR, a null activity or empty blockId an INVALID_ARGUMENT.
        if (null == activity) {
            mStatusCode = 4;

            String invalidArgument = LogMsgConstants.getParameterEmptyLogger("activity");
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, invalidArgument);
            return;
        }

        if(TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;

            String configError = LogMsgConstants.getParameterEmptyLogger("appKey");
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, configError);
            return;
        }
        if(TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;

            String invalidArgument = LogMsgConstants.getParameterEmptyLogger("blockId");
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, invalidArgument);
            return;
        }

        mStatusCode = 1;
        reportEvent("03");

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The app SID is set through a shared flag, so once it is true, later preloads,
                // including those with another appKey, do not set it again.
                if (!ValretixAdsConfig.isBaiduInit) {
                    AdView.setAppSid(activity.getApplicationContext(), appKey);
                    ValretixAdsConfig.isBaiduInit = true;
                }
                if (mRewardVideoListener == null) {
                    mRewardVideoListener = new RewardVideoListener();
                }
                if (mRewardVideoAd == null) {
                    mRewardVideoAd = new RewardVideoAd(activity, thirdPartyBlockId, mRewardVideoListener);
                }
                // The outcome comes back through onVideoDownloadSuccess, onVideoDownloadFailed or
                // onAdFailed.
                mRewardVideoAd.load();
            }
        });
    }

    /**
     * 播放视频
     */
    @Override
    public void show(Activity activity, String extra, String blockId) {
        LogUtil.i(TAG, "show : " + blockId);
        // From here on callbacks and reported events carry the block id given to show.
        mOurBlockId = blockId;
        // Set before the activity check so that any later onAdFailed is routed to
        // callbackPlayFailed.
        isSDKShow = true;

        if (activity == null) {
            LogUtil.w(TAG, "activity is null");

            mStatusCode = 4;
            callbackPlayFailed(mEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "activity is null");
            return;
        }

        // Event "14" is reported before the show is posted, so it is sent even when the posted
        // show then fails.
        reportEvent("14");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mEventListener instanceof LenovoVideoListener) {
                        ((LenovoVideoListener) mEventListener).onLenovoVideoStart(mOurBlockId);
                    }
                    // If preload never got as far as creating the ad, mRewardVideoAd is null and
                    // the resulting exception is caught below and reported as an INTERNAL_ERROR
                    // play failure.
                    mRewardVideoAd.show();
                } catch (Exception e) {
                    LogUtil.w(TAG, "Show error: " + e);

                    mStatusCode = 4;
                    callbackPlayFailed(mEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * The DSP id carries the price level only when it is positive: level 0 gives "Baidu", level 3
     * gives "Baidu3".
     */
    private void reportEvent(String event) {
        String dspId;
        if (platformPriceLevel <= 0) {
            dspId = "Baidu";
        } else {
            dspId = "Baidu" + platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId(dspId)
                .setDspVersion("12.17")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }

    /**
     * 百度激励视频广告回调
     */
    private class RewardVideoListener implements RewardVideoAd.RewardVideoAdListener {
        /**
         * Status 2 and event "04" mark a finished download before the listener hears onAdLoaded.
         */
        @Override
        public void onVideoDownloadSuccess() {
            LogUtil.i(TAG, "onVideoDownloadSuccess");

            mStatusCode = 2;
            reportEvent("04");
            if (mEventListener != null) {
                mEventListener.onAdLoaded(mOurBlockId);
            }
        }

        @Override
        public void onVideoDownloadFailed() {
            LogUtil.w(TAG, "onVideoDownloadFailed");

            mStatusCode = 4;
            callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "onVideoDownloadFailed");
        }

        @Override
        public void playCompletion() {
            // Only records completion; onAdClose reads the flag when the ad is closed.
            isPlayCompleted = true;
        }

        @Override
        public void onAdShow() {
            LogUtil.i(TAG, "onAdShow()");
            // Cleared at each show so a completion from an earlier playback cannot count for this
            // one.
            isPlayCompleted = false;
            reportEvent("05");

            if (mEventListener != null) {
                mEventListener.onVideoStarted(mOurBlockId, getPlatformName());
            }
        }

        @Override
        public void onAdClick() {
            LogUtil.i(TAG, "onAdClick");

            reportEvent("06");
            if (mEventListener != null) {
                mEventListener.onVideoClicked(mOurBlockId);
            }
        }

        @Override
        public void onAdClose(float arg0) {
            LogUtil.i(TAG, "onAdClose");

            // The close argument is not read. The listener gets rewarded, and "08" is reported
            // before "07", only if playback completed.
            mStatusCode = 3;
            if (isPlayCompleted) {
                reportEvent("08");
            }
            reportEvent("07");
            if (mEventListener != null) {
                // Passes the completion flag as the second argument.
                mEventListener.onVideoFinished(mOurBlockId, isPlayCompleted);
            }
        }

        @Override
        public void onAdFailed(String arg0) {
            LogUtil.w(TAG, "onAdFailed : " + arg0);

            mStatusCode = 4;
            // isSDKShow is true once show has been called since the last preload, so the same SDK
            // error is a SHOW_ERROR play failure after show and an INTERNAL_ERROR load failure
            // before it.
            if(isSDKShow) {
                callbackPlayFailed(mEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, arg0);
            } else {
                callbackLoadFailed(mEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, arg0);
            }
        }
    }
}
