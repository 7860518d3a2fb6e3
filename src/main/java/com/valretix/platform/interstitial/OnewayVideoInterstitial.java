/*
 * Adapts the Oneway interstitial SDK to the InterstitialAdEventListener contract. preload
 * validates its arguments and, on the first call in the process, configures the SDK and registers
 * a MyListener. Later calls only check whether an ad is already ready. MyListener's callbacks
 * update mStatus, send report events and forward each event to the stored listener, always under
 * the current mOurBlockId. show asks the SDK itself whether an ad is ready instead of reading
 * mStatus. Because OWInterstitialAd.init runs only once, SDK callbacks reach the MyListener of the
 * instance whose preload did the first configuration.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

import mobi.oneway.sdk.OWInterstitialAd;
import mobi.oneway.sdk.OWInterstitialAdListener;
import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdk;
import mobi.oneway.sdk.OnewaySdkError;

/**
 * Oneway插屏广告平台适配
 */
public class OnewayVideoInterstitial extends BasePlatform {
    private static final String TAG = "ValretixAds_" + OnewayVideoInterstitial.class.getSimpleName();

    public static final String CLASS_NAME = "mobi.oneway.sdk.OnewaySdk";
    public static final String NAME = "Oneway";
    public static final String VERSION = "2.1.31";

    /**
     * Progress code returned by getStatusCode: 0 before preload passes its checks, 1 while
     * loading, 2 when an ad is ready, 3 once shown, 4 after an SDK error.
     */
    private int mStatus = 0;
    private InterstitialAdEventListener mListener;
    /**
     * Set by preload and replaced by show; every report and listener callback uses whatever value
     * it holds at that moment.
     */
    private String mOurBlockId;

    public OnewayVideoInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(Activity activity, final String appKey, String blockId,
                        String extra, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Oneway : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId="
                + ourBlockId + "]");
        // Stored before validation so that a failed check is reported to this listener under this
        // block id.
        mListener = listener;
        mOurBlockId = ourBlockId;
        // Checks run in order and stop at the first one that returns true; any failure ends
        // preload with mStatus left unchanged.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId) ||
                checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey) ||
                checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId) ||
                isActivityNull(mListener, mOurBlockId, activity)) {
            return;
        }
        // Status 1 and event "03" are recorded only after every argument check has passed.
        mStatus = 1;
        reportEvent("03");
        // The Oneway SDK is configured only once per process
        synchronized (OnewayVideoInterstitial.class) {
            // The first call configures the SDK with this activity and app key, sets the shared
            // flag and then waits for onAdReady. A later call skips configuration and reports
            // status 2 immediately if the SDK already holds a ready ad; otherwise mStatus stays 1.
            if (!ValretixAdsConfig.onewayInterstialStatus){
                OnewaySdk.configure(activity, appKey);
                ValretixAdsConfig.onewayInterstialStatus = true;
                OWInterstitialAd.init(new MyListener());
            } else if (OWInterstitialAd.isReady()) {
                mStatus = 2;
                reportEvent("04");
                if (null != mListener) {
                    mListener.onCacheReady(mOurBlockId);
                }
            }
        }
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {
        // The new block id is validated, but a failure is reported under the previously stored
        // mOurBlockId, because the field is replaced only after the check passes.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }
        mOurBlockId = ourBlockId;
        // Readiness comes from the SDK, not from mStatus. A failure here leaves mStatus unchanged
        // and is reported as INTERNAL_ERROR.
        if (OWInterstitialAd.isReady()) {
            reportEvent("14");
            OWInterstitialAd.show(activity);
        } else {
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "error in call show()");
            }
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        return mStatus;
    }


    /**
     * Reports an ad event.
     * @param eventType event type code
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.
                Builder().setEventType(eventType)
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    private class MyListener implements OWInterstitialAdListener {
        @Override
        public void onAdReady() {
            LogUtil.i(TAG, "onAdReady()");
            mStatus = 2;
            reportEvent("04");
            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onAdShow(String s) {
            LogUtil.i(TAG, "onAdShow()");
            mStatus = 3;
            reportEvent("05");
            if (null != mListener) {
                mListener.onAdShow(mOurBlockId, OnewayVideoInterstitial.NAME);
            }
        }

        @Override
        public void onAdClose(String s, OnewayAdCloseType onewayAdCloseType) {
            LogUtil.i(TAG, "onAdClose()");
            // SKIPPED sends "16" followed by "07", COMPLETED sends only "07", and any other close
            // type sends no report. The listener is told of the close in every case, and mStatus
            // stays at 3.
            if(onewayAdCloseType == OnewayAdCloseType.SKIPPED){
                reportEvent("16");
                reportEvent("07");
            }else if(onewayAdCloseType == OnewayAdCloseType.COMPLETED){
                reportEvent("07");
            }
            if (null != mListener) {
                mListener.onAdClose(mOurBlockId);
            }
        }

        @Override
        public void onAdFinish(String s, OnewayAdCloseType closeType) {
            LogUtil.d(TAG, "onAdFinish()");
        }

        @Override
        public void onAdClick(String s) {
            LogUtil.i(TAG, "onAdClick()");
            reportEvent("06");
            if (null != mListener) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onSdkError(OnewaySdkError onewaySdkError, String msg) {
            LogUtil.w(TAG, "onSdkError() [SdkError=" + onewaySdkError + ", msg=" + msg + "]");
            mStatus = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
            }
        }
    }
}
