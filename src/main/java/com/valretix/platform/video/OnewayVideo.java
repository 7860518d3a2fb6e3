/*
 * Adapts the Oneway rewarded-video SDK to the platform's VideoEventListener contract. preload
 * checks the key and activity, then either configures the SDK and registers mRewardedAdListener,
 * guarded by a global flag so this happens only once, or replays readiness when the SDK already
 * holds an ad. mStatusCode tracks the lifecycle: 1 while loading, 2 once ready, 3 once shown, 4
 * after bad input. show plays only at status 2. The SDK callbacks update that status, send report
 * events and forward to the listener that preload stored, so preload must run before show for
 * callbacks to reach a caller.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;

import mobi.oneway.sdk.OWRewardedAd;
import mobi.oneway.sdk.OWRewardedAdListener;
import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdk;
import mobi.oneway.sdk.OnewaySdkError;

public class OnewayVideo extends BaseVideoPlatform {
    private static final String TAG = "ValretixAds_" + OnewayVideo.class.getSimpleName();
    private static final String AD_TAG = "reward_ad";
    public static final String NAME = "Oneway";
    /**
     * Read through getStatusCode: 0 before preload, 1 loading, 2 ready to show, 3 shown, 4 after a
     * rejected preload.
     */
    private int mStatusCode = 0;
    /**
     * Used as the block id in callbacks and reports; it stays empty until show assigns it, so
     * reports sent earlier carry no block id.
     */
    private String mOurBlockId = "";
    private VideoEventListener mVideoEventListener;

    public OnewayVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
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
    public void preload(Activity activity, String appKey, String blockId, String pkgName, VideoEventListener l) {
        LogUtil.i(TAG, "preload oneway : [appKey=" + appKey + "]");
        // Stored before validation so the failure callbacks below can reach the caller.
        mVideoEventListener = l;
        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }
        if (null == activity) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, errorMsg);
            return;
        }

        // Sent only after both checks pass, so a rejected preload sends no event.
        reportEvent("03");

        // Status 1 means loading has started. It becomes showable when onAdReady later sets 2, or
        // at once when the already set up SDK still holds a ready ad.
        mStatusCode = 1;
        // 仅初始化一次
        if (!ValretixAdsConfig.onewayVideoStatus) {
            OnewaySdk.setDebugMode(false);
            OnewaySdk.configure(activity, appKey);
            OWRewardedAd.init(mRewardedAdListener);
            // The flag is static on ValretixAdsConfig, so every later preload, from any instance,
            // takes the else branch instead of configuring again.
            ValretixAdsConfig.onewayVideoStatus = true;
        } else if (OWRewardedAd.isReady()) {
            // Calling the listener directly reuses the SDK's ready path: it reports, sets status 2
            // and notifies onAdLoaded.
            mRewardedAdListener.onAdReady();
        }
    }

    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType)
                .setDspId(NAME).setDspVersion("2.1.31");
        // With no block id yet, the report is sent without one rather than with an empty value.
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    @Override
    public void show(Activity activity, String pkgName, String blockId) {
        mOurBlockId = blockId;
        // Both the local status and the SDK must report ready; otherwise the caller gets
        // onPlayFailed at once and the status is left unchanged.
        if (mStatusCode == 2 && OWRewardedAd.isReady()) {
            LogUtil.i(TAG, "OnewayVideo show");
            reportEvent("14");
            // AD_TAG comes back as the tag argument of the show, click and close callbacks.
            OWRewardedAd.show(activity, AD_TAG);
        } else {
            LogUtil.w(TAG, "oneway isn't ready but call show()");
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }
    }

    private OWRewardedAdListener mRewardedAdListener = new OWRewardedAdListener() {
        @Override
        public void onAdReady() {
            LogUtil.d(TAG, "onAdReady");
            reportEvent("04");
            mStatusCode = 2;
            if (null != mVideoEventListener) {
                mVideoEventListener.onAdLoaded(mOurBlockId);
            }
        }

        @Override
        public void onAdShow(String tag) {
            LogUtil.d(TAG, "onAdShow tag : " + tag);
            // Status 3 makes a second show call fail until another ready callback sets 2 again.
            mStatusCode = 3;
            reportEvent("05");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
            }
        }

        @Override
        public void onAdClick(String tag) {
            LogUtil.d(TAG, "onAdClick");
            reportEvent("06");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }

        @Override
        public void onAdClose(String tag, OnewayAdCloseType result) {
            LogUtil.d(TAG, "OnAdClose: " + tag + ", result: " + result);
            // The close event is reported for every result; SKIPPED and COMPLETED add a second
            // report, while ERROR adds none but sends onPlayFailed before onVideoFinished.
            reportEvent("07");
            // 视频未播完整
            if (result == OnewayAdCloseType.SKIPPED) {
                reportEvent("16");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoFinished(mOurBlockId, false);
                }
            } else if (result == OnewayAdCloseType.COMPLETED) {
                reportEvent("08");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoFinished(mOurBlockId, true);
                }
            } else if (result == OnewayAdCloseType.ERROR) {
                if (null != mVideoEventListener) {
                    mVideoEventListener.onPlayFailed(mOurBlockId);
                    mVideoEventListener.onVideoFinished(mOurBlockId, false);
                }
            }
        }

        @Override
        public void onAdFinish(String tag, OnewayAdCloseType result) {
            // Only logged; reward and finish handling happens in onAdClose.
            LogUtil.d(TAG, "onAdFinish: " + tag + ", type: " + result);
        }

        @Override
        public void onSdkError(OnewaySdkError error, String message) {
            LogUtil.e(TAG, "Error : " + error + " " + message);
            if (null != mVideoEventListener) {
                // Sent with an empty block id, whatever mOurBlockId holds.
                mVideoEventListener.onAdLoadFailed("", ValretixAdsError.INTERNAL_ERROR, message);
            }
        }
    };
}
