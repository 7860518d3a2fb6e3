/*
 * Wraps the Adview interstitial SDK behind the common listener. preload checks the app key and
 * activity, sends a report, then on the UI thread creates an AdViewInstlManager for the app key
 * and attaches the inner AdListener. This class makes no separate load call, so readiness arrives
 * only through onAdReady. The listener reports each event, updates mStatusCode and forwards it to
 * the caller. show passes the activity to the stored manager, so it fails until a preload has
 * created one.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.kuaiyou.loader.AdViewInstlManager;
import com.kuaiyou.loader.loaderInterface.AdViewInstlListener;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

/**
 * Advew平台插屏
 */
public class AdviewInterstitial extends BasePlatform {
    private static final String TAG = "ValretixAds_" + AdviewInterstitial.class.getSimpleName();
    private static final String NAME = "Adview";

    /**
     * 0 before preload, 1 after a valid preload, 2 on onAdReady, 3 after close, 4 on failure;
     * display alone does not change it.
     */
    private int mStatusCode = 0;
    private String mOurBlockId = "";
    private AdViewInstlManager mAdViewInstlManager;
    private AdListener mAdViewListener;
    private InterstitialAdEventListener mListener;


    public AdviewInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }


    @Override
    public void preload(final Activity activity, final String appKey, String thirdBlockId, String appSecret, String ourBlockId, InterstitialAdEventListener InterstitialAdEventListener) {
        LogUtil.i(TAG, "preload adview : [appKey=" + appKey + ",hashcode=+" + hashCode() + "]");

        mListener = InterstitialAdEventListener;

        mOurBlockId = ourBlockId;

        // Only the app key and activity are checked; thirdBlockId and appSecret are not used by
        // this adapter.
        boolean isParamError = checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey);

        isParamError = isParamError || isActivityNull(mListener, mOurBlockId, activity);
        if (isParamError) {
            return;
        }

        mStatusCode = 1;

        // Sent once for each preload that passes validation, before the manager exists.
        reportEvent("03");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each preload makes a new listener and manager, replacing any earlier ones.
                mAdViewListener = new AdListener();

                mAdViewInstlManager = new AdViewInstlManager(activity, appKey, true);

                mAdViewInstlManager.setOnAdViewListener(mAdViewListener);//设置广告监听
            }
        });
    }

    private void reportEvent(String eventType) {

        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId("Adview")
                .setBlockId(mOurBlockId)
                .setDspVersion("3.8.4");

        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * Bridges SDK callbacks to the Valretix listener and the report events. Each callback uses the
     * block id held when it fires, so a show for another block changes what later callbacks
     * report.
     */
    private class AdListener implements AdViewInstlListener {

        /**
         * 广告缓存成功
         */
        @Override
        public void onAdReady() {
            LogUtil.i(TAG, "onAdReady");

            reportEvent("04");

            mStatusCode = 2;

            if (mListener != null) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        /**
         * 插屏广告展示素材拉取成功（Ready for display）
         */
        @Override
        public void onAdReceived() {
            // Not forwarded; the caller learns of readiness only from onAdReady.
            LogUtil.v(TAG, "onAdReceived");

        }

        /**
         * 广告展示
         */
        @Override
        public void onAdDisplayed() {
            LogUtil.i(TAG, "onAdDisplayed");

            reportEvent("05");

            if (mListener != null) {
                mListener.onAdShow(mOurBlockId, NAME);
            }
        }

        /**
         * 广告被点击
         */
        @Override
        public void onAdClicked() {
            LogUtil.i(TAG, "onAdClicked");

            reportEvent("06");

            if (mListener != null) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        /**
         * 广告请求失败
         *
         * @param error 错误码
         */
        @Override
        public void onAdFailedReceived(String error) {
            LogUtil.w(TAG, "onAdFailedReceived : " + error);

            // The SDK error string is passed on unchanged as the log, always as INTERNAL_ERROR.
            callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, error);

        }

        @Override
        public void onAdClosed() {
            LogUtil.i(TAG, "onAdClose");
            // Status moves to 3 only here; onAdDisplayed leaves it unchanged.
            mStatusCode = 3;

            reportEvent("07");

            if (mListener != null) {
                mListener.onAdClose(mOurBlockId);
            }
        }
    }


    private void callbackFailed(String unitId, ValretixAdsError valretixAdsErrorCode, String log) {
        mStatusCode = 4;
        if (mListener != null) {
            mListener.onAdFailed(unitId, valretixAdsErrorCode, log);
        }
    }


    @Override
    public int getStatusCode(String unitId) {
        return mStatusCode;
    }

    @Override
    public void show(Activity activity, String thirdBlockId, String ourBlockId) {
        LogUtil.i(TAG, "AdView show [ourBlockId=" + ourBlockId + "]");

        // Sent before the activity check, so a show with a null activity is still counted.
        reportEvent("14");

        // Stored before any check, so the failure callbacks below also report the new id.
        mOurBlockId = ourBlockId;

        if (activity == null) {
            callbackFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "Activity is null");
            return;
        }

        if (mAdViewListener == null) {
            mAdViewListener = new AdListener();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdViewInstlManager != null){
                    mAdViewInstlManager.showInstl(activity);//调用此方法进行展示
                }else{
                    // Reached when show runs before any preload has finished its UI-thread task.
                    callbackFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "adview manager null");
                }

            }
        });

    }

    /**
     * Returns the block id last set by preload or show.
     */
    public String getOurBlockId() {
        return mOurBlockId;
    }
}
