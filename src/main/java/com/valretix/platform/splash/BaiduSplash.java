/*
 * Adapts the Baidu SplashAd SDK to BaseSplashPlatform. preload checks that the app key and
 * platform block id are non-empty, reports readiness at once, then on the activity's UI thread
 * sets the SDK app id while the shared ValretixAdsConfig.isBaiduInit flag is still false. show
 * posts to a main-looper handler the creation of a SplashAd bound to the container, and its
 * BaiduSplashListener callbacks update mStatus, send report events and forward to the
 * SplashAdListener. onDestroy clears pending posts and drops the handler.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.LogMsgConstants;

/**
 * 开屏：百青藤广告平台
 * DSP-ID：Baidu，SDK版本V12.17
 */
public class BaiduSplash extends BaseSplashPlatform {

    /**
     * Log tag built from the class name, e.g. "ValretixAds_BaiduSplash".
     */
    private static String TAG = "ValretixAds_" + BaiduSplash.class.getSimpleName();
    private String mOurBlockId;
    /**
     * Value for getStatusCode: 0 at first, 2 after preload passes, 3 after onAdDismissed, 4 after
     * any failure.
     */
    private int mStatus = 0;
    private SplashAdListener mSplashAdListener;
    /**
     * Main-looper handler used by show; onDestroy sets it to null and preload or show recreate it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public BaiduSplash(String appKey, String appSecret, String platformBlockId, int platformPriceLevel) {
        super(appKey, appSecret, platformBlockId, platformPriceLevel);
    }

    /**
     * The listener and block id are stored before the checks so isEmpty can send CONFIG_ERROR to
     * the caller; the app key is checked first, so when both are empty only its failure is sent.
     */
    @Override
    public void preload(final Activity activity, final String appKey, final String appSecret, String platformBlockId, String ourBlockId, SplashAdListener splashAdListener){
        LogUtil.i(TAG, "BaiduSplash preload: [appKey=" + appKey + ",blockId=" + platformBlockId + "]");
        mSplashAdListener = splashAdListener;
        mOurBlockId = ourBlockId;
        if(isEmpty(appKey, "appKey") || isEmpty(platformBlockId, "blockId")){
            return;
        }
        // Readiness is reported before the SDK is initialised or any ad is requested.
        mStatus = 2;
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsReady(mOurBlockId);
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is a static field on ValretixAdsConfig, shared by every instance, so
                // only the first run that finds it false sets the app id.
                if (!ValretixAdsConfig.isBaiduInit) {
                    AdView.setAppSid(activity.getApplicationContext(), appKey);
                    ValretixAdsConfig.isBaiduInit = true;
                }
            }
        });
    }

    /**
     * Returns true for null or empty input, having already logged and sent the failure, so callers
     * only need to return.
     */
    private boolean isEmpty(String temp, String paramName) {
        if (TextUtils.isEmpty(temp)) {
            String logMsg = LogMsgConstants.getParameterEmptyLogger(paramName);
            LogUtil.w(TAG, logMsg);
            callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, logMsg);
            return true;
        }
        return false;
    }

    private void reportEvent(String eventType) {
        // A price level of 0 or below gives the plain id; a positive level is appended, e.g. level
        // 2 gives Baidu2.
        String dspId = platformPriceLevel <= 0 ? "Baidu" : "Baidu" + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion("12.17")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    private void callbackFailed(SplashAdListener splashAdListener, String ourBlockId, ValretixAdsError valretixAdsError, String errorMsg){
        // Status becomes 4 whether or not a listener is given.
        mStatus = 4;
        if(null != splashAdListener){
            splashAdListener.onAdsFailure(ourBlockId, valretixAdsError, errorMsg);
        }
    }

    @Override
    public void show(final ViewGroup viewGroup, final String appKey, String ourBlockId) {
        LogUtil.i(TAG, "show:" + ourBlockId);
        // Replaces the block id from preload, so later reports and callbacks use the one passed to
        // show.
        this.mOurBlockId = ourBlockId;
        if(mHandler == null){
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Sent inside the posted run, so nothing is reported if onDestroy removes the run
                // first.
                reportEvent("03");
                SplashAd.setMaxVideoCacheCapacityMb(30);
                // The SplashAd is not kept in a field; it reports back only through the new
                // listener, and the appKey argument is handed to the SDK constructor.
                new SplashAd(viewGroup.getContext(), viewGroup, new BaiduSplashListener(), appKey, true);
            }
        });
    }

    @Override
    public int getStatusCode(String thirdPartyBlockId) {
        return mStatus;
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(null);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // Drops every pending post, including a show not yet run.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    private class BaiduSplashListener implements com.baidu.mobads.SplashAdListener {

        @Override
        public void onAdPresent() {
            LogUtil.i(TAG, "onAdPresent");
            // Three events go out in this order; the status is not changed on presentation.
            reportEvent("04");
            reportEvent("14");
            reportEvent("05");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsPresent(mOurBlockId);
            }
        }

        @Override
        public void onAdDismissed() {
            LogUtil.i(TAG, "onAdDismissed");
            reportEvent("07");
            // Status moves to 3 only when the ad is dismissed.
            mStatus = 3;
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
            }
        }

        @Override
        public void onAdFailed(String errorMsg) {
            LogUtil.w(TAG, "onAdFailed : " + errorMsg);
            // SDK failures share callbackFailed, so they also set status 4.
            callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errorMsg);
        }

        @Override
        public void onAdClick() {
            LogUtil.i(TAG, "onAdClick");
            reportEvent("06");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsClick(mOurBlockId);
            }
        }
    }
}
