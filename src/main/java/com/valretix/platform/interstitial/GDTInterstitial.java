/*
 * Adapts the GDT interstitial SDK to the InterstitialAdEventListener contract. preload validates
 * its arguments, stores the app key and block id, reports "03" and sets statusCode to 1. It then
 * either reloads the existing InterstitialAD on the main thread or, on the first call, builds one
 * on a background thread with a GDTListener attached. The listener's callbacks set statusCode and
 * forward events to the caller. show reports "14" and displays on the main thread, so it depends
 * on a preload having already built mInterstitialAD.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.os.Looper;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;

public class GDTInterstitial extends BasePlatform {

    private static final String TAG = "ValretixAds_" + GDTInterstitial.class.getSimpleName();
    public static final String CLASS_NAME = "com.qq.e.ads.interstitial.InterstitialAD";

    public static final String NAME = "GDT";
    public static final String VERSION = "4.22.584";

    /**
     * Written by the builder thread and read by preload and show on other threads, hence volatile.
     */
    private volatile InterstitialAD mInterstitialAD;

    /**
     * Read and written only inside synchronized(this) and never reset in this class, so each
     * instance starts at most one builder thread.
     */
    private boolean mAdBuilding = false;

    public int statusCode = 0;

    private GDTListener mGdtListener;

    private String mAppkey = "";
    /**
     * The builder thread reads these fields rather than preload's arguments, so it uses the values
     * stored by the latest preload before it runs.
     */
    private String mBlockId = "";

    private InterstitialAdEventListener mListener;

    private String mOurBlockId = "";

    public GDTInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(final Activity activity, String appkey, String blockId, String orientation,
            String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload GDT : [appKey=" + appkey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        // 完成检查
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appkey)
				|| checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId) || isActivityNull(mListener, mOurBlockId, activity)) {
            return;
        }

        this.mAppkey = appkey;
        this.mBlockId = blockId;

        reportEvent("03");

        statusCode = 1;//请求中

        if (null != mInterstitialAD) {
            // loadAD is called directly on the main thread; from any other thread it is posted to
            // the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mInterstitialAD.loadAD();
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mInterstitialAD.loadAD();
                    }
                });
            }

        } else {

            // Only the first preload builds the ad and its listener. Later preloads take the
            // branch above, or return while the ad is still being built.
            synchronized (this) {
                if (mAdBuilding) {
                    return;
                }
                mAdBuilding = true;
            }
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // The ad is constructed and loaded on this background thread, not on the UI
                    // thread.
                    InterstitialAD ad = new InterstitialAD(activity, mAppkey, mBlockId);

                    mGdtListener = new GDTListener();

                    ad.setADListener(mGdtListener);

                    // The field is published only after the listener is set, so a later preload
                    // that sees it non-null reloads an ad whose listener is already attached.
                    mInterstitialAD = ad;

                    ad.loadAD();

                }
            }).start();
        }
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {

        LogUtil.i(TAG, "GDT show: " + blockId + " " + ourBlockId);

    	// An empty ourBlockId is reported with the listener and block id stored by the previous
    	// preload.
    	if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }
        this.mOurBlockId = ourBlockId;

        reportEvent("14");

        if (Looper.myLooper() == Looper.getMainLooper()) {
            mInterstitialAD.show(activity);
        } else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mInterstitialAD.show(activity);
                }
            });
        }
    }

    /**
     * Builds the DSP id from the price level: 0 or below gives "GDT", while level 3 gives "GDT3".
     */
    private void reportEvent(String eventType) {

        String dspId = null;
        if (platformPriceLevel <= 0) {
            dspId = NAME;
        } else {
            dspId = NAME + platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion(
                        VERSION)
                .setBlockId(mOurBlockId);

        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public int getStatusCode(String arg0) {
        return statusCode;
    }

    /**
     * A single instance per ad, created with it; receiving an ad sets status 2, no ad sets 4, and
     * opening sets 3.
     */
    public class GDTListener implements InterstitialADListener {

        @Override
        public void onADReceive() {

            statusCode = 2;
            reportEvent("04");

            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onNoAD(AdError error) {

        	LogUtil.e(TAG, "GDT errorcode： " + error.getErrorCode() + "   " + error.getErrorMsg());

    		statusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                        "code:" + error.getErrorCode() + "   message:" + error.getErrorMsg());
            }
        }

        /**
         * The show callback to the caller fires here, but event "05" is sent separately in
         * onADExposure.
         */
        @Override
        public void onADOpened() {
            statusCode = 3;
            if (null != mListener) {
                mListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onADExposure() {
        	reportEvent("05");
        }

        @Override
        public void onADClicked() {
        	reportEvent("06");
            if (null != mListener) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onADLeftApplication() {
        }

        /**
         * Closing leaves statusCode at 3, the value set when the ad opened.
         */
        @Override
        public void onADClosed() {
        	reportEvent("07");
            if (null != mListener) {
                mListener.onAdClose(mOurBlockId);
            }
        }
    }
}
