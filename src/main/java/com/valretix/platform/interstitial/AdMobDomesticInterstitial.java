/*
 * Wraps one AdMob interstitial unit behind the common interstitial listener. preload validates its
 * inputs, then on the UI thread initialises the Mobile Ads SDK if needed, creates the ad on first
 * use and loads it, or announces an already loaded ad at once. The SDK listener attached in loadAd
 * sends report events and forwards load, open and close callbacks to the caller. show plays the ad
 * only once it is loaded. mStatusCode and mOurBlockId are shared by all these paths, so the last
 * preload or show decides which block id later callbacks report.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

public class AdMobDomesticInterstitial extends BasePlatform {
    /**
     * Created on the first preload and then reused, so later preloads only reload it or announce
     * the cached ad.
     */
    private InterstitialAd mInterstitialAd;
    private InterstitialAdEventListener mListener;
    private String mOurBlockId;
    private static final String TAG = "ValretixAds_" + AdMobDomesticInterstitial.class.getSimpleName();
    /**
     * Read by getStatusCode: 0 before any preload, 1 once a preload passes validation, 2 when an
     * ad is cached or about to show, 3 after it opens, 4 after any failure.
     */
    private int mStatusCode = 0;

    public AdMobDomesticInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId,platformPriceLevel);
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String thirdBlockId, final String appSecret, String ourBlockId, InterstitialAdEventListener InterstitialAdEventListener) {

        LogUtil.i(TAG, "preload admob : [appKey=" + appKey + ",blockId=" + thirdBlockId + ",ourBlockId=" + ourBlockId + "]");

        mListener = InterstitialAdEventListener;

        mOurBlockId = ourBlockId;

        // Stops at the first invalid parameter, so only one failure is reported
        boolean isParamError = checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId);
        isParamError = isParamError || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey);
        isParamError = isParamError || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, thirdBlockId);
        // The activity is checked last, and a null activity returns before runOnUiThread, where
        // the call on null would throw.
        isParamError = isParamError || isActivityNull(mListener, mOurBlockId, activity);
        if (isParamError) {
            return;
        }

        // Set before the UI-thread task runs, so a status poll right after preload already sees 1.
        mStatusCode = 1;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {


                // The SDK is initialised once per process, guarded by a static flag in
                // ValretixAdsConfig. The flag is read and set on the UI thread.
                if (!ValretixAdsConfig.isAdmodInitAppKey) {
                    ValretixAdsConfig.isAdmodInitAppKey = true;
                    MobileAds.initialize(activity, appKey);
                }

                // Only the first preload binds the unit id; a reused ad keeps the thirdBlockId it
                // was created with.
                if (mInterstitialAd == null) {

                    mInterstitialAd = new InterstitialAd(activity);

                    // 设置广告单元 ID
                    mInterstitialAd.setAdUnitId(thirdBlockId);

                   loadAd();

                }else{
                    // An ad that is already loaded is not requested again, and the caller gets
                    // onCacheReady with status 2 inside this task.
                    if (!mInterstitialAd.isLoaded()) {
                        loadAd();
                    }else {
                        mStatusCode = 2;
                        if (mListener != null) {
                            mListener.onCacheReady(mOurBlockId);
                        }
                    }
                }

            }
        });
    }

    /**
     * Shared failure path for load errors and for a show without a loaded ad; status becomes 4
     * before the listener is told.
     */
    private void callbackFailed(String ourBlockId, ValretixAdsError valretixAdsErrorCode, String log) {
        LogUtil.w(TAG, "error:" + log);
        mStatusCode = 4;
        if (mListener != null) {
            mListener.onAdFailed(ourBlockId, valretixAdsErrorCode, log);
        }
    }

    private void loadAd() {

        // Sent before every request, including reloads of a reused ad.
        reportEvent("03");

        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);

        // Each load attaches a fresh listener, and its callbacks read the fields when they fire,
        // not values captured here.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                LogUtil.i(TAG, "onAdLoaded");

                reportEvent("04");

                mStatusCode = 2;
                if (mListener != null) {
                    mListener.onCacheReady(mOurBlockId);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The four known SDK codes map to text and any other code keeps "unknown error!";
                // for example ERROR_CODE_NO_FILL gives "onAdFailedToLoad no fill.". Every code
                // reaches the caller as INTERNAL_ERROR.
                String log = "unknown error!";
                mStatusCode = 4;
                if (i == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    log = "internal error.";
                } else if (i == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    log = "invalid request.";
                } else if (i == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    log = "network error.";
                } else if (i == AdRequest.ERROR_CODE_NO_FILL) {
                    log = "no fill.";
                }
                LogUtil.w(TAG, "onAdFailedToLoad " + log);

                callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "onAdFailedToLoad " + log);

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                LogUtil.d(TAG, "onAdOpened");

                reportEvent("05");

                mStatusCode = 3;
                if (mListener != null) {
                    mListener.onAdShow(mOurBlockId, "AdMob");
                }
            }

            // Clicks send no report event and no listener call.
            public void onAdClicked() {
            }

            // Closing leaves mStatusCode at the 3 set by onAdOpened.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                LogUtil.d(TAG, "onAdClosed");

                reportEvent("07");

                if (mListener != null) {
                    mListener.onAdClose(mOurBlockId);
                }

            }
        });
    }

    @Override
    public void show(Activity activity, String thirdBlockId, String ourBlockId) {
        // An empty id is reported against the block id from the previous preload, and the stored
        // id stays unchanged.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }
        mOurBlockId = ourBlockId;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

                    reportEvent("14");

                    // Status goes back to 2 just before the ad shows; onAdOpened then moves it to
                    // 3.
                    mStatusCode = 2;
                    mInterstitialAd.show();

                } else {
                    LogUtil.w(TAG, "cache no ready but call show()");
                    // Covers a show before any preload as well as one while loading is still
                    // running or has failed.
                    callbackFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "cache no ready but call show");
                }
            }
        });

    }

    /**
     * Every report carries the current mOurBlockId, so callbacks after a show for another block
     * are reported under that block.
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId("AdMob")
                .setDspVersion("11.0.0")
                .setBlockId(mOurBlockId);

        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * The unitId argument is ignored; one instance holds a single status.
     */
    @Override
    public int getStatusCode(String unitId) {
        return mStatusCode;
    }
}
