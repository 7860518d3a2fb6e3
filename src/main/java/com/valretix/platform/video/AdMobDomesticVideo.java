/*
 * Wraps AdMob's rewarded video API as one video platform. preload checks blockId, appKey and
 * activity, then on the UI thread initializes MobileAds once per process and gets the
 * rewarded-video instance. It then either reports an ad that is already loaded or starts a load
 * with this object as the SDK listener. The SDK callbacks set mStatusCode (1 when a load starts, 2
 * when loaded, 3 when opened, 4 on failure) and forward events to the VideoEventListener. isReward
 * carries the onRewarded result until the close callback reports it, and the lifecycle methods
 * reach the SDK through the activity held weakly from preload.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.IUIDisplay;
import com.valretix.platform.core.LogMsgConstants;

import java.lang.ref.WeakReference;

/**
 * AdMob 国内通道
 */
public class AdMobDomesticVideo extends BaseVideoPlatform implements RewardedVideoAdListener, IUIDestroy, IUIDisplay {

    private static final String TAG = "ValretixAds_" + AdMobDomesticVideo.class.getSimpleName();

    /**
     * Created lazily on the UI thread in preload and reused by later preloads. It stays null until
     * a preload passes validation, which is why show and the lifecycle methods check it.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Stays 0 until preload runs. It is changed by preload, loadAd, show and the SDK callbacks.
     */
    private int mStatusCode = 0;
    private VideoEventListener mVideoEventListener;
    /**
     * Only show assigns this, so load callbacks and reports sent before the first show carry an
     * empty block id.
     */
    private String mOurBlockId = "";
    private WeakReference<Activity> weakActivity;
    /**
     * Set by onRewarded and cleared after onRewardedVideoAdClosed passes it on. Each close
     * therefore reports only a reward earned since the previous close.
     */
    private boolean isReward = false;

    public AdMobDomesticVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public String getPlatformName() {
        return "AdMob";
    }

    @Override
    public int getStatusCode() {

        // With no live activity there is no UI thread to query the SDK on, so the stored code is
        // returned as it is.
        if (weakActivity == null || weakActivity.get() == null) {//页面已销毁
            return mStatusCode;
        }

        // runOnUiThread runs the check at once when called on the UI thread, so the returned value
        // includes it. From any other thread the check is posted and only affects the value seen
        // by later calls.
        weakActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                    // This path only ever raises the code to 2; nothing here lowers it.
                    mStatusCode = 2;
                }
            }
        });

        return mStatusCode;
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, String thirdPartyId, VideoEventListener listener) {
        LogUtil.i(TAG, "preload admob : [appKey=" + appKey + ",blockId=" + blockId + "]");
        // Stored before validation so each failure branch below can reach the listener.
        mVideoEventListener = listener;
        String msg;

        // The checks run in the order blockId, appKey, activity, and the first one that fails
        // returns before any SDK call. For example, with an empty blockId and a null activity,
        // CONFIG_ERROR is reported rather than INVALID_ARGUMENT.
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);

            return;
        }

        if (TextUtils.isEmpty(appKey)) {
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

        weakActivity = new WeakReference<>(activity);
        mVideoEventListener = listener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The flag lives in ValretixAdsConfig and is set before the call. Once any preload
                // has set it, later preloads in the process skip initialize.
                if (!ValretixAdsConfig.isAdmodInitAppKey) {
                    ValretixAdsConfig.isAdmodInitAppKey = true;

                    MobileAds.initialize(activity, appKey);
                }

                // Kept across preloads, so an ad already loaded into this instance is still
                // available.
                if (mRewardedVideoAd == null) {
                    mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
                }

                // An ad left loaded by an earlier request is reported as loaded at once instead of
                // requesting another.
                if (mRewardedVideoAd.isLoaded()) {
                    mStatusCode = 2;
                    reportEvent("04");
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onAdLoaded(mOurBlockId);
                    }
                } else {
                    loadAd(blockId);
                }
            }
        });
    }

    /**
     * 加载广告
     */
    private void loadAd(String blockId) {
        // Status 1 is set before the request is sent. The listener is attached on every load so
        // the SDK callbacks below reach this object.
        mStatusCode = 1;
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        mRewardedVideoAd.loadAd(blockId, new AdRequest.Builder().build());
    }

    /**
     * 上报数据
     */
    private void reportEvent(String eventType) {
        // Every report names AdMob with a fixed version string and the current mOurBlockId.
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setEventType(eventType)
                .setDspId("AdMob")
                .setDspVersion("11.0.0")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void show(final Activity activity, String thirdPartyBlockId, String ourBlockId) {
        // Set before the UI-thread runnable so the callbacks fired during playback carry this
        // block id.
        mOurBlockId = ourBlockId;
        LogUtil.d(TAG, "Third-party AD showAd, our block id is " + ourBlockId + ", block id is " + thirdPartyBlockId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mRewardedVideoAd) {
                    if (mRewardedVideoAd.isLoaded()) {
                        LogUtil.d(TAG, "SDK_SHOW");
                        reportEvent("14");
                        // The status is not changed here; onRewardedVideoAdOpened sets 3 once the
                        // SDK opens the ad.
                        mRewardedVideoAd.show();
                    } else {
                        LogUtil.w(TAG, "cache is not ready");
                        mStatusCode = 4;
                        if (null != mVideoEventListener) {
                            mVideoEventListener.onPlayFailed(mOurBlockId);
                        }
                    }
                } else {
                    LogUtil.w(TAG, "mRewardedVideoAd is null");
                    mStatusCode = 4;
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onPlayFailed(mOurBlockId);
                    }
                }
            }
        });
    }

    /**
     * 视频缓存成功，这里是回调广告的状态码为 2
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        LogUtil.i(TAG, "onRewardedVideoAdLoaded");
        mStatusCode = 2;

        reportEvent("04");
        if (null != mVideoEventListener) {
            mVideoEventListener.onAdLoaded(mOurBlockId);
        }
    }

    /**
     * 视频打开
     */
    @Override
    public void onRewardedVideoAdOpened() {
        LogUtil.i(TAG, "onRewardedVideoAdOpened");
        reportEvent("05");
        mStatusCode = 3;

        if (null != mVideoEventListener) {
            mVideoEventListener.onVideoStarted(mOurBlockId, "AdMob");
        }
    }

    /**
     * 视频开始播放
     */
    @Override
    public void onRewardedVideoStarted() {
        LogUtil.v(TAG, "onRewardedVideoStarted");
    }

    /**
     * 视频关闭
     */
    @Override
    public void onRewardedVideoAdClosed() {
        LogUtil.i(TAG, "onRewardedVideoAdClosed");
        reportEvent("07");
        if (null != mVideoEventListener) {
            // Passes false if the ad closes before onRewarded has run.
            mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
        }
        isReward = false;
    }

    /**
     * 视频播放激励
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        LogUtil.i(TAG, "onRewarded");
        reportEvent("08");
        isReward = true;
    }

    /**
     * 离开APP
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        LogUtil.v(TAG, "onRewardedVideoAdLeftApplication");
    }

    /**
     * 失败回调
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

        // SDK codes 0 to 3 get specific messages, and any other code, for example 5, keeps
        // "unknown error!". Every code reaches the listener as INTERNAL_ERROR.
        mStatusCode = 4;
        String errorMsg = "unknown error!";
        if (i == 0) {
            errorMsg = "internal error.";
        } else if (i == 1) {
            errorMsg = "invalid request.";
        } else if (i == 2) {
            errorMsg = "network error.";
        } else if (i == 3) {
            errorMsg = "no fill.";
        }
        LogUtil.w(TAG, "Failed to loadAd third-party reward video ads, error code is " + i + ", error msg is " + errorMsg);
        if (null != mVideoEventListener) {
            mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errorMsg);
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    @Override
    public void onResume() {
        if (mRewardedVideoAd != null) {
            // weakActivity is assigned in preload before mRewardedVideoAd is created, so it is
            // non-null here. get() can still return null once the activity has been collected.
            mRewardedVideoAd.resume(weakActivity.get());
        }
    }

    @Override
    public void onPause() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(weakActivity.get());
        }
    }

    @Override
    public void onDestroy() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(weakActivity.get());
        }
    }

}
