/*
 * Adapts an Aliyun NGA interstitial SDK to the InterstitialAdEventListener contract. preload
 * validates its arguments, sets mStatus to 1 and asks AliyunInitManager to initialise the SDK.
 * Only when that succeeds does loadAd post the actual request to the UI thread, with a new
 * MyAdListener. The listener's callbacks update mStatus, keep or drop the SDK controller, send
 * report events and forward to the caller's listener. show needs a preload that has reached status
 * 2, because it displays through the controller handed over in onReadyAd; onDestroy releases that
 * controller.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAInsertController;
import cn.sirius.nga.properties.NGAInsertListener;
import cn.sirius.nga.properties.NGAInsertProperties;
import cn.sirius.nga.properties.NGAdController;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.aliyun.AliyunInitManager;
import com.valretix.platform.core.IUIDestroy;

public class CommonAliyunInterstitial extends BasePlatform implements IUIDestroy {
    private static final String TAG = "ValretixAds_" + CommonAliyunInterstitial.class.getSimpleName();
    /**
     * Set only in onReadyAd and cleared on close or destroy, so it is non-null exactly while an ad
     * is loaded and not yet closed.
     */
    private NGAInsertController mController;
    /* 0 = idle, 1 = preloading, 2 = ad ready, 3 = ad closed, 4 = failed */
    private int mStatus = 0;
    private InterstitialAdEventListener mListener;
    /**
     * Overwritten by each preload and by show, so every later callback and report carries the
     * block id from the most recent of those calls.
     */
    private String mOurBlockId;
    private MyAdListener myAdListener;

    public CommonAliyunInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    /**
     * loadAd makes a new instance for every request, so per-display state such as shouldReportShow
     * starts fresh with each load.
     */
    private class MyAdListener implements NGAInsertListener {

        /**
         * Keeps event "05" and onAdShow to one per display even if the SDK calls onShowAd more
         * than once; onCloseAd sets it back to true for the next display.
         */
        private boolean shouldReportShow = true;

        @Override
        public <T extends NGAdController> void onReadyAd(T controller) {
            LogUtil.i(TAG, "onReadyAd " + mOurBlockId);
            // Status 2 and the stored controller are both set here; show checks the status and
            // then calls through the controller.
            mStatus = 2;
            mController = (NGAInsertController) controller;
            reportEvent("04");

            if (mListener != null) {
                mListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onErrorAd(int code, String msg) {
            LogUtil.w(TAG, "onErrorAd:code=" + code + ", msg=" + msg);
            // Goes through callbackFailed, so a load error also moves mStatus to 4.
            callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "code=" + code + ", msg=" + msg);
        }

        @Override
        public void onRequestAd() {
            LogUtil.v(TAG, "onRequestAd()");
        }

        @Override
        public void onShowAd() {
            LogUtil.i(TAG, "onShowAd");
            if (shouldReportShow) {
                reportEvent("05");
                shouldReportShow = false;

                if (mListener != null) {
                    mListener.onAdShow(mOurBlockId, "Aliyun-common");
                }
            }
        }

        @Override
        public void onClickAd() {
            LogUtil.i(TAG, "onClickAd");
            reportEvent("06");
            if (mListener != null) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onCloseAd() {
            LogUtil.i(TAG, "onCloseAd");
            mStatus = 3;
            shouldReportShow = true;
            // Dropping the controller means a closed ad is never shown again; with status 3, show
            // fails until a new preload completes.
            mController = null;
            reportEvent("07");

            if (mListener != null) {
                mListener.onAdClose(mOurBlockId);
            }
        }
    }

    /**
     * Shared failure path: the status becomes 4 before the listener hears of it, so getStatusCode
     * already reports failure inside onAdFailed.
     */
    private void callbackFailed(String ourBlockId, ValretixAdsError err, String msg) {
        LogUtil.w(TAG, "error:" + msg);
        mStatus = 4;
        if (mListener != null) {
            mListener.onAdFailed(ourBlockId, err, msg);
        }
    }

    @Override
    public void preload(Activity activity, String appId, String codeId, String orientation, String ourBlockId,
            InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Aliyun-common : [appKey=" + appId + ",blockId=" + codeId + ",ourBlockId=" + ourBlockId
                + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;

        // If any check returns true, preload returns before mStatus or the SDK are touched.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appId) || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, codeId)
                || isActivityNull(mListener, mOurBlockId, activity)) {
            return;
        }
        // Set before the asynchronous init so that getStatusCode reports loading while
        // initialisation is still running.
        mStatus = 1;
        AliyunInitManager.getInstance().execute(appId, activity, new AliyunInitManager.InitCallback() {
            @Override
            public void onSuccessful() {
                LogUtil.i(TAG, "init success " + codeId);
                loadAd(activity, appId, codeId);
            }

            @Override
            public void onFailed(String msg) {
                LogUtil.w(TAG, "inti failed: " + msg);
                mStatus = 4;
                callbackFailed(ourBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
            }
        });
    }

    private void loadAd(Activity activity, String appId, String codeId) {
        LogUtil.i(TAG, "load ad : " + codeId);
        // Event "03" is sent from the init callback's thread, before the request is posted to the
        // UI thread.
        reportEvent("03");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myAdListener = new MyAdListener();

                NGAInsertProperties properties = new NGAInsertProperties(activity, appId, codeId, null);
                properties.setListener(myAdListener);
                NGASDKFactory.getNGASDK().loadAd(properties);
            }
        });
    }

    @Override
    public void show(Activity activity, String codeId, String ourBlockId) {
        LogUtil.i(TAG, "Sdk show");
        mOurBlockId = ourBlockId;
        // Only status 2 shows; a call in status 1 turns the status into 4 through callbackFailed.
        if (mStatus == 2) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportEvent("14");
                    mController.showAd();
                }
            });
        } else {
            callbackFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show()");
        }
    }

    @Override
    public int getStatusCode(String codeId) {
        return mStatus;
    }

    /**
     * Every report carries the fixed DSP id and version with whatever mOurBlockId holds at the
     * time of the call.
     */
    public void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType)
                .setDspId("Aliyun-common")
                .setDspVersion("2.4.31").setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * Cancels and closes any loaded ad and drops the controller; mStatus keeps its value.
     */
    @Override
    public void onDestroy() {
        if (mController != null) {
            mController.cancelAd();
            mController.closeAd();
            mController = null;
        }
    }
}
