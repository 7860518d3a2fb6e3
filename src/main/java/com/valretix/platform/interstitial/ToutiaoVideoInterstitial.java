/*
 * Adapts Toutiao full-screen video ads to the InterstitialAdEventListener contract. preload
 * validates its arguments, reports "03" and sets status 1. It then obtains the shared manager on
 * the UI thread and calls loadAd with an orientation taken from the screen. The load callbacks
 * first store the ad object and later mark it ready once the video is cached. show needs both the
 * stored ad and status 2; it attaches a fresh interaction listener and displays the ad on the UI
 * thread. getStatusCode drops a ready status back to loading when no ad object is held.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.toutiao.ToutiaoManagerHolder;

/**
 * Toutiao-CY 插屏广告
 */
public class ToutiaoVideoInterstitial extends BasePlatform {
    private static final String TAG = "ValretixAds_" + ToutiaoVideoInterstitial.class.getSimpleName();

    public static final String CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdManager";
    public static final String NAME = "Toutiao-CY";
    public static final String VERSION = "1.9.8.6";

    /**
     * Same codes as the other adapters: 0 initially, 1 loading, 2 cached, 3 shown, 4 failed.
     */
    private int mStatus;

    private InterstitialAdEventListener mListener;
    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    /**
     * Set by onFullScreenVideoAdLoad and never cleared here; show requires it to be non-null.
     */
    private TTFullScreenVideoAd mTTFullScreenVideoAd;
    private String mOurBlockId = "";

    public ToutiaoVideoInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId,
                        String extra, final String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Toutiao-CY : [appKey=" + appKey + ",blockId=" + blockId
                + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        // Checks stop at the first one that returns true; a failure leaves mStatus unchanged.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId) ||
                checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey) ||
                checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId) ||
                isActivityNull(mListener, mOurBlockId, activity)) {
            return;
        }
        reportEvent("03");
        mStatus = 1;
        // 初始化AdManager
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = PackageUtil.getAppName(activity.getApplicationContext());
                // A null manager sets status 4 and fails with THIRD_PARTY_ERROR; the blockId
                // parameter is passed on to loadAd rather than stored in a field.
                mTTAdManager = ToutiaoManagerHolder.getInstance(appKey, appName, activity.getApplicationContext());
                if (mTTAdManager != null) {
                    mTTAdManager.requestPermissionIfNecessary(activity);
                    mTTAdNative = mTTAdManager.createAdNative(activity);
                    loadAd(activity, blockId);
                } else {
                    LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
                    mStatus = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR,
                                "Ad platform is not available.");
                    }
                }
            }
        });
    }

    private void loadAd(Activity activity, String blockId) {
        int screenDir;
        // Orientation follows the current screen, 2 for landscape and 1 for portrait, while the
        // accepted image size stays 1080 by 1920 either way.
        if (ScreenUtil.isLandscape(activity.getApplicationContext())) {
            screenDir = 2;
        } else {
            screenDir = 1;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(blockId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setOrientation(screenDir) // 2: landscape, 1: portrait
                .build();

        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.w(TAG, "onError : code=" + code + ", msg=" + message);
                // Code 40018 adds an extra log line under "tag_valretix". Every error then sets
                // status 4, and the listener receives only the fixed text "Load Failed", not the
                // code or message.
                if (code == 40018) {
                    Log.e("tag_valretix", "Toutiao: The package names do not match." + message);
                }
                mStatus = 4;
                if (mListener != null) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Load Failed");
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                LogUtil.i(TAG, "onFullScreenVideoAdLoad");
                // Keeping the ad does not change mStatus; readiness is signalled only by
                // onFullScreenVideoCached.
                mTTFullScreenVideoAd = ad;
            }

            @Override
            public void onFullScreenVideoCached() {
                LogUtil.d(TAG, "onFullScreenVideoCached");
                // Status 2 together with a stored ad is the pair that show requires.
                mStatus = 2;
                reportEvent("04");
                if (mListener != null) {
                    mListener.onCacheReady(mOurBlockId);
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, final String thirdBlockId, final String ourBlockId) {
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }
        mOurBlockId = ourBlockId;
        // Both conditions must hold. For example, after one display mStatus is 3, so a second show
        // fails with SHOW_ERROR, and this failure leaves mStatus unchanged.
        if (mTTFullScreenVideoAd == null || mStatus != 2) {
            LogUtil.w(TAG, "Toutiao is not ready but call show()");
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "Toutiao is not ready but call show()");
            }
            return;
        }
        // "14" is sent before the UI-thread work runs, so it is recorded even if the display later
        // never happens.
        reportEvent("14");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new interaction listener is attached on every show, just before the display.
                // Its callbacks log the ids captured from this call but report under mOurBlockId.
                mTTFullScreenVideoAd.setFullScreenVideoAdInteractionListener(
                        new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        LogUtil.i(TAG, "onAdShow() thirdBlock=" + thirdBlockId + ", ourBlock=" + ourBlockId);
                        mStatus = 3;
                        reportEvent("05");
                        if (mListener != null) {
                            mListener.onAdShow(mOurBlockId, ToutiaoVideoInterstitial.NAME);
                        }
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        LogUtil.i(TAG, "onAdVideoBarClick() thirdBlock=" + thirdBlockId + ", ourBlock=" + ourBlockId);
                        reportEvent("06");
                        if (mListener != null) {
                            mListener.onAdClick(mOurBlockId);
                        }
                    }

                    @Override
                    public void onAdClose() {
                        LogUtil.i(TAG, "onAdClose() thirdBlock=" + thirdBlockId + ", ourBlock=" + ourBlockId);
                        reportEvent("07");
                        if (mListener != null) {
                            mListener.onAdClose(mOurBlockId);
                        }
                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onSkippedVideo() {
                        // A skip sends only "16"; the following onAdClose adds "07", giving the
                        // same pair Oneway sends for a skipped close.
                        LogUtil.i(TAG, "onSkippedVideo thirdBlock=" + thirdBlockId + ", ourBlock=" + ourBlockId);
                        reportEvent("16");
                    }
                });
                mTTFullScreenVideoAd.showFullScreenVideoAd(activity);
            }
        });
    }

    @Override
    public int getStatusCode(String thirdBlockId) {
        if (mStatus == 2 && mTTFullScreenVideoAd == null){
            mStatus = 1;
        }
        return mStatus;
    }

    /**
     * Reports an ad event.
     * @param eventType event type code
     */
    private void reportEvent(String eventType) {
        // Same dsp id rule as the interaction adapter: "Toutiao-CY" when the price level is 0 or
        // below, and "Toutiao-CY3" for level 3.
        String dspId = NAME;
        if (0 >= platformPriceLevel) {
            dspId = NAME;
        } else {
            dspId = NAME + platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.
                Builder().setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }
}
