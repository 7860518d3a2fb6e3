/*
 * Adapts an InMobiInterstitial to the rewarded-video contract of BaseVideoPlatform. preload checks
 * its arguments, then on the activity's UI thread initialises the SDK through InMobiWrapper and
 * creates the interstitial once. It starts a load unless one is pending, an ad is ready, or a
 * recent no-fill is still within its two-minute wait. show also runs on the UI thread and displays
 * only when the interstitial reports ready. InsertAdListener takes the SDK callbacks, records
 * status, reward and the no-fill time, reports events and forwards them to the listener stored by
 * the last preload.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.inmobi.InMobiWrapper;

import java.util.Map;

public class InMobiVideo extends BaseVideoPlatform {
    private static final String TAG = "ValretixAds_" + InMobiVideo.class.getSimpleName();
    /**
     * Two minutes in milliseconds (2 × 60 × 1000 = 120000) to wait after a no-fill before loading
     * again.
     */
    private static final long RETRY_WAIT_TIME = 2 * 60 * 1000;
    /**
     * Set to 1 when a load starts, 2 when ready, 3 after a reward or a show while not ready, and 4
     * on failure; getStatusCode overwrites it.
     */
    private int mStatusCode = 0;
    private String mOurBlockId = "";

    private VideoEventListener mVideoEventListener;

    private InsertAdListener mInsertAdListener;
    private InMobiInterstitial mInMobiInsertAd;
    private boolean canGiveRewards = false; // 视频完整播放标志位
    /**
     * Set when a load fails with NO_FILL and reset to 0 on success or any other failure; with 0,
     * checkWaitTime passes at once because the current time is far above 120000.
     */
    private long startTime = 0l; //开始时间戳

    public InMobiVideo(String appKey, String appSecret, String thirdBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdBlockId, platformPriceLevel);
    }

    @Override public String getPlatformName() {
        return "Inmobi";
    }

    @Override public int getStatusCode() {
        // Derived from the SDK object on every call and written back, so a pending 1 becomes 4 and
        // a later preload may then start another load.
        if (null == mInMobiInsertAd) {
            mStatusCode = 4;
        } else {
            if (mInMobiInsertAd.isReady()) {
                mStatusCode = 2;
            } else {
                mStatusCode = 4;
            }
        }
        return mStatusCode;
    }

    @Override
    public void preload(final Activity activity, final String codeId, String blockId, String positionId, VideoEventListener eventListner) {
        LogUtil.i(TAG, "preload inmobi : [appKey=" + appKey + ",blockId=" + blockId + "]");
        // Stored before validation, so the failure callbacks below and all later SDK callbacks go
        // to this listener.
        mVideoEventListener = eventListner;
        // Checks run in the order blockId, codeId, activity; the first empty one ends preload with
        // a load failure.
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }
        if (TextUtils.isEmpty(codeId)) {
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
        if (null == mInsertAdListener) {
            mInsertAdListener = new InsertAdListener();
        }
        reportEvent("03");
        try {
            // blockId must parse as a long; a non-numeric id throws NumberFormatException, which
            // is caught below. Exceptions inside run() happen later on the UI thread, outside this
            // try.
            final long adBlockId = Long.valueOf(blockId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == mInMobiInsertAd) {
                        // SDK initialisation and construction happen only on the first run, with
                        // that run's activity and codeId.
                        InMobiWrapper.get().initInMobiSDK(activity, codeId);
                        mInMobiInsertAd = new InMobiInterstitial(activity, adBlockId, mInsertAdListener);
                    }
                    // Example: a NO_FILL at time T blocks loads until just after T+120000 ms, and
                    // preloads in that window only log. Statuses 1 and 2 also skip the call, so a
                    // pending or ready ad is not requested twice.
                    if (mStatusCode != 1 && mStatusCode != 2 && checkWaitTime()) {
                        mStatusCode = 1;
                        mInMobiInsertAd.load(); //开始请求广告
                    } else {
                        LogUtil.i(TAG, "Inmobi video ad is loading or loaded. -> " + mStatusCode);
                    }

                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "InMobiVideo preload failed. -> " + e.toString());
            mStatusCode = 4;
            if (null != eventListner) {
                eventListner.onAdLoadFailed("", ValretixAdsError.THIRD_PARTY_ERROR, "Unknown error.");
            }
            e.printStackTrace();
        }

    }

    //是否大于两分钟
    private boolean checkWaitTime() {
        // The comparison is strict, so exactly 120000 ms after a no-fill still counts as waiting.
        return System.currentTimeMillis() - startTime > RETRY_WAIT_TIME;
    }

    //统一上报
    private void reportEvent(String event) {
        ReportHelper.Builder builder = new ReportHelper.Builder().
                setEventType(event)
                .setDspId("Inmobi")
                .setBlockId(mOurBlockId)
                .setDspVersion("7.1.1");
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override public void show(final Activity activity, String codeId, String blockId) {
        LogUtil.i(TAG, "SDK SHOW " + blockId);
        // Saved before the UI-thread task so this playback's reports and callbacks carry its block
        // id; the show report below is sent even if the ad then turns out not ready.
        mOurBlockId = blockId;
        reportEvent("14");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mInMobiInsertAd) {
                    if (mInMobiInsertAd.isReady()) {
                        mInMobiInsertAd.show();
                    } else {
                        LogUtil.w(TAG, "no ready but call show()");
                        mStatusCode = 3;
                        if(mVideoEventListener != null){
                            mVideoEventListener.onPlayFailed(mOurBlockId);
                        }
                    }
                } else {
                    LogUtil.e(TAG, "The object of InMobiInterstitial is null.");
                    mStatusCode = 4;
                    if(mVideoEventListener != null){
                        mVideoEventListener.onPlayFailed(mOurBlockId);
                    }
                }
            }
        });
    }

    @Override public String[] requiredPermission() {
        return new String[0];
    }


    //视频监听类
    private class InsertAdListener implements InMobiInterstitial.InterstitialAdListener2 {

        @Override
        public void onAdLoadFailed(InMobiInterstitial imInterstitial, InMobiAdRequestStatus imAdRequestStatus) {
            LogUtil.e(TAG, "InMobi Video AD load failed.<\"" + imAdRequestStatus.getMessage() + "\">");
            // Only NO_FILL starts the retry wait; any other failure clears startTime so the next
            // preload may load at once.
            if (imAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
                startTime = System.currentTimeMillis();
            } else {
                startTime = 0l;
            }
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                // Reported with an empty block id and a fixed message; the SDK's own message goes
                // only to the log.
                mVideoEventListener.onAdLoadFailed("", ValretixAdsError.THIRD_PARTY_ERROR, "Inmobi Video ad load failed.");
            }
        }

        @Override
        public void onAdReceived(InMobiInterstitial imInterstitial) {
            LogUtil.i(TAG, "InMobi video ad request success.");
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial imInterstitial) {
            startTime = 0l;
            // A load success counts only if isReady agrees; otherwise it is reported as a load
            // failure with status 4.
            if (mInMobiInsertAd.isReady()) {
                LogUtil.d(TAG, "InMobi Video AD load success.");
                mStatusCode = 2;
                reportEvent("04");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            } else {
                LogUtil.w(TAG, "InMobi Video AD load success callback but isReady return false.");
                mStatusCode = 4;
                if (mVideoEventListener != null ) {
                    mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR, "load failed.");
                }
            }
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial imInterstitial, Map<Object, Object> rewards) {
            LogUtil.d(TAG, "$InMobiVideo$ video is played, you can give out rewards.");
            // Kept until onAdDismissed, which reads the flag and then clears it.
            canGiveRewards = true;
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial imInterstitial) {
            mStatusCode = 4;
            LogUtil.e(TAG, "$InMobiVideo$ The video display failed.");
            if (null != mVideoEventListener) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial imInterstitial) {
            LogUtil.i(TAG, "$InMobiVideo$ The ad will display video.");
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial imInterstitial) {
            LogUtil.i(TAG, "$InMobiVideo$ The ad video is playing.");
            reportEvent("05");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mOurBlockId, "Inmobi");
            }

        }

        @Override
        public void onAdInteraction(InMobiInterstitial imInterstitial, Map<Object, Object> params) {
            LogUtil.i(TAG, "$InMobiVideo$ The ad is clicked.");
            reportEvent("06");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }


        @Override
        public void onAdDismissed(InMobiInterstitial imInterstitial) {
            LogUtil.i(TAG, "$InMobiVideo$ The ad is dismissed.");
            // Copied before the flag is cleared so onVideoFinished receives this playback's value;
            // the reward report is sent before the close report.
            final boolean rewarded = canGiveRewards;
            if (canGiveRewards) {
                mStatusCode = 3;
                reportEvent("08");
                canGiveRewards = false;
            }
            reportEvent("07");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mOurBlockId, rewarded);
            }
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial imInterstitial) {
            LogUtil.i(TAG, "$InMobiVideo$ The user left your app.");
        }


    }

}
