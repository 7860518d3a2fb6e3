/*
 * Adapts the AdxAdInterstitialSDK singleton to the same platform contract as the Mintegral
 * adapters. The first preload obtains the singleton and initialises it with a listener. That
 * listener relays each event under mOurBlockId and updates mStatusCode. Every preload then asks
 * the SDK to load. show proceeds only when mStatusCode is 2 and the SDK holds a cached ad,
 * reporting and showing on the UI thread; otherwise it sets status 4 and reports SHOW_ERROR.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adx.AdxAdInterstitialSDK;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

public class ValretixInterstitial extends BasePlatform {
    private static final String TAG = "ValretixAds_ValretixInterstitial";
    public static final String CLASS_NAME = "com.valretix.platform.interstitial.ValretixInterstitial";
    public static final String NAME = "Valretix";
    public static final String VERSION = "4.4.6";
    /**
     * 1 on preload, 2 on cache ready, 3 after close, 4 on an SDK failure or a refused show.
     * onAdShow does not change it.
     */
    private int mStatusCode = 0;
    private InterstitialAdEventListener mInterstitialAdEventListener;
    private String mOurBlockId = "";
    private String mBlockId = "";
    /**
     * Non-null once the first preload has obtained the singleton and run init.
     */
    private AdxAdInterstitialSDK mAdxAdInterstitialSDK;

    public ValretixInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String thirdBlockId, final String appSecret, final String ourBlockId, final InterstitialAdEventListener listener) {
        mInterstitialAdEventListener = listener;
        mBlockId = thirdBlockId;
        // The ourBlockId argument is stored as the block id that every listener callback and report
        // carries.
        mOurBlockId = ourBlockId;
        // Set to 1 on every preload, even when an ad was already cached, so show refuses until the
        // next onCacheReady.
        mStatusCode = 1;
        LogUtil.i(TAG, "ValretixInterstitial preload: " + appKey + " " + thirdBlockId + " " + ourBlockId);
        if (null == mAdxAdInterstitialSDK) {
            mAdxAdInterstitialSDK = AdxAdInterstitialSDK.getInstance();
            // Only the first preload's appKey reaches init; appKeys from later preloads are not
            // used.
            mAdxAdInterstitialSDK.init(activity.getApplicationContext(), appKey, new InterstitialAdEventListener() {
                @Override
                public void onAdShow(String blockId, String source) {
                    LogUtil.d(TAG, "onAdShow：" + blockId);
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdShow(mOurBlockId, NAME);
                    }
                }

                @Override
                public void onAdClick(String blockId) {
                    LogUtil.d(TAG, "onAdClick：" + blockId);
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdClick(mOurBlockId);
                    }
                }

                // Close, not show, moves the status to 3.
                @Override
                public void onAdClose(String blockId) {
                    LogUtil.d(TAG, "onAdClose：" + blockId);
                    mStatusCode = 3;
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdClose(mOurBlockId);
                    }
                }

                @Override
                public void onAdFailed(String blockId, ValretixAdsError valretixAdsError, String reason) {
                    LogUtil.d(TAG, "onAdFailed: " + blockId + ", reason= " + reason);
                    // Whatever error the SDK passes, it is forwarded as INTERNAL_ERROR; only the
                    // SDK's reason string is kept.
                    mStatusCode = 4;
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, reason);
                    }
                }

                @Override
                public void onCacheReady(String blockId) {
                    LogUtil.d(TAG, "onCacheReady" + blockId);
                    mStatusCode = 2;
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onCacheReady(mOurBlockId);
                    }
                }
            });
        }
        // Runs on every preload, on the caller's thread, whether or not init has just happened.
        mAdxAdInterstitialSDK.loadAd();

    }

    @Override
    public void show(final Activity activity, final String thirdBlockId, final String ourBlockId) {
        LogUtil.i(TAG, "ValretixInterstitial show: " + thirdBlockId + " " + ourBlockId);
        // Both ids are stored before the readiness check, so even a refused show changes the block
        // id that later callbacks report.
        mOurBlockId = ourBlockId;
        mBlockId = thirdBlockId;
        // Needs both the cache-ready status and a non-null cached ad from the SDK; either one
        // missing goes to the failure branch.
        if (mStatusCode == 2 && null != mAdxAdInterstitialSDK.getAdInfoCache()) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ReportHelper.Builder builder = new ReportHelper.Builder().
                            setEventType("14").
                            setDspId(ValretixInterstitial.NAME).
                            setDspVersion(ValretixInterstitial.VERSION).
                            setBlockId(mOurBlockId);
                    ReportHelper.getInstance().reportInterstitial(builder);
                    // Passes the third-party block id given to show, which may differ from the one
                    // used at preload.
                    mAdxAdInterstitialSDK.show(activity, mBlockId);
                }

            });

        } else {
            // A refused show sets 4, so getStatusCode reports failure until the next preload.
            mStatusCode = 4;
            if (mInterstitialAdEventListener != null) {
                mInterstitialAdEventListener.onAdFailed(
                        mOurBlockId,
                        ValretixAdsError.SHOW_ERROR,
                        "Unknown error!");
            }
        }
    }

    /**
     * The argument is ignored; the current status is logged and returned.
     */
    @Override
    public int getStatusCode(String blockId) {
        LogUtil.i(TAG, "ValretixInterstitial getStatusCode: " + mStatusCode);
        return mStatusCode;
    }
}
