/*
 * Wraps the Baidu interstitial SDK behind the common listener. preload checks the app key, the
 * block id passed to the constructor and the activity, then on the UI thread sets the app id if
 * needed, creates a new InterstitialAd for that block id with an inner listener, and starts
 * loading. The listener reports each SDK event, updates mStatusCode and forwards the event to the
 * caller. show displays the ad only when the SDK reports it ready. Report DSP ids include the
 * price level when it is positive.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.baidu.mobads.AdView;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

public class BaiduInterstitial extends BasePlatform {
    private static String TAG = "ValretixAds_" + BaiduInterstitial.class.getSimpleName();
    private static String NAME = "Baidu";

    private InterstitialAd mInterstitialAd;
    private InterstitialAdEventListener mEventListener;
    private int mStatusCode = 0;
    private String mOurBlockId;


    public BaiduInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(final Activity activity, final String appKey, String placementId, String appSecret, String ourBlockId, InterstitialAdEventListener InterstitialAdEventListener) {
        LogUtil.i(TAG, "preload Baidu : [appkey = " + appKey + "thirdBlockId = " + placementId + "]");

        mEventListener = InterstitialAdEventListener;
        mOurBlockId = ourBlockId;

        boolean isParamError = checkStringEmpty(mEventListener, mOurBlockId, PARAM_CODE_APPKEY, appKey);

        // The block id checked and loaded is the constructor's thirdPartyBlockId field; the
        // placementId argument is only logged.
        isParamError = isParamError || checkStringEmpty(mEventListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, thirdPartyBlockId);

        isParamError = isParamError || isActivityNull(mEventListener, mOurBlockId, activity);
        if (isParamError) {
            // The base checks report the error but cannot reach mStatusCode, so the failure status
            // is set here.
            mStatusCode = 4;
            return;
        }

        mStatusCode = 1;

        reportEvent("03");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The app id is set once per process. The static flag in ValretixAdsConfig makes
                // later instances skip the call.
                if (!ValretixAdsConfig.isBaiduInit) {
                    AdView.setAppSid(activity.getApplicationContext(), appKey);
                    ValretixAdsConfig.isBaiduInit = true;
                }

                // Every preload creates a new ad object and listener, replacing the previous ad.
                mInterstitialAd = new InterstitialAd(activity, thirdPartyBlockId);

                mInterstitialAd.setListener(new BaiduInsertListener());

                mInterstitialAd.loadAd();

            }
        });
    }


    @Override
    public void show(final Activity activity, String placementId, String ourBlockId) {
        LogUtil.i(TAG, "Baidu show : " + ourBlockId);

        mOurBlockId = ourBlockId;

        // The null check comes before the report, so no event 14 is sent for a null activity.
        if (activity == null) {
            callbackFailed(mEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "Activity is null");
            return;
        }

        reportEvent("14");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // isAdReady rejects a show before any preload and one while loading is still
                // running or has failed.
                if (mInterstitialAd != null && mInterstitialAd.isAdReady()) {
                    mInterstitialAd.showAd(activity);
                } else {
                    LogUtil.w(TAG, "No ready but call show()");
                    callbackFailed(mEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show()");
                }
            }
        });

    }

    @Override
    public int getStatusCode(String unitId) {
        return mStatusCode;
    }

    /**
     * Called only with mEventListener; sets status 4 before notifying.
     */
    private void callbackFailed(InterstitialAdEventListener interstitialAdEventListener, String ourBlockId, ValretixAdsError valretixAdsErrorCode, String log) {
        mStatusCode = 4;
        if (interstitialAdEventListener != null) {
            interstitialAdEventListener.onAdFailed(ourBlockId, valretixAdsErrorCode, log);
        }
    }

    private void reportEvent(String eventType) {

        String broadId = "";
        // A level of zero or below gives plain "Baidu"; a level of 3 gives "Baidu3".
        if(platformPriceLevel <= 0){
            broadId = "Baidu";
        }else{
            broadId = "Baidu"+platformPriceLevel;
        }

        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setBlockId(mOurBlockId)
                .setEventType(eventType)
                .setDspId(broadId)
                .setDspVersion("12.17");

        ReportHelper.getInstance().reportInterstitial(builder);
    }

    private class BaiduInsertListener implements InterstitialAdListener {

        @Override
        public void onAdReady() {
            LogUtil.i(TAG, "onAdReady");

            reportEvent("04");

            mStatusCode = 2;

            if (mEventListener != null) {
                mEventListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onAdPresent() {
            LogUtil.i(TAG, "onAdPresent");

            reportEvent("05");

            if (mEventListener != null) {
                mEventListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onAdClick(InterstitialAd paramInterstitialAd) {
            LogUtil.i(TAG, "onAdClick");

            reportEvent("06");

            if (mEventListener != null) {
                mEventListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdDismissed() {
            LogUtil.i(TAG, "onAdDismissed");

            reportEvent("07");

            // Status becomes 3 only on dismissal; onAdPresent leaves the 2 set by onAdReady.
            mStatusCode = 3;

            if (mEventListener != null) {
                mEventListener.onAdClose(mOurBlockId);
            }
        }

        @Override
        public void onAdFailed(String errorCode) {
            LogUtil.w(TAG, "onAdFailed : " + errorCode);
            // Load and display failures both arrive here and are reported as SHOW_ERROR, with the
            // SDK code as the log.
            callbackFailed(mEventListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, errorCode);
        }
    }
}
