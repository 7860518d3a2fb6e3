/*
 * Adapts Toutiao interaction ads to the InterstitialAdEventListener contract. preload validates
 * its arguments, stores the activity, app key and block id, and posts the setup to the UI thread.
 * There it obtains the shared TTAdManager from ToutiaoManagerHolder, creates a TTAdNative and
 * calls loadAd. The load callback keeps the TTInteractionAd and attaches an interaction listener
 * that reports show, click and dismiss events. show displays the stored ad on the UI thread.
 * statusCode is shared by preload, the UI-thread runnables and the SDK callbacks to track
 * progress.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.toutiao.ToutiaoManagerHolder;

/**
 * Toutiao插屏平台适配.
 */
public class ToutiaoInterstitial extends BasePlatform {
    private static final String TAG = "ValretixAds_ToutiaoInterstitial";

    public static final String CLASS_NAME = "com.bytedance.sdk.openadsdk.TTInteractionAd";
    public static final String NAME = "Toutiao";
    public static final String VERSION = "1.9.8.6";
    /**
     * 0 before preload passes its checks, 1 while loading, 2 once an ad object has arrived, 3
     * after display, 4 after any load, setup or show failure.
     */
    private int statusCode = 0;

    /**
     * Used inside the UI-thread runnable for the permission request and for creating the
     * TTAdNative.
     */
    private Activity mActivity;
    private Context mContext;

    private String mAppkey = "";
    /**
     * Code id for the AdSlot built in loadAd; it stays empty until preload passes its checks.
     */
    private String mBlockId = "";
    private String mOurBlockId = "";

    private InterstitialAdEventListener mListener;
    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    private TTInteractionAd mTTInteractionAd;

    public ToutiaoInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);

    }

    @Override
    public void preload(final Activity activity, final String appKey, String blockId, String extra,
                        final String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload toutiao : [appKey=" + appKey + ",blockId=" + blockId
                + ",ourBlockId=" + ourBlockId + "]");
        // Listener and block id are stored first so that the check helpers can report a failure to
        // this listener under this block id.
        mListener = listener;
        mOurBlockId = ourBlockId;
        // Checks stop at the first one that returns true; any failure returns before any field
        // other than mListener and mOurBlockId is touched.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId) ||
                checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey) ||
                checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId) ||
                isActivityNull(mListener, mOurBlockId, activity)) {
            return;
        }
        mListener = listener;
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mBlockId = blockId;
        mAppkey= appKey;
        // Status 1 is set before the asynchronous setup, so getStatusCode reports loading until a
        // load callback changes it.
        reportEvent("03");
        statusCode = 1;
        // preload returns before the ad loads; success or failure reaches the caller only through
        // the listener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 初始化AdManager
                String appName = PackageUtil.getAppName(activity.getApplicationContext());
                // A null manager means the platform cannot be used, so status becomes 4 and the
                // failure is THIRD_PARTY_ERROR rather than a load error.
                mTTAdManager = ToutiaoManagerHolder.getInstance(appKey, appName,
                        activity.getApplicationContext());
                if (mTTAdManager != null) {
                    // mTTAdNative must be created before loadAd, which calls it without a null
                    // check.
                    mTTAdManager.requestPermissionIfNecessary(mActivity);
                    mTTAdNative = mTTAdManager.createAdNative(mActivity);
                    loadAd();
                } else {
                    LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
                    statusCode = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR, "Ad platform is not available.");
                    }
                }
            }
        });
    }

    @Override
    public void show(final Activity activity, String blockId, final String ourBlockId) {
        LogUtil.i(TAG, "Toutiao show: " + ourBlockId);
        // The new block id is validated, but a failure is reported under the old mOurBlockId,
        // because the field is replaced only afterward.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }
        mOurBlockId = ourBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the presence of an ad object is checked, not statusCode. This class never
                // clears mTTInteractionAd, so it stays set after a display.
                if (null != mTTInteractionAd) {
                    reportEvent("14");
                    // Any exception from showInteractionAd is caught and turned into status 4 and
                    // SHOW_ERROR. The exception text is included, and the failure is reported
                    // under the ourBlockId argument.
                    try {
                        mTTInteractionAd.showInteractionAd(activity);
                    }catch (Exception e){
                        LogUtil.e(TAG, "Unknown error : " + e.toString());
                        statusCode = 4;
                        if (null != mListener) {
                            mListener.onAdFailed(ourBlockId, ValretixAdsError.SHOW_ERROR, "Unknown error : " + e.toString());
                        }
                    }
                } else {
                    LogUtil.e(TAG, "Unknown error : TTInteractionAd is null or status code != STATUS_CODE_READY");
                    statusCode = 4;
                    if (null != mListener) {
                        mListener.onAdFailed(ourBlockId, ValretixAdsError.SHOW_ERROR, "Unknown error!");
                    }
                }
            }
        });

    }

    @Override
    public int getStatusCode(String ourBlockId) {
        LogUtil.i(TAG, "Toutiao getStatusCode： " + statusCode);
        return statusCode;
    }

    /**
     * 加载Toutiao广告
     */
    private void loadAd() {
        // Asks for one ad accepting 600 by 900 images, with deep links allowed.
        int imageAcceptedWidth = 600;
        int imageAcceptedHeight = 900;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mBlockId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setImageAcceptedSize(imageAcceptedWidth, imageAcceptedHeight)
                .setUserID("user123")
                .build();

        mTTAdNative.loadInteractionAd(adSlot, new TTAdNative.InteractionAdListener() {
            @Override
            public void onError(int code, String message) {
                // Code 40018 gets an extra error line under the "tag_valretix" tag. Every error code
                // then sets status 4 and reaches the listener as INTERNAL_ERROR.
                if (code == 40018) {
                    Log.e("tag_valretix", "Toutiao: The package names do not match." + message);
                }
                // The code and message are both kept in the failure text, formatted as
                // "code:<code>   message:<message>".
                LogUtil.d(TAG, "onError:" + code + "   " + message);
                statusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code:" + code + "   message:" + message);
                }
            }

            @Override
            public void onInteractionAdLoad(TTInteractionAd ttInteractionAd) {
                LogUtil.d(TAG, "onInteractionAdLoad");
                // A null ad object is ignored entirely: status stays 1 and the listener hears
                // nothing.
                if (null != ttInteractionAd) {
                    // The listener hears onCacheReady before mTTInteractionAd is assigned. show
                    // posts its work through runOnUiThread, which runs at once on the UI thread,
                    // so a show made from inside onCacheReady on that thread would still find the
                    // field null.
                    statusCode = 2;
                    reportEvent("04");
                    if (null != mListener) {
                        mListener.onCacheReady(mOurBlockId);
                    }
                    mTTInteractionAd = ttInteractionAd;
                    mTTInteractionAd.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            LogUtil.d(TAG, "onAdClicked");
                            reportEvent("06");
                            if (null != mListener) {
                                mListener.onAdClick(mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdShow() {
                            LogUtil.d(TAG, "onAdShow");
                            // Status 3 is set only here; dismissal leaves it at 3.
                            statusCode = 3;
                            reportEvent("05");
                            if (null != mListener) {
                                mListener.onAdShow(mOurBlockId, ToutiaoInterstitial.NAME);
                            }
                        }

                        @Override
                        public void onAdDismiss() {
                            // Dismissal sends "07" and onAdClose but does not reset statusCode or
                            // mTTInteractionAd.
                            LogUtil.d(TAG, "onAdDismiss");
                            reportEvent("07");
                            if (null != mListener) {
                                mListener.onAdClose(mOurBlockId);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports an ad event.
     * @param eventType event type code
     */
    private void reportEvent(String eventType) {
        // The dsp id carries the price level only when it is positive: level 0 or below gives
        // "Toutiao", and level 2 gives "Toutiao2".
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
