/*
 * Adapts the Mintegral rewarded-video SDK to the platform's video interface, keeping load and play
 * state in mStatusCode and passing SDK callbacks on to a VideoEventListener. preload checks
 * blockId, appKey, appSecret and activity, then on the UI thread initialises the SDK once per
 * process, creates the reward video handler on the first call, and starts a load. The listener set
 * in initAd moves the status through ready, shown and failed states. show plays only when the
 * status is 2 and the handler reports ready, while getStatusCode re-syncs the status from the
 * handler. Each event goes to ReportHelper through reportEvent.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;

import java.util.Map;

/**
 * MobvistaVideo
 *
 */
public class MobvistaVideo extends BaseVideoPlatform {

    private static final String TAG = "ValretixAds_" + MobvistaVideo.class.getSimpleName();

    public static final String NAME = "Mobvista";

    /**
     * Uses 0 initially, 1 while loading, 2 ready, 3 once shown and 4 after a failure;
     * getStatusCode may overwrite it from the handler's isReady.
     */
    private int mStatusCode = 0;
    private VideoEventListener mVideoEventListener;
    /**
     * Created lazily by initAd on the first preload and reused afterwards, so it stays bound to
     * the first preload's activity and blockId.
     */
    private MTGRewardVideoHandler mRewardVideoHandler;
    private String mOurBlockId = "";

    public MobvistaVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId,
                        final String appSecret, final VideoEventListener listener) {
        LogUtil.i(TAG, "preload mobvista : [" + "appKey=" + appKey + ","
                + "blockId=" + blockId + "," + "appSecret=***" + "]");
        mVideoEventListener = listener;
        // Checks run in the order blockId, appKey, appSecret, activity, and the first one to fail
        // is the only one reported; a null activity reports INVALID_ARGUMENT without changing the
        // status.
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String cause = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, cause);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, cause);
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String cause = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, cause);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, cause);
            return;
        }
        if (TextUtils.isEmpty(appSecret)) {
            mStatusCode = 4;
            String cause = LogMsgConstants.getParameterEmptyLogger("appSecret");
            LogUtil.w(TAG, cause);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, cause);
            return;
        }
        if (null == activity) {
            String cause = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, cause);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, cause);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ValretixAdsConfig.mobvistaStatus is a static flag, so SDK init runs once per
                // process across all instances. It is set before init, so a failing init is not
                // retried.
                if (!ValretixAdsConfig.mobvistaStatus) {
                    ValretixAdsConfig.mobvistaStatus = true;
                    MIntegralSDK mintegralSDK=MIntegralSDKFactory.getMIntegralSDK();
                    Map<String,String> map =mintegralSDK.getMTGConfigurationMap(appSecret, appKey);
                    mintegralSDK.init(map,activity.getApplication());
                }

                // Unlike the validation failures, this event and the status change to 1 happen on
                // the UI thread after the SDK init step.
                reportEvent("03");
                mStatusCode = 1;
                if (mRewardVideoHandler == null) {
                    initAd(activity, blockId);
                }
                // A load is started on every preload, including when the handler already holds a
                // ready ad.
                mRewardVideoHandler.load();
            }
        });
    }

    private void initAd(Activity activity, String blockId) {
        mRewardVideoHandler = new MTGRewardVideoHandler(activity, blockId);
        mRewardVideoHandler.setRewardVideoListener(new RewardVideoListener() {
            @Override
            public void onVideoLoadSuccess(String s) {
                LogUtil.d(TAG, "onVideoLoadSuccess");
                // Marks the ad playable; show also requires the handler's isReady before it plays.
                mStatusCode = 2;
                reportEvent("04");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            }

            @Override
            public void onLoadSuccess(String s) {

            }

            @Override
            public void onVideoLoadFail(String errorMsg) {
                LogUtil.d(TAG, "onVideoLoadFail:" + errorMsg);
                mStatusCode = 4;
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errorMsg);
                }
            }

            @Override
            public void onAdShow() {
                LogUtil.d(TAG, "onAdShow");
                // Status 3 means a ready check in show fails until a new load succeeds.
                mStatusCode = 3;
                reportEvent("05");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
                }
            }

            @Override
            public void onAdClose(boolean rewardInfo, String userId, float rewardAmount) {
                LogUtil.d(TAG, "onAdClose: " + rewardInfo);
                // "07" is reported on every close and "08" only when the SDK says the reward was
                // earned; the status is left at 3.
                reportEvent("07");
                if (rewardInfo) {
                    reportEvent("08");
                }
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoFinished(mOurBlockId, rewardInfo);
                }
            }

            @Override
            public void onShowFail(String errorMsg) {
                LogUtil.d(TAG, "onShowFail: " + errorMsg);
                // Sets 4 so later show calls fail until a reload succeeds.
                mStatusCode = 4;
                if (null != mVideoEventListener) {
                    mVideoEventListener.onPlayFailed(mOurBlockId);
                }
            }

            @Override
            public void onVideoAdClicked(String s) {
                LogUtil.d(TAG, "onVideoAdClicked: "+s);
                reportEvent("06");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoClicked(mOurBlockId);
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String thirdPartyBlockId, String ourBlockId) {
        LogUtil.i(TAG, "Mobvista showAd: " + ourBlockId);
        mOurBlockId = ourBlockId;
        // All three conditions must hold; for example, a status of 2 with isReady returning false
        // reports onPlayFailed instead of playing.
        if (mStatusCode == 2 && mRewardVideoHandler != null && mRewardVideoHandler.isReady()) {
            reportEvent("14");
            mRewardVideoHandler.show("1");
        } else {
            LogUtil.w(TAG, "No ready but call show()");
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[] {};
    }

    @Override
    public int getStatusCode() {
        // Example: status 2 with a handler that is no longer ready becomes 4, while a status of 1
        // or 3 with no ready handler is returned unchanged.
        if (null != mRewardVideoHandler && mRewardVideoHandler.isReady()) {
            mStatusCode = 2;
        } else {
            if (mStatusCode == 2) {
                mStatusCode = 4;
            }
        }
        return mStatusCode;
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    /**
     * The block id is always set, so reports made before any show carry an empty string, and the
     * reported version is fixed here rather than read from the SDK.
     */
    private void reportEvent(String type) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(type)
                .setDspId(NAME)
                .setDspVersion("9.2.0")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }
}
