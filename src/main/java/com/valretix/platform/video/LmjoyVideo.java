/*
 * Adapts the LamVideo SDK's rewarded video to the platform's video interface by tracking load and
 * play state in mStatusCode and relaying SDK events to a VideoEventListener. preload validates its
 * arguments, then initialises the SDK on the UI thread and registers a ready callback that marks
 * the ad loaded. show plays only when the status is 2, and play events arrive through
 * LmJoyListener. getStatusCode can also promote the status to 2 by asking the SDK directly. Each
 * step is also sent to ReportHelper through reportEvent, tagged with the block id that the last
 * show call stored.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.lam.listener.OnPlayListenner;
import com.lam.listener.OnReadyListenner;
import com.lam.video.LamVideo;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;

/**
 * The type Lmjoy video.
 *
 */
public class LmjoyVideo extends BaseVideoPlatform {

    private static final String TAG = "ValretixAds_" + LmjoyVideo.class.getSimpleName();

    public static final String NAME = "Lmjoy";
    public static final String CLASS_NAME = "com.lam.video.LamVideo";
    public static final String VERSION = "4.1.0";

    /**
     * Passed as the channel argument of LamVideo.init on the first preload.
     */
    private static final String CHANEL_ID = "default";
    private VideoEventListener mVideoEventListener;
    private LmJoyListener mLmJoyListener;

    /**
     * Values used here: 0 before any preload, 1 while loading, 2 ready (logged as
     * STATUS_CODE_READY), 3 after the player is closed, and 4 after any load or play failure.
     */
    private int mStatusCode = 0;
    /**
     * Set by onPlayFinish and read by onVideoDetailClose, which passes it on and then clears it so
     * the next play starts unrewarded.
     */
    private boolean isReward = false;
    /**
     * Becomes true only inside the UI-thread runnable, after init and the ready listener are set
     * up, so a second preload posted before that runnable runs will still see it as false.
     */
    private boolean isInit;
    /**
     * Stays empty until show stores a value, so load callbacks fired before the first show pass an
     * empty block id.
     */
    private String mOurBlockId = "";

    public LmjoyVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        // Readiness is also pulled from the SDK here: after init, if isCanPlay returns true, the
        // status becomes 2 even if it was 1, 3 or 4, so a caller polling this method can see a
        // ready ad without a new onIsReady.
        if (isInit && LamVideo.isCanPlay()) {
            LogUtil.d(TAG, "LmjoyVideo STATUS_CODE_READY");
            mStatusCode = 2;
        }
        return mStatusCode;
    }

    @Override
    public void preload(final Activity activity, final String appKey, String blockId,
                        String appSecret, final VideoEventListener listener) {
        LogUtil.i(TAG, "preload Lamjoy : [" + "appKey=" + appKey
                + "]");
        mVideoEventListener = listener;
        // appKey is checked before activity, so a call with both missing reports only CONFIG_ERROR
        // for appKey.
        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String cause = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, cause);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, cause);
            return;
        }
        if (null == activity) {
            mStatusCode = 4;
            String cause = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, cause);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, cause);
            return;
        }
        // Reported and status set to 1 on the calling thread, before the UI runnable runs, on
        // every valid preload, including those after init.
        reportEvent("03");
        mStatusCode = 1;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Init and the ready listener happen once per instance; later preloads do nothing
                // on the UI thread, and readiness then comes only from getStatusCode.
                if (!isInit) {
                    LamVideo.init(activity.getApplicationContext(), appKey, CHANEL_ID);
                    LamVideo.inReady(new OnReadyListenner() {
                        @Override
                        public void onIsReady() {
                            LogUtil.i(TAG, "Cache ready");
                            reportEvent("04");
                            mStatusCode = 2;
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onAdLoaded(mOurBlockId);
                            }
                        }

                        @Override
                        public void onNotReady(String state) {
                            mStatusCode = 4;
                            LogUtil.w(TAG, "Cache is not ready : SDK message -> "+state);
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onAdLoadFailed(mOurBlockId,
                                        ValretixAdsError.INTERNAL_ERROR, "cache not ready");
                            }
                        }
                    });
                    LamVideo.setDebugModel(false);
                    isInit = true;
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, String thirdBlockId, String ourBlockId) {
        LogUtil.i(TAG, "LmjoyVideo show in: " + activity);
        if (null == activity) {
            LogUtil.w(TAG, "Show Lmjoy Video failed, activity is null.");
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(ourBlockId);
            }
            return;
        }
        // Stored before the readiness check so the UI runnable, SDK play callbacks and later
        // reports carry this block id.
        mOurBlockId = ourBlockId;
        // Example: a status of 1 (still loading) takes the else branch, which turns the status
        // into 4 and reports onPlayFailed.
        if (mStatusCode == 2) {
            reportEvent("14");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because the SDK can stop being playable
                    // between the status check and this runnable.
                    if (LamVideo.isCanPlay()) {
                        // One listener is created and reused for every play, so it always reads
                        // the current mOurBlockId.
                        if (null == mLmJoyListener) {
                            mLmJoyListener = new LmJoyListener();
                        }
                        reportEvent("05");
                        // The orientation value 2 is passed to the SDK as the landscape flag; any
                        // other value plays in portrait.
                        boolean isLandscape = (2 == ContextUtil.getOrientation(activity.getApplicationContext()));
                        if (mVideoEventListener != null) {
                            // onVideoStarted is sent before playStimulateVideo is called, not from
                            // an SDK show callback.
                            mVideoEventListener.onVideoStarted(mOurBlockId, getPlatformName());
                        }
                        LamVideo.playStimulateVideo(isLandscape, mLmJoyListener);
                    } else {
                        LogUtil.w(TAG,
                                "mStatusCode==STATUS_CODE_READY, but VideoSdk#isCanPlay return false.");
                        if (null != mVideoEventListener) {
                            mVideoEventListener.onPlayFailed(mOurBlockId);
                        }
                    }
                }
            });
        } else {
            LogUtil.w(TAG, "Show Lmjoy Video failed, mStatusCode != STATUS_CODE_READY, ==> " + mStatusCode);
            mStatusCode = 4;
            // 广告还未准备好
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(ourBlockId);
            }
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    private class LmJoyListener implements OnPlayListenner {
        @Override
        public void onPlayFinish() {
            LogUtil.d(TAG, "onPlayFinish");
            isReward = true;
        }

        @Override
        public void onPlayFail(String s) {
            LogUtil.d(TAG, "onPlayFail-->" + s);
            // Setting 4 means show will refuse to play until getStatusCode sees isCanPlay again.
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }

        @Override
        public void onDownloadAction() {
            LogUtil.d(TAG, "onDownloadAction");
            reportEvent("06");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }

        @Override
        public void onVideoDetailClose() {
            LogUtil.d(TAG, "onVideoDetailClose");
            // Closing always reports "08" and then "07", then delivers the reward flag that
            // onPlayFinish may have set, for example true after a full play and false if the
            // player is closed earlier.
            mStatusCode = 3;
            reportEvent("08");
            reportEvent("07");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
            }
            isReward = false;
        }
    }

    private void reportEvent(String type) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(type)
                .setDspId(NAME)
                .setDspVersion(VERSION);
        // The block id is left off reports made before show sets one, such as the "03" and "04"
        // load events.
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }
}
