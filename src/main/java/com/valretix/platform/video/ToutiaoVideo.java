/*
 * Wraps a Toutiao rewarded-video ad behind the same platform contract as the other video adapters.
 * preload validates inputs, reports, sets status 1, then on the UI thread gets a shared
 * TTAdManager from ToutiaoManagerHolder, creates a TTAdNative and calls loadAd. loadAd requests
 * one ad: onRewardVideoAdLoad keeps it and attaches interaction and download listeners, and
 * onRewardVideoCached sets status 2 and notifies onAdLoaded. show plays the held ad on the UI
 * thread and clears it, so each loaded ad is shown at most once. isReward carries the result of
 * onRewardVerify to onAdClose, which reports it and passes it to onVideoFinished.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.toutiao.ToutiaoManagerHolder;

import java.lang.ref.WeakReference;

public class ToutiaoVideo extends BaseVideoPlatform {

    private static final String TAG = "ValretixAds_ToutiaoVideo";
    /**
     * Sent as the dsp version with every report.
     */
    public static final String VERSION = "1.9.8.6";

    public static final String NAME = "Toutiao";
    public static final String CLASS_NAME = "com.bytedance.sdk.openadsdk.TTRewardVideoAd";

    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    /**
     * Set by onRewardVideoAdLoad and cleared by show once it has been played.
     */
    private TTRewardVideoAd mTTRewardVideoAd;

    /**
     * 0 before preload, 1 loading, 2 cached and showable, 3 shown, 4 failed or shown while not
     * ready.
     */
    private int mStatusCode = 0;
    private String mOurBlockId = "";
    private VideoEventListener mVideoEventListener;
    /**
     * Written by onRewardVerify, read and then reset by onAdClose.
     */
    private boolean isReward = false;

    /**
     * Volatile; limits the download toast to once per loaded ad and is reset when a new ad loads.
     */
    private volatile boolean isDownloading = false;
    /**
     * Holds the application context weakly, only for the download toast.
     */
    private WeakReference<Context> weakContext;

    public ToutiaoVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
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
    public String[] requiredPermission() {
        return new String[0];
    }

    @Override
    public void preload(final Activity activity, String appKey, final String blockId, String pkgName, VideoEventListener l) {
        LogUtil.i(TAG, "preload Toutiao : [appKey=" + appKey + ",blockId=" + blockId
                + ",level=" + platformPriceLevel + "]");
        mVideoEventListener = l;
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String errorMsg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }
        // Checks the key given to the constructor (this.appKey); the appKey parameter is only
        // logged.
        if (TextUtils.isEmpty(this.appKey)) {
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
        // The application context outlives the activity, so the toast shown later does not depend
        // on the activity.
        weakContext = new WeakReference<>(activity.getApplicationContext());
        this.mVideoEventListener = l;

        reportEvent("03");

        // Set before posting to the UI thread, so the status already reads loading while the
        // runnable waits.
        mStatusCode = 1;

        // 在主线程初始化并加载广告
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = PackageUtil.getAppName(activity.getApplicationContext());
                // The manager comes from a shared holder, built from the constructor key and the
                // app name.
                mTTAdManager = ToutiaoManagerHolder.getInstance(ToutiaoVideo.this.appKey, appName,
                        activity.getApplicationContext());

                if (mTTAdManager != null) {
                    mTTAdManager.requestPermissionIfNecessary(activity);
                    mTTAdNative = mTTAdManager.createAdNative(activity);

                    // loadAd uses mTTAdNative, so it must run after createAdNative on this same
                    // thread.
                    loadAd(blockId);
                } else {
                    // Without a manager no ad can load; status 4 and onAdLoadFailed report this to
                    // the caller.
                    LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
                    mStatusCode = 4;
                    if (null != mVideoEventListener) {
                        mVideoEventListener.onAdLoadFailed(mOurBlockId,
                                ValretixAdsError.THIRD_PARTY_ERROR, "Ad platform is not available.");
                    }
                }
            }
        });
    }

    private void reportEvent(String eventType) {
        // A level of 0 or less gives "Toutiao"; a level of 3 gives "Toutiao3", so reports tell
        // price levels apart.
        String dspId = platformPriceLevel <= 0 ? NAME : NAME + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType)
                .setDspId(dspId).setDspVersion(VERSION);
        if (!TextUtils.isEmpty(mOurBlockId)) {
            builder.setBlockId(mOurBlockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void show(final Activity activity, String pkgName, String blockId) {
        LogUtil.i(TAG, "ToutiaoVideo show-->" + blockId);
        mOurBlockId = blockId;
        // Only status 2 plays; any other status, including 3 right after a show, becomes 4 with
        // onPlayFailed.
        if (mStatusCode == 2) {
            reportEvent("14");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mTTRewardVideoAd) {
                        mTTRewardVideoAd.showRewardVideoAd(activity);
                        // Cleared after showing, so a second show before a new load reaches the
                        // null branch and fails.
                        mTTRewardVideoAd = null;
                    } else {
                        callbackPlayFailed(mVideoEventListener, mOurBlockId, 
                                ValretixAdsError.INTERNAL_ERROR, "RewardVideoAd Null");
                    }
                }
            });
        } else {
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }
    }

    private void loadAd(final String codeId) {
        // Requests a single ad with deep links allowed, a 1080 by 1920 image size and a fixed user
        // id.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setImageAcceptedSize(1080, 1920)
                .setUserID("user123") // 用户id
                .build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Code 40018 also logs a line under tag_valretix marked as a package name
                // mismatch; every error then sets status 4 and reports load failure.
                if (code == 40018) {
                    Log.e("tag_valretix", "Toutiao: The package names do not match." + message);
                }
                LogUtil.w(TAG, "onError:" + code + message);
                mStatusCode = 4;
                if (null != mVideoEventListener) {
                    String errorMsg = "code:" + code + "   message:" + message;
                    mVideoEventListener.onAdLoadFailed(mOurBlockId,
                            ValretixAdsError.INTERNAL_ERROR, errorMsg);
                }
            }

            @Override
            public void onRewardVideoCached() {
                // Readiness comes from this cache callback rather than from onRewardVideoAdLoad,
                // so show waits until the video is cached.
                reportEvent("04");
                mStatusCode = 2;
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                LogUtil.i(TAG, "onRewardVideoAdLoad");
                if (null != ad) {
                    // Reset so the toast can appear once for this new ad.
                    isDownloading = false;
                    mTTRewardVideoAd = ad;
                    mTTRewardVideoAd.setShowDownLoadBar(true);
                    mTTRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                        @Override
                        public void onAdShow() {
                            LogUtil.i(TAG, "onAdShow");
                            // Status 3 makes a later show call fail until a new ad is cached.
                            mStatusCode = 3;
                            reportEvent("05");
                            if (null != mVideoEventListener) {
                                mVideoEventListener.onVideoStarted(mOurBlockId, "Toutiao");
                            }
                        }

                        @Override
                        public void onAdVideoBarClick() {
                            reportEvent("06");
                            if (null != mVideoEventListener) {
                                mVideoEventListener.onVideoClicked(mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdClose() {
                            LogUtil.i(TAG, "onAdClose");
                            // The reward event is sent only when verified, and before the close
                            // event.
                            if (isReward) {
                                reportEvent("08");
                            }
                            reportEvent("07");
                            if (null != mVideoEventListener) {
                                mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
                            }
                            // Reset so the next ad starts unrewarded.
                            isReward = false;
                        }

                        @Override
                        public void onVideoComplete() {
                            LogUtil.i(TAG, "onVideoComplete");
                        }

                        @Override
                        public void onVideoError() {
                            if (null != mVideoEventListener) {
                                mVideoEventListener.onPlayFailed(mOurBlockId);
                            }
                        }

                        @Override
                        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                            // Each verify call overwrites the value, so the last one before close
                            // decides the reward.
                            isReward = rewardVerify;
                            LogUtil.i(TAG, "onRewardVerify:" + rewardVerify + "   " + rewardAmount + "  " + rewardName);
                        }
                    });

                    mTTRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {

                        @Override
                        public void onIdle() {
                            LogUtil.v(TAG, "onIdle");
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            LogUtil.v(TAG, "onDownloadActive: " + totalBytes + ", " + currBytes + ", " + fileName + ", " + appName);
                            if (!isDownloading) {
                                // The toast appears only once bytes have arrived and the context
                                // is still alive; setting the flag first stops later progress
                                // callbacks from repeating it.
                                if (currBytes > 0 && weakContext != null && weakContext.get() != null) {
                                    isDownloading = true;
                                    Toast.makeText(weakContext.get(), "开始下载" + appName, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                            LogUtil.v(TAG, "onDownloadPaused: " + totalBytes + ", " + currBytes + ", " + fileName + ", " + appName);
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                            LogUtil.v(TAG, "onDownloadFailed：" + totalBytes + ", " + currBytes + ", " + fileName + ", " + appName);
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                            LogUtil.v(TAG, "onDownloadFinished: " + totalBytes + ", " + fileName + ", " + appName);
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                            LogUtil.v(TAG, "onInstalled: " + fileName + ", " + appName);
                        }
                    });
                }
            }
        });
    }
}
