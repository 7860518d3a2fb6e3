/*
 * Adapts the Vungle SDK to BaseVideoPlatform. preload checks the placement id, app key and
 * activity and stores the placement id in mBlockId. It then either initialises the SDK on the UI
 * thread and loads once init succeeds, or loads at once when the SDK is already initialised.
 * loadAd sets the status to 1 and its callback moves it to 2 or 4. show asks the SDK whether the
 * stored placement can play and, if so, plays it; the end callback sets 3 and the error paths set
 * 4. Events go through reportEvent and the VideoEventListener from the latest preload, tagged with
 * the block id from the latest show.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class VungleVideo extends BaseVideoPlatform {

    private static final String TAG = "ValretixAds_" + VungleVideo.class.getSimpleName();
    public static final String NAME = "Vungle";
    public static final String VERSION = "6.3.18";
    /**
     * 0 before any preload; here 3 is set when the ad ends, not when it starts.
     */
    private int mStatusCode = 0;
    /**
     * The third-party placement id from the latest valid preload; loadAd, canPlayAd and playAd all
     * use it, while show's thirdBlockId argument is only logged.
     */
    private String mBlockId = "";
    private VideoEventListener mVideoEventListener;
    private String mOurBlockId = "";

    public VungleVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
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
    public void preload(final Activity activity, final String appKey, String blockId,
            String extraJson, VideoEventListener videoEventListener) {
        LogUtil.i(TAG, "preload vungle : [appKey=" + appKey + ",blockId=" + blockId + "]");
        // Stored before the checks so each early failure reaches this listener.
        mVideoEventListener = videoEventListener;
        // The checks run in this order, so when both blockId and appKey are empty the error names
        // blockId.
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);
            return;
        }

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
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT,
                    msg);
            return;
        }

        // Saved only after all checks pass, so a failed preload keeps the previous placement id.
        mBlockId = blockId;

        // The status is not changed here; it keeps its previous value until loadAd sets 1, which
        // after a fresh init happens only in onSuccess.
        reportEvent("03");
        if (!Vungle.isInitialized()) {
            init(activity, appKey);
        } else {
            loadAd(mBlockId);
        }
    }

    private void init(final Activity activity, final String appKey) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The application context is passed rather than the activity. On success loading
                // continues with the stored placement id; on failure the status becomes 4 and the
                // load fails with the SDK's message.
                Vungle.init(appKey, activity.getApplicationContext(), new InitCallback() {
                    @Override
                    public void onSuccess() {
                        LogUtil.i(TAG, "init onSuccess");
                        loadAd(mBlockId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.w(TAG, "Init onError : " + e.getMessage());
                        mStatusCode = 4;
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onAdLoadFailed(mOurBlockId,
                                    ValretixAdsError.INTERNAL_ERROR,
                                    "Vungle initial failed : " + e.getMessage());
                        }
                    }

                    // Only logged; the status and listener are left unchanged.
                    @Override
                    public void onAutoCacheAdAvailable(String placementId) {
                        LogUtil.v(TAG, "onAutoCacheAdAvailable : " + placementId);
                    }
                });
            }
        });
    }

    /**
     * Status is set to 1 first. If the SDK is not initialised, status becomes 4 and onAdLoadFailed
     * is sent.
     */
    private void loadAd(String placementId) {
        mStatusCode = 1;
        // Checked again because loadAd is also reached from the init callback as well as directly
        // from preload.
        if (!Vungle.isInitialized()) {
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "No init");
            }
            return;
        }
        // The callback's placementId parameter shadows the argument; both callbacks only log it
        // and report against mOurBlockId.
        Vungle.loadAd(placementId, new LoadAdCallback() {
            @Override
            public void onAdLoad(String placementId) {
                LogUtil.i(TAG, "onAdLoad : " + placementId);
                reportEvent("04");
                mStatusCode = 2;
                if (mVideoEventListener != null) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            }

            @Override
            public void onError(String placementId, Throwable throwable) {
                LogUtil.w(TAG, "Load onError : " + placementId + " " + throwable.getMessage());
                mStatusCode = 4;
                if (mVideoEventListener != null) {
                    mVideoEventListener.onAdLoadFailed(mOurBlockId,
                            ValretixAdsError.INTERNAL_ERROR, throwable.getMessage());
                }
            }
        });

    }

    /**
     * The block id is always set here, so events sent before the first show carry the empty
     * string.
     */
    private void reportEvent(String eventType){
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setBlockId(mOurBlockId)
                .setDspId(NAME)
                .setDspVersion(VERSION);
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void show(Activity activity, String thirdBlockId, String ourBlockId) {
        LogUtil.i(TAG, "Vungle show: " + " ourBlock : " + ourBlockId + " thirdBlock : "
                + thirdBlockId);
        mOurBlockId = ourBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness comes from the SDK at show time, not from mStatusCode, so a status of
                // 2 with nothing playable still fails.
                if (Vungle.canPlayAd(mBlockId)) {
                    // Default configuration; no options are set.
                    AdConfig mConfig = new AdConfig();
                    reportEvent("14");
                    Vungle.playAd(mBlockId, mConfig, new PlayAdCallback() {
                        @Override
                        public void onAdStart(String placementId) {
                            LogUtil.i(TAG, "onAdStart");
                            reportEvent("05");
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
                            }
                        }

                        @Override
                        public void onAdEnd(String placementId, boolean completed, boolean clicked) {
                            LogUtil.i(TAG, "onAdEnd : " + placementId + " completed?" + completed + " clicked?" + clicked);
                            // With completed and clicked both true, the order is: click event and
                            // onVideoClicked, reward event, completion event, then
                            // onVideoFinished(true). With both false, only the completion event
                            // and onVideoFinished(false) follow.
                            mStatusCode = 3;
                            if (clicked) {
                                reportEvent("06");
                                if (mVideoEventListener != null) {
                                    mVideoEventListener.onVideoClicked(mOurBlockId);
                                }
                            }

                            if (completed) {
                                reportEvent("08");
                            }
                            reportEvent("07");
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onVideoFinished(mOurBlockId, completed);
                            }
                        }

                        // Playback errors set 4 and report onPlayFailed; the throwable is not
                        // logged.
                        @Override
                        public void onError(String placementId, Throwable throwable) {
                            mStatusCode = 4;
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onPlayFailed(mOurBlockId);
                            }
                        }
                    });
                } else {
                    // The same failure path as a playback error, taken when the SDK has nothing
                    // playable for the stored placement.
                    mStatusCode = 4;
                    LogUtil.w(TAG, "no ready but call show()");
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onPlayFailed(mOurBlockId);
                    }
                }
            }
        });
    }

    @Override
    public String[] requiredPermission() {
        // Three permissions are declared as needed here.
        return new String[]{
                "android.permission.INTERNET",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_NETWORK_STATE"
        };
    }

}
