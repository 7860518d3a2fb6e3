/*
 * Adapts the Mintegral interstitial video SDK to the InterstitialAdEventListener contract. preload
 * checks its inputs, then works on the UI thread. It initialises the SDK once per process through
 * the shared ValretixAdsConfig.mobvistaStatus flag, creates the video handler on first use, and
 * starts a load unless one is already running. MyListener's callbacks move mStatus through 1 (load
 * started), 2 (video loaded), 3 (shown) and 4 (load or show failed). They clear isLoading when a
 * load ends, send reports and forward to the listener under mOurBlockId. show calls the handler
 * only when mStatus is 2.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

import java.util.Map;

/**
 * Mintegral Platform
 */

public class MobvistaVideoInterstitial extends BasePlatform {
    private static final String TAG = "ValretixAds_" + MobvistaVideoInterstitial.class.getSimpleName();
    /**
     * Read by show and getStatusCode: 0 before any preload, 1 after preload, 2 when the video is
     * loaded, 3 after show, 4 after a load or show failure.
     */
    private int mStatus = 0;
    public static final String CLASS_NAME = "com.mintegral.msdk.MIntegralSDK";
    public static final String NAME = "Mobvista-CY";
    public static final String VERSION = "9.2.0";
    /**
     * Block id carried by every callback and report; preload and accepted show calls overwrite it.
     */
    private String mOurBlockId = "";

    private InterstitialAdEventListener mListener;
    private MTGInterstitialVideoHandler mInterstitialVideoHandler;
    /**
     * Set when a load starts and cleared only by onVideoLoadSuccess or onVideoLoadFail; while it
     * is true, preload skips the load call.
     */
    private boolean isLoading = false;

    public MobvistaVideoInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, final String appId, final String ourBlockId, final InterstitialAdEventListener listener) {

        LogUtil.i(TAG, "preload mobvista-CY : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;

        // The first check that returns true stops the rest and skips all loading; appId is not
        // among the checked values.
        boolean error = checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey)
                || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId)
                || isActivityNull(mListener, mOurBlockId, activity);

        if (!error) {
            reportEvent("03");
            // Set even when a load is already running and no new one starts. In that case status
            // stays 1 until that load's callback sets 2 or 4.
            mStatus = 1;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Shares the flag with MobvistaInterstitial, so whichever class preloads first
                    // performs the init, using its own appId and appKey.
                    if (!ValretixAdsConfig.mobvistaStatus) {
                        ValretixAdsConfig.mobvistaStatus = true;
                        // 初始化sdk
                        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                        Map<String, String> map = sdk.getMTGConfigurationMap(appId, appKey);
                        sdk.init(map, activity.getApplication());
                    }

                    // Created once, with the first preload's blockId. Later preloads with a
                    // different blockId keep the existing handler.
                    if (mInterstitialVideoHandler == null) {
                        mInterstitialVideoHandler = new MTGInterstitialVideoHandler(activity, blockId);
                        mInterstitialVideoHandler.setRewardVideoListener(new MyListener());
                    }

                    // 重复加载判断
                    if (!isLoading) {
                        isLoading = true;
                        mInterstitialVideoHandler.load();
                    }

                }
            });
        }

    }

    @Override
    public void show(Activity activity, String slotId, String ourBlockId) {

        // An empty id returns early and leaves the stored id unchanged.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }
        mOurBlockId = ourBlockId;

        // Checked and shown on the calling thread. Only mStatus 2 reaches the handler; any other
        // state gets INTERNAL_ERROR.
        if (mInterstitialVideoHandler != null && mStatus == 2) {
            reportEvent("14");
            mInterstitialVideoHandler.show();
        } else {
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "no ready but call show()");
            }
        }


    }

    /**
     * The argument is ignored; the current mStatus is returned.
     */
    @Override
    public int getStatusCode(String appSecret) {
        return this.mStatus;
    }

    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder().
                setEventType(eventType).setDspId(NAME).
                setDspVersion(VERSION).
                setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }
    /**
     * Inner class, so its callbacks read the outer fields when they fire.
     */
    private class MyListener implements InterstitialVideoListener {

        /**
         * Left empty; only onVideoLoadSuccess marks the ad ready.
         */
        @Override
        public void onLoadSuccess(String placementId) {
        }

        @Override
        public void onVideoLoadSuccess(String placementId) {
            isLoading = false;
            LogUtil.w(TAG, "onVideoLoadSuccess [unitId=" + placementId + "]");
            mStatus = 2;
            reportEvent("04");
            if (mListener != null) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onVideoLoadFail(String message) {
            isLoading = false;
            mStatus = 4;
            LogUtil.w(TAG, "onVideoLoadFail [msg=" + message + "]");
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, message);
            }
        }

        @Override
        public void onAdShow() {
            LogUtil.i(TAG, "onAdShow()");
            mStatus = 3;
            reportEvent("05");
            if (mListener != null) {
                mListener.onAdShow(mOurBlockId, NAME);
            }
        }

        /**
         * Status stays 3 after close. An incomplete view sends an extra report before the close
         * report, so a skipped video yields two reports and a completed one yields one.
         */
        @Override
        public void onAdClose(boolean isCompleteView) {
            LogUtil.w(TAG, "onVideoLoadSuccess [isCompleteView=" + isCompleteView + "]");
            // view not completed
            if (!isCompleteView) {
                reportEvent("16");
            }
            reportEvent("07");
            if (mListener != null) {
                mListener.onAdClose(mOurBlockId);
            }
        }

        /**
         * Sets 4 without touching isLoading, which only the two load callbacks clear.
         */
        @Override
        public void onShowFail(String message) {
            mStatus = 4;
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "onVideoLoadSuccess [msg=" + message + "]");
            }
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            reportEvent("06");
            if (mListener != null) {
                mListener.onAdClick(mOurBlockId);
            }
        }

    }

}
