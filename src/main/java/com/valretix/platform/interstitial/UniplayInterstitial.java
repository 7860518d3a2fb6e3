/*
 * Adapts the imported Uniplay InterstitialAd SDK to the BasePlatform interstitial contract.
 * preload validates its inputs, then on the UI thread creates one InterstitialAd, attaches a
 * listener and starts a load; show displays the ad once the SDK reports ready. The SDK listener
 * turns each callback into a ReportHelper event plus the matching InterstitialAdEventListener
 * call, and moves the shared statusCode that getStatusCode returns. Repeated preloads reuse the
 * same InterstitialAd and are throttled to one load per seven seconds, and show relies on a prior
 * preload having set the listener and reached the ready state.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.uniplay.adsdk.InterstitialAd;
import com.uniplay.adsdk.InterstitialAdListener;

/**
 * The type Uniplay instertitial.
 */
public class UniplayInterstitial extends BasePlatform {
    /**
     * The constant CLASS_NAME.
     */
    public final static String CLASS_NAME = "com.uniplay.adsdk.InterstitialAd";
    /**
     * The constant NAME.
     */
    public final static String NAME = "Uniplay";

    /**
     * The constant VERSION.
     */
    public final static String VERSION = "5.7.4";

    private static final String TAG = "ValretixAds_" + UniplayInterstitial.class.getSimpleName();
    private InterstitialAd mInterstitialAd;
    private InterstitialAdEventListener mListener;
    private Activity mActivity;
    private String mOurBlockId = "";
    private String mAppkey = "";
    /**
     * statusCode is 0 until the first load, 1 while a load is in flight, 2 after
     * onInterstitialAdReady, 3 after onInterstitialAdShow and 4 after onInterstitialAdFailed; show
     * only displays the ad when it is 2.
     */
    private int statusCode = 0;
    /**
     * Time in milliseconds of the last loadInterstitialAd call, compared against the seven-second
     * reload interval.
     */
    private long timeStamp;

    /**
     * Instantiates a new Uniplay instertitial.
     *
     * @param appKey             the app key
     * @param appSecret          the app secret
     * @param thirdPartyBlockId  the third-party block id
     * @param platformPriceLevel the platform price level
     */
    public UniplayInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    /**
     * @see BasePlatform#preload(Activity, String, String, String, String, InterstitialAdEventListener)
     */
    @Override
    public void preload(Activity activity, String appKey, String blockId, String appID, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Uniplay : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        // The checks are chained with || so that once one fails the later ones are skipped; they
        // run in the order our block id, app key, activity.
        boolean isError = checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId);
        isError = isError || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey);
        isError = isError || isActivityNull(mListener, mOurBlockId, activity);
        if (isError) {
            return;
        }
        mListener = listener;
        mActivity = activity;
        mAppkey = appKey;
        // The SDK object is created, given its listener and loaded on the UI thread; the runnable
        // reads mActivity and mAppkey, which is why they are assigned before it is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first preload builds the InterstitialAd and registers its listener;
                // later calls reuse that instance and fall through to the interval check.
                if (null == mInterstitialAd) {
                    ReportHelper.Builder builder = new ReportHelper.Builder().setEventType("03").setDspId(NAME).setDspVersion(VERSION);
                    ReportHelper.getInstance().reportInterstitial(builder);
                    mInterstitialAd = new com.uniplay.adsdk.InterstitialAd(mActivity, mAppkey);

                    // Each callback reads mListener and mOurBlockId when it fires, not when it was
                    // registered, so a later preload or show that replaces them redirects these
                    // events.
                    mInterstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialAdReady() {
                            LogUtil.d(TAG, "onInterstitialAdReady");
                            statusCode = 2;
                            ReportHelper.Builder builder = new ReportHelper.Builder().setEventType("04").setDspId(NAME).setDspVersion(VERSION);
                            ReportHelper.getInstance().reportInterstitial(builder);
                            if (null != mListener) {
                                mListener.onCacheReady(mOurBlockId);
                            }

                        }

                        @Override
                        public void onInterstitialAdShow() {
                            LogUtil.d(TAG, "onInterstitialAdShow");
                            statusCode = 3;
                            ReportHelper.Builder builder = new ReportHelper.Builder().setEventType("05").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                            ReportHelper.getInstance().reportInterstitial(builder);
                            if (null != mListener) {
                                mListener.onAdShow(mOurBlockId, NAME);
                            }
                        }

                        @Override
                        public void onInterstitialAdClick() {
                            LogUtil.d(TAG, "onInterstitialAdClick");
                            ReportHelper.Builder builder = new ReportHelper.Builder().setEventType("06").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                            ReportHelper.getInstance().reportInterstitial(builder);
                            if (null != mListener) {
                                mListener.onAdClick(mOurBlockId);
                            }
                        }

                        @Override
                        public void onInterstitialAdFailed(String error) {
                            LogUtil.d(TAG, "onInterstitialAdFailed: "+error);
                            statusCode = 4;
                            if (null != mListener) {
                                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, error);
                            }

                        }

                        @Override
                        public void onInterstitialAdClose() {
                            LogUtil.d(TAG, "onInterstitialAdClose");
                            ReportHelper.Builder builder = new ReportHelper.Builder().setEventType("07").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                            ReportHelper.getInstance().reportInterstitial(builder);
                            if (null != mListener) {
                                mListener.onAdClose(mOurBlockId);
                            }

                        }
                    });
                    // statusCode and timeStamp are set before loadInterstitialAd, so a ready or
                    // failed callback delivered during that call would not be overwritten by the
                    // 1.
                    statusCode = 1;
                    timeStamp = System.currentTimeMillis();
                    mInterstitialAd.loadInterstitialAd();
                }  else if (System.currentTimeMillis() - timeStamp > 7 * 1000) {
                    ReportHelper.Builder builder = new ReportHelper.Builder().setEventType("03").setDspId(NAME).setDspVersion(VERSION);
                    ReportHelper.getInstance().reportInterstitial(builder);
                    statusCode = 1;
                    timeStamp = System.currentTimeMillis();
                    mInterstitialAd.loadInterstitialAd();

                } else {
                    LogUtil.w(TAG,"Uniplay must request interval 7 seconds!!!");
                }
            }
        });
    }

    /**
     * @see BasePlatform#show(Activity, String, String)
     */
    @Override
    public void show(Activity activity, String appID, String ourBlockId) {

        // The passed ourBlockId is validated, but any failure is reported under the block id that
        // preload stored.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }

        mOurBlockId = ourBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All three conditions must hold: an instance exists, the SDK says it is ready,
                // and our status is 2, so an ad already shown (3) or a failed load (4) is rejected
                // until a new preload reaches ready again.
                if (null != mInterstitialAd && mInterstitialAd.isInterstitialAdReady() && statusCode == 2) {
                    ReportHelper.Builder builder = new ReportHelper.Builder().setEventType("14").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                    ReportHelper.getInstance().reportInterstitial(builder);
                    mInterstitialAd.showInterstitialAd(activity);
                } else {
                    // Without a prior preload the listener is null and the failure is dropped
                    // without a callback.
                    if (mListener != null) {
                        mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "uniplay is not ready but call show()");
                    }
                }
            }
        });

    }

    /**
     * @see BasePlatform#getStatusCode(String)
     */
    @Override
    public int getStatusCode(String blockId) {
        // One status per instance; the blockId argument is not consulted.
        return statusCode;
    }
}
