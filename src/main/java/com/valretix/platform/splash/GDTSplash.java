/*
 * Adapts the GDT SplashAD SDK to BaseSplashPlatform. preload validates the activity, app key, GDT
 * block id and our block id, keeps them in fields and reports readiness without requesting
 * anything. show then creates a SplashAD on the stored activity's UI thread with an anonymous
 * listener that sends report events and forwards presentation, click, dismissal and failure to the
 * SplashAdListener. Status lives in mStatusCode; the lifecycle methods do nothing and the SDK
 * object is not kept after creation.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.SplashAdListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

/**
 * 开屏：广点通—广告变现平台
 */
public class GDTSplash extends BaseSplashPlatform {

    private static final String TAG = "ValretixAds_GDTSplash";

    /**
     * Set only after preload passes its checks; show fails with ACTIVITY_ERROR while it is null,
     * so show must follow a successful preload.
     */
    private Activity mActivity;
    private SplashAdListener mSplashAdListener;
    /**
     * Value for getStatusCode: 0 at first, 2 after a passing preload, 4 after any failure.
     */
    private int mStatusCode = 0;
    private String mAppKey = "";
    private String mThirdBlockId = "";
    private String mOurBlockId = "";

    public GDTSplash(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public int getStatusCode(String thirdPartyBlockId) {
        return mStatusCode;
    }

    @Override
    public void preload(Activity activity,
                        String appKey,
                        String appSecret,
                        String thirdPartyBlockId,
                        String ourBlockId,
                        SplashAdListener splashAdListener) {
        mSplashAdListener = splashAdListener;
        // Stored before validation so reports carry it; a null id becomes the empty string.
        mOurBlockId = null == ourBlockId ? "" : ourBlockId;
        LogUtil.i(TAG, "GDTSplash preload: [appKey=" + appKey + ",thirdBlockId=" + thirdPartyBlockId + "]");
        // Validation runs before the activity and keys are stored, so a failed preload leaves the
        // earlier values in place.
        if(!isParamsLegal(activity, appKey, thirdPartyBlockId, ourBlockId)){
            return;
        }
        this.mActivity = activity;
        this.mAppKey = appKey;
        this.mThirdBlockId = thirdPartyBlockId;
        this.mOurBlockId = null == ourBlockId ? "" : ourBlockId;
        mStatusCode = 2;
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsReady(mOurBlockId);
        }
    }

    /**
     * 参数合法性校验
     * @param activity 开屏所依赖的Activity载体
     * @param appKey 第三方广告平台的AppID
     * @param thirdPartyBlockId 第三方广告平台的区块id
     * @param ourBlockId 我方区块id
     * @return true，表示参数合法；false，表示非法
     */
    private boolean isParamsLegal(Activity activity, String appKey, String thirdPartyBlockId, String ourBlockId) {
        // Checks stop at the first failure, e.g. a null activity with an empty app key reports
        // only ACTIVITY_ERROR.
        if (null == activity) {
            callbackFailed(ourBlockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is null");
            return false;
        }
        if (TextUtils.isEmpty(appKey)) {
            callbackFailed(ourBlockId, ValretixAdsError.APPKEY_ERROR, "appKey is null");
            return false;
        }
        if (TextUtils.isEmpty(thirdPartyBlockId)) {
            callbackFailed(ourBlockId, ValretixAdsError.THIRD_INFO_BEAN_ERROR, "thirdBlockId is null");
            return false;
        }
        // The failure callback for an empty own block id receives that empty or null id unchanged.
        if (TextUtils.isEmpty(ourBlockId)) {
            LogUtil.w(TAG, "The param ourBlockId is empty.");
            callbackFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "The param ourBlockId is error.");
            return false;
        }
        return true;
    }

    /**
     * 开屏广告加载/显示失败时，请求回调我方方法
     * @param ourBlockId 我方广告位id
     * @param valretixAdsError 我方异常信息
     * @param errorMsg 错误提示
     */
    private void callbackFailed(String ourBlockId, ValretixAdsError valretixAdsError, String errorMsg){
        // Status becomes 4 even when no listener is registered.
        mStatusCode = 4;
        if(null != mSplashAdListener){
            mSplashAdListener.onAdsFailure(ourBlockId, valretixAdsError, errorMsg);
        }
    }

    private void reportEvent(String eventType) {
        // A level of 0 or below gives the plain id, e.g. level 0 gives GDT and level 3 gives GDT3.
        String dspId = platformPriceLevel <= 0 ? "GDT" : "GDT" + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspId)
                .setDspVersion("4.22.584")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    @Override
    public void show(final ViewGroup viewGroup, String appKey, String ourBlockId) {
        if (null == mActivity) {
            callbackFailed(ourBlockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is null");
            return;
        }
        // The SDK object is built on the UI thread of the preload activity, not of the container's
        // context.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both events go out before SplashAD is created, so they are reported even when
                // the request then ends in onNoAD.
                reportEvent("03");
                reportEvent("14");
                // Uses the app key and block id saved by preload; the appKey and ourBlockId
                // arguments of show are not passed on.
                new SplashAD(mActivity, viewGroup, mAppKey, mThirdBlockId, new SplashADListener() {
                    @Override
                    public void onADDismissed() {
                        LogUtil.d(TAG, "onADDismissed");
                        reportEvent("07");
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
                        }
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        LogUtil.d(TAG, "onNoAD: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
                        // A no-fill maps to REQUEST_THIRD_PARTY_FAILED with the SDK message
                        // appended, and through callbackFailed sets status 4.
                        callbackFailed(mOurBlockId,ValretixAdsError.REQUEST_THIRD_PARTY_FAILED,
                                "GDT,onNoAd errorMsg-->"+adError.getErrorMsg());
                    }

                    @Override
                    public void onADPresent() {
                        LogUtil.d(TAG, "onADPresent");
                        // The status keeps its preload value when the ad is presented.
                        reportEvent("05");
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsPresent(mOurBlockId);
                        }
                    }

                    @Override
                    public void onADClicked() {
                        LogUtil.d(TAG, "onADClicked");
                        reportEvent("06");
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsClick(mOurBlockId);
                        }
                    }

                    // Ticks and exposure are only logged; nothing is forwarded to the listener.
                    @Override
                    public void onADTick(long ll) {
                        LogUtil.v(TAG, "onADTick: " + ll);
                    }

                    @Override
                    public void onADExposure() {
                        LogUtil.d(TAG, "GDT splash ad on exposure.");
                    }
                }, 3000);
            }
        });
    }

    @Override
    public void onPause() {
        //do nothing
    }

    @Override
    public void onResume() {
        //do nothing
    }

    @Override
    public void onDestroy() {
        //do nothing
    }

    /**
     * NAME and VERSION repeat the DSP id prefix and version used in reportEvent, and CLASS_NAME is
     * the fully qualified name of the SplashAD class used in show.
     */
    public static final String NAME = "GDT";
    public static final String VERSION = "4.22.584";
    public static final String CLASS_NAME = "com.qq.e.ads.splash.SplashAD";
}
