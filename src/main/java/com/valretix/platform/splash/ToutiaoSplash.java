/*
 * Connects the com.bytedance.sdk.openadsdk splash ad SDK to the framework's SplashAdListener
 * callbacks. preload checks its inputs, then on the UI thread gets an ad manager, creates a native
 * loader and requests one splash ad; the load callbacks store that ad and report ready or failed.
 * show attaches the ad view only once an ad has loaded, and turns the SDK's show, click, skip and
 * time-over events into listener calls. mStatusCode is the state all of these share, and a
 * main-looper handler posts a fallback dismissal that skip, time-over and onDestroy cancel.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.toutiao.ToutiaoManagerHolder;

import java.lang.ref.WeakReference;

public class ToutiaoSplash extends BaseSplashPlatform {
    private static final String TAG = "ValretixAds_" + ToutiaoSplash.class.getSimpleName();
    /**
     * Load timeout in milliseconds, passed as the last argument of loadSplashAd.
     */
    private static final int AD_TIME_OUT = 3000;
    /**
     * Held weakly so this object does not keep the activity alive.
     */
    private WeakReference<Activity> mActivity;
    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    private TTSplashAd mTTSplashAd;
    private SplashAdListener mSplashAdListener;
    private String mOurBlockId;
    /**
     * Set to 1 once preload's checks pass, 2 when an ad has loaded, 3 after dismissal and 4 on any
     * failure; show acts only on 2.
     */
    private int mStatusCode = 0;
    /**
     * Bound to the main looper, so the fallback dismissal runs on the UI thread whatever thread
     * posts it.
     */
    private Handler mShowingHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between onAdShow and the fallback dismissal.
     */
    private int AD_SHOW_TIME_OUT = 5000;

    public ToutiaoSplash(String appKey, String appSecret, String platformBlockId, int platformPriceLevel) {
        super(appKey, appSecret, platformBlockId, platformPriceLevel);
    }

    @Override
    public void preload(Activity activity, String appKey, String appConfig, final String blockId, String ourBlockId, SplashAdListener splashAdListener) {
        LogUtil.i(TAG, "ToutiaoSplash preload: [appKey=" + appKey + ",blockId=" + blockId + "]");
        // Stored before the checks so that rejected input still reaches the listener. The checks
        // run in order and only the first failure is reported: for example, an empty appKey with a
        // null activity yields just "appKey is empty".
        mSplashAdListener = splashAdListener;
        if (TextUtils.isEmpty(appKey)) {
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INTERNAL_ERROR, "appKey is empty");
            return;
        }
        if (TextUtils.isEmpty(blockId)) {
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INTERNAL_ERROR, "blockId is empty");
            return;
        }
        if (activity == null) {
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INTERNAL_ERROR, "activity is null");
            return;
        }

        if (TextUtils.isEmpty(ourBlockId)) {
            LogUtil.e(TAG, "The param ourBlockId is empty.");
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "The param ourBlockId is error.");
            return;
        }

        // Assigned only after every check passes, so a rejected call leaves the previous activity
        // and block id in place.
        mActivity = new WeakReference<Activity>(activity);
        mOurBlockId = ourBlockId;
        mStatusCode = 1;
        reportEvent("03");

        // The SDK calls run on the UI thread, and loadAd is called inside the runnable after
        // mTTAdNative is assigned, so the load never sees a null loader.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = PackageUtil.getAppName(activity.getApplicationContext());
                mTTAdManager = ToutiaoManagerHolder.getInstance(appKey, appName, activity.getApplicationContext());
                if (null != mTTAdManager) {
                    mTTAdManager.requestPermissionIfNecessary(activity);
                    mTTAdNative = mTTAdManager.createAdNative(activity);
                    loadAd(blockId, ourBlockId);
                } else {
                    LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
                    // Same outcome as callbackFailed, but with THIRD_PARTY_ERROR.
                    mStatusCode = 4;
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR, "Ad platform is not available.");
                    }
                }
            }
        });
    }

    /**
     * Reads mOurBlockId when called; preload sets that field before its first report.
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId("Toutiao")
                .setDspVersion("1.9.8.6")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    private void callbackFailed(SplashAdListener splashAdListener, String ourBlockId, ValretixAdsError error, String message) {
        // The status becomes 4 even when no listener is registered.
        mStatusCode = 4;
        if (null != mSplashAdListener) {
            splashAdListener.onAdsFailure(ourBlockId, error, message);
        }
    }

    private void loadAd(String codeId, String ourBlockId) {
        try {
            // Requests a 1080x1920 image and deep-link support for the given code id.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();

            mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                @Override
                @MainThread
                public void onError(int errorCode, String errorMessage) {
                    // Code 40018 gets an extra log line about package names. Every error code then
                    // ends the same way.
                    if (errorCode == 40018) {
                        Log.e("tag_valretix", "Toutiao: The package names do not match." + errorMessage);
                    }
                    mStatusCode = 4;
                    LogUtil.d(TAG, "error : " + errorCode + " " + errorMessage);
                    callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errorMessage);
                }

                @Override
                @MainThread
                public void onTimeout() {
                    mStatusCode = 4;
                    LogUtil.w(TAG, "error : timeout");
                    callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "time out");
                }

                @Override
                @MainThread
                public void onSplashAdLoad(TTSplashAd ad) {
                    // A null ad counts as a failure, so status 2 is never set while mTTSplashAd is
                    // null.
                    if (null == ad) {
                        mStatusCode = 4;
                        LogUtil.w(TAG, "error : onSplashAdLoad() : ttSplashAd is null");
                        callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "ttSplashAd is null");
                        return;
                    }
                    reportEvent("04");
                    LogUtil.d(TAG, "onSplashAdLoad()");
                    // The status is set before onAdsReady, so a listener that calls show from
                    // inside that callback passes the check.
                    mStatusCode = 2;
                    mTTSplashAd = ad;
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsReady(mOurBlockId);
                    }
                }
            }, AD_TIME_OUT);
        } catch (Throwable e) {
            // Any Throwable from building the slot or starting the load becomes a failure callback
            // instead of escaping preload's UI runnable.
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.THIRD_PARTY_ERROR, "Toutiao unknown error!");
        }
    }

    @Override
    public void show(ViewGroup viewGroup, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "ToutiaoSplashReflect show: " + ourBlockId);
        // Any status other than 2 (not loaded, still loading, failed or already dismissed) leads
        // straight to an ERROR dismissal. A second show after a dismissal therefore sees 3 and
        // gets ERROR.
        if (2 == mStatusCode) {
            reportEvent("14");
            try {
                // The view is attached before the interaction listener is set.
                viewGroup.addView(mTTSplashAd.getSplashView());
                //设置开屏广告交互监听器
                mTTSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        LogUtil.d(TAG, "onAdClicked");
                        reportEvent("06");
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsClick(mOurBlockId);
                        }
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                        LogUtil.d(TAG, "onAdShow");
                        // Fallback dismissal in case onAdTimeOver is never delivered
                        mShowingHandler.postDelayed(new Runnable() {
                            @Override
                            @MainThread
                            public void run() {
                                LogUtil.w(TAG, "onAdTimeOver by handler");
                                mStatusCode = 3;
                                if (null != mSplashAdListener) {
                                    mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
                                }
                            }
                        }, AD_SHOW_TIME_OUT);
                        reportEvent("05");
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsPresent(mOurBlockId);
                        }
                    }

                    @Override
                    public void onAdSkip() {
                        LogUtil.d(TAG, "onAdSkip");
                        // Returns if the ad is already dismissed, for example when the fallback
                        // fired first, so this path does not dismiss a second time.
                        if (3 == mStatusCode) {
                            return;
                        }
                        // Cancels the pending fallback before dismissing, so it cannot fire after
                        // this.
                        mShowingHandler.removeCallbacksAndMessages(null);
                        reportEvent("16");
                        mStatusCode = 3;
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.SKIPPED);
                        }
                    }

                    @Override
                    public void onAdTimeOver() {
                        LogUtil.d(TAG, "onAdTimeOver");
                        // Same guard as in onAdSkip, here keeping the fallback's COMPLETED from
                        // being followed by another.
                        if (3 == mStatusCode) {
                            return;
                        }
                        reportEvent("07");
                        mShowingHandler.removeCallbacksAndMessages(null);
                        mStatusCode = 3;
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
                        }
                    }

                });
            } catch (Throwable e) {
                // A failure while attaching the view or setting the listener leaves the status at
                // 2, but the caller still receives an ERROR dismissal.
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.ERROR);
                }
            }
        } else {
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.ERROR);
            }
        }

    }

    @Override
    public int getStatusCode(String blockId) {
        // blockId is ignored; each instance tracks one status.
        return mStatusCode;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // Drops any pending fallback so no dismissal fires after destruction. The listener and the
        // weak activity reference are kept.
        mShowingHandler.removeCallbacksAndMessages(null);
        if (mTTAdNative != null) {
            mTTAdNative = null;
        }
        if (mTTSplashAd != null) {
            // After this, a show at status 2 hits a null ad inside its try block and reports an
            // ERROR dismissal.
            mTTSplashAd = null;
        }
    }
}
