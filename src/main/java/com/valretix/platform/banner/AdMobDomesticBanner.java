/*
 * Wraps the AdMob banner as a BaseBannerPlatform. load checks the key and block id and records the
 * load start, then builds an AdView on the UI thread and requests an ad; MyAdListener moves the
 * shared status to loaded or failed. show works only from the loaded state: on the UI thread it
 * makes the AdView the container's only child and then records display success. Status changes go
 * through refreshLifeCycle to PlatformStatusListener, and reportEvent sends the numbered event
 * codes.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.PlatformStatusListener;

/**
 * AdMob的国内版Banner广告
 */
public class AdMobDomesticBanner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_" + AdMobDomesticBanner.class.getSimpleName();

    private AdView mAdView;

    private ViewGroup mContainer;

    public AdMobDomesticBanner(String appKey, String appSecret, String blockId) {
        super(appKey, appSecret, blockId);
    }

    @Override
    public void load(@NonNull final Activity mActivity) {
        // A missing key or block id ends here with LOAD_FAILED and a message naming both values;
        // no load-start event is reported.
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String message = "NullParams : [appKey=" + getThirdAppKey()
                    + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(message);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, message);
            return;
        }
        reportEvent("03");
        refreshLifeCycle(PlatformStatusListener.LOAD_START);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The static flag in ValretixAdsConfig makes MobileAds.initialize run only on the
                // first load in the process, across all instances; it is checked and set on the UI
                // thread.
                if (!ValretixAdsConfig.isAdmodInitAppKey) {
                    ValretixAdsConfig.isAdmodInitAppKey = true;
                    MobileAds.initialize(mActivity, getThirdAppKey());
                }
                AdRequest adRequest = new AdRequest.Builder().build();

                // Each load creates a fresh AdView with its own listener and replaces the previous
                // reference.
                mAdView = new AdView(mActivity);
                // 设定广告大小
                mAdView.setAdSize(AdSize.BANNER);
                // 设置广告ID
                mAdView.setAdUnitId(getThirdBlockId());
                // 设置广告监听
                mAdView.setAdListener(new MyAdListener());
                // 加载广告
                mAdView.loadAd(adRequest);
            }
        });
    }

    @Override
    public void show(@NonNull ViewGroup container, @NonNull Activity activity) {
        // show accepts only the exact LOAD_SUCCESSFUL status, so once this show has set
        // DISPLAY_SUCCESSFUL, another show fails until a load succeeds again.
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL || mAdView == null) {
            LogUtil.w(TAG, "AD is no ready, but call show");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED);
            return;
        }

        mContainer = container;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportEvent("14");

                // Clearing first leaves the AdView as the container's only child.
                mContainer.removeAllViews();
                mContainer.setVisibility(View.VISIBLE);
                mContainer.addView(mAdView);

                reportEvent("05");
                refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
            }
        });
    }

    @Override
    public String getDspName() {
        return "AdMob";
    }

    @Override
    public String getDspVersion() {
        return "11.0.0";
    }

    private class MyAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            LogUtil.i(TAG, "onAdLoaded");
            reportEvent("04");
            refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // Codes other than the four listed keep the empty text, and since it is non-null it
            // still goes through the message overload of refreshLifeCycle.
            String errorText = "";
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorText = "Internal error.";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorText = "Invalid request.";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorText = "Network error.";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorText = "No fill.";
                    break;
                default:
                    break;
            }
            LogUtil.w(TAG, "onAdFailedToLoad --> " + errorText);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, errorText);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            LogUtil.i(TAG, "onAdOpened");
            // 广告被打开即视为点击
            LogUtil.i(TAG, "onAdClicked");
            reportEvent("06");
            reportClick();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            LogUtil.i(TAG, "onAdClosed");
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            LogUtil.i(TAG, "onAdLeftApplication");
        }
    }

}
