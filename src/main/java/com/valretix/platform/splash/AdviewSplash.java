/*
 * Adapts the AdViewSpreadManager splash SDK to the BaseSplashPlatform contract. preload only
 * checks the activity and app key, stores the listener and block id, and reports readiness at once
 * without fetching anything. show posts the creation of the spread manager onto the main thread,
 * bound to the given container and using the app key saved by preload. SDK callbacks in the inner
 * listener update mStatusCode, send report events and forward to the SplashAdListener. onPause and
 * onResume share a flag so completion can be reported on return to the activity, and onDestroy
 * drops pending posts and destroys the manager.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.kuaiyou.loader.AdViewSpreadManager;
import com.kuaiyou.loader.loaderInterface.AdViewSpreadListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.SplashAdListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 开屏：AdView 广告平台
 */
public class AdviewSplash extends BaseSplashPlatform {

    private static final String TAG = "ValretixAds_AdviewSplash";
    /**AdView开屏广告管理器*/
    private AdViewSpreadManager mAdViewSpreadManager;
    /**AdView开屏的AppKey*/
    private String mAppKey;
    /**
     * Bound to the main looper so the manager is built on the UI thread; onDestroy sets it to
     * null, which is why show recreates it.
     */
    private Handler mHanler = new Handler(Looper.getMainLooper());
    /**
     * Value returned by getStatusCode: 0 before preload, 2 after a passing preload or
     * onAdReceived, 3 after onAdDisplayed, 4 after a failure.
     */
    private int mStatusCode = 0;
    /**我方广告位id*/
    private String mOurBlockId = "";
    /**开屏广告监听器*/
    private SplashAdListener mSplashAdListener;
    /**广告是否已经展示，用于回到开屏时回调Completed*/
    private boolean isAdDisplayed = false;
    /**开屏所在Activity是否已离开前台*/
    private boolean leftSplashActivity = false;
    /**标志广告是否已关闭*/
    private AtomicBoolean isAdClosed = new AtomicBoolean();

    /**
     * Only stores the credentials in the base class; nothing is requested until show.
     */
    public AdviewSplash(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    /**
     * The listener and block id are assigned before validation so that a failing isParamsLegal can
     * still reach the caller with the right block id through callbackFailed.
     */
    @Override
    public void preload(Activity activity, String appKey, String appSecret, String thirdPartyBlockId, String ourBlockId, SplashAdListener splashAdListener) {
        LogUtil.i(TAG, "AdviewSplash preload: [appKey=" + appKey + "]");
        mSplashAdListener = splashAdListener;
        mOurBlockId = ourBlockId;
        mAppKey = appKey;
        if (!isParamsLegal(activity, appKey)) {
            return;
        }
        // Readiness is signalled as soon as the parameters pass; no ad exists yet.
        mStatusCode = 2;
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsReady(mOurBlockId);
        }
    }

    /**
     * 参数合法性校验
     * @param activity 开屏所依赖的Activity载体
     * @param appKey 第三方广告平台的AppID
     * @return true，参数合法；false，参数不合法
     */
    private boolean isParamsLegal(Activity activity, String appKey) {
        // Checks stop at the first failure, e.g. a null activity with an empty key reports only
        // ACTIVITY_ERROR.
        if (activity == null) {
            callbackFailed(mOurBlockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is null");
            return false;
        }
        if (TextUtils.isEmpty(appKey)) {
            callbackFailed(mOurBlockId, ValretixAdsError.APPKEY_ERROR, "AppKey is empty");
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
    private void callbackFailed(String ourBlockId, ValretixAdsError valretixAdsError, String errorMsg) {
        // Status becomes 4 even when no listener is registered, so getStatusCode reflects the
        // failure either way.
        mStatusCode = 4;
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsFailure(ourBlockId, valretixAdsError, errorMsg);
        }
    }

    /**
     * 上报与开屏相关的event数据
     * @param eventName 事件名
     */
    private void reportEvent(String eventName) {
        // Each report carries a fixed DSP id and version plus mOurBlockId, which is still the
        // empty string if preload has not run.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventName)
                .setDspId("Adview")
                .setDspVersion("3.8.4")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    @Override
    public void show(final ViewGroup viewGroup, String appKey, String ourBlockId) {
        LogUtil.i(TAG, "AdviewSplash Show: "+ourBlockId);
        // A null container fails with the block id saved by preload, not the ourBlockId argument.
        if (null == viewGroup) {
            callbackFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "viewGroup is empty");
            return;
        }
        // Reported on the calling thread, before the posted run creates the manager.
        reportEvent("03");
        // Needed after onDestroy, which leaves the handler null.
        if (mHanler == null) {
            mHanler = new Handler(Looper.getMainLooper());
        }
        mHanler.post(new Runnable() {
            @Override
            public void run() {
                // Flags are reset for each new manager so state from an earlier show cannot
                // trigger the completion path in onResume.
                isAdClosed.set(false);
                isAdDisplayed = false;
                // Uses mAppKey from preload; the appKey argument of show is not passed on.
                mAdViewSpreadManager = new AdViewSpreadManager(viewGroup.getContext(), mAppKey, viewGroup);
                mAdViewSpreadManager.setSpreadNotifyType(1);
                mAdViewSpreadManager.setOnAdViewListener(new SplashListener());
            }
        });
    }

    @Override
    public int getStatusCode(String thirdPartyBlockId) {
        // The block id is ignored; one instance tracks a single status.
        return mStatusCode;
    }

    @Override
    public void onPause() {
        leftSplashActivity = true;
    }

    @Override
    public void onResume() {
        // The flag is cleared first, so each pause leads to at most one completion callback.
        if (leftSplashActivity) {
            leftSplashActivity = false;
            // 回到开屏时广告已展示且未关闭，回调广告结束
            if (isAdDisplayed && !isAdClosed.get()) {
                reportEvent("07");
                if (mSplashAdListener != null) {
                    mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing pending runs before dropping the handler stops a show that was posted but not
        // yet run from building a manager after destroy.
        if (null != mHanler) {
            mHanler.removeCallbacksAndMessages(null);
            mHanler = null;
        }
        if (null != mAdViewSpreadManager) {
            mAdViewSpreadManager.destroy();
            mAdViewSpreadManager = null;
        }
    }

    /**
     * Translates callbacks from the manager created in show into SplashAdListener calls tagged
     * with mOurBlockId, sending report events along the way.
     */
    private class SplashListener implements AdViewSpreadListener {

        @Override
        public void onAdReceived() {
            LogUtil.v(TAG, "onAdReceived");
            // Sets the same status as a passing preload; the listener is not notified.
            mStatusCode = 2;
        }

        @Override
        public void onAdFailedReceived(String msg) {
            LogUtil.w(TAG, "onAdFailedReceived "+msg);
            if (null != mSplashAdListener) {
                // The status is set inside the listener check here, so with no listener it stays
                // unchanged.
                mStatusCode = 4;
                mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
            }
        }

        @Override
        public void onAdDisplayed() {
            LogUtil.i(TAG, "onAdDisplayed");
            reportEvent("14");
            // Two events are reported in this order before the status moves to 3.
            reportEvent("05");
            mStatusCode = 3;
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsPresent(mOurBlockId);
            }
        }

        @Override
        public void onAdClicked() {
            LogUtil.i(TAG, "onAdClicked");
            reportEvent("06");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsClick(mOurBlockId);
            }
        }

        @Override
        public void onAdSpreadPrepareClosed() {
            LogUtil.i(TAG, "onAdSpreadPrepareClosed");
            // Sends the same event as the completion path in onResume and dismisses with
            // COMPLETED.
            reportEvent("07");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
            }
        }

        @Override
        public void onAdClosed() {
            // Only logged; dismissal is forwarded from onAdSpreadPrepareClosed and
            // onAdClosedByUser.
            LogUtil.i(TAG, "onAdClosed");
        }

        @Override
        public void onAdClosedByUser() {
            LogUtil.i(TAG, "onAdCloseByUser");
            // A user close gets its own event and is dismissed as SKIPPED rather than COMPLETED.
            reportEvent("16");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.SKIPPED);
            }
        }

        @Override
        public void onAdNotifyCustomCallback(int callBackType, int value) {
            //do nothing
        }
    }
}
