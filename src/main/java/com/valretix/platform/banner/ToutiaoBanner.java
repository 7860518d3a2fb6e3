/*
 * Wraps the Toutiao banner as a BaseBannerPlatform. load checks the key and block id and records
 * the load start, then on the UI thread gets a shared TTAdManager from ToutiaoManagerHolder,
 * requests permissions and asks for one banner; the listener stores the TTBannerAd and sets
 * LOAD_SUCCESSFUL or LOAD_FAILED. show, on the UI thread, attaches the interaction and dislike
 * listeners, sizes the banner view and makes it the container's only child. The isShow flag, reset
 * by each show, lets only the first onAdShow report display success, and choosing a dislike option
 * empties the container and sets DISMISS.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.platform.toutiao.ToutiaoManagerHolder;
import com.valretix.platform.core.PlatformStatusListener;

public class ToutiaoBanner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_" + ToutiaoBanner.class.getSimpleName();

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 100;
    /**
     * Reset by each show and set by the first onAdShow that follows it.
     */
    private boolean isShow = false;
    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    private TTBannerAd mTTBannerAd;

    public ToutiaoBanner(String appKey, String appSecret, String blockId) {
        super(appKey, appSecret, blockId);
    }

    @Override
    public void load(@NonNull final Activity activity) {
        if (TextUtils.isEmpty(getThirdAppKey()) || TextUtils.isEmpty(getThirdBlockId())) {
            String message = "NullParams : [appKey=" + getThirdAppKey()
                    + "thirdBlockId=" + getThirdBlockId() + "]";
            LogUtil.w(message);
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, message);
            return;
        }
        reportEvent("03");
        refreshLifeCycle(PlatformStatusListener.LOAD_START);
        // The manager holder and the app-name lookup get the application context, while
        // createAdNative and the permission request get the activity.
        final Context appContext = activity.getApplicationContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = PackageUtil.getAppName(appContext);
                String appKey = getThirdAppKey();
                // A null manager from the holder ends the load with LOAD_FAILED and a fixed
                // message, and no request is sent.
                mTTAdManager = ToutiaoManagerHolder.getInstance(appKey, appName, appContext);
                if (mTTAdManager != null) {
                    mTTAdNative = mTTAdManager.createAdNative(activity);
                    // 申请所需权限
                    mTTAdManager.requestPermissionIfNecessary(activity);

                    AdSlot.Builder builder = new AdSlot.Builder();
                    // Asks for a single ad whose accepted image size comes from the constants, 640
                    // by 100.
                    AdSlot adSlot = builder.setCodeId(getThirdBlockId())
                            .setSupportDeepLink(true)
                            .setAdCount(1)
                            .setImageAcceptedSize(DEFAULT_WIDTH, DEFAULT_HEIGHT)
                            .setUserID("user123")
                            .build();

                    mTTAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {

                        @Override
                        public void onError(int code, String message) {
                            // Code 40018 gets an extra error log under its own tag; every error,
                            // including that one, then sets LOAD_FAILED with the SDK's message.
                            if (code == 40018) {
                                Log.e("tag_valretix", "Toutiao: The package names do not match." + message);
                            }
                            LogUtil.w(TAG, "onError, errorCode " + code + ", msg " + message);
                            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, message);
                        }

                        @Override
                        public void onBannerAdLoad(final TTBannerAd ad) {
                            LogUtil.d(TAG, "onBannerAdLoad");
                            // The ad is stored before the status changes, because show requires
                            // both the status and a stored ad.
                            mTTBannerAd = ad;
                            reportEvent("04");
                            refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
                        }

                    });
                } else {
                    refreshLifeCycle(PlatformStatusListener.LOAD_FAILED, "Ad platform is not available.");
                }
            }
        });

    }


    /**
     * The interval in milliseconds is converted to seconds, then clamped to 5..120. For
     * example, 30000 becomes 30, 300000 becomes 120 and 0 becomes 5.
     */
    private int getRealInterval() {
        // Integer division truncates toward zero, so 5999 ms gives 5; a negative interval also
        // ends at 5.
        int seconds = (int) (getExtraParams().getInterval() / 1000);
        if (seconds < 5) {
            seconds = 5;
        } else if (seconds > 120) {
            seconds = 120;
        }
        return seconds;
    }

    @Override
    public void show(@NonNull final ViewGroup container, @NonNull final Activity activity) {
        // Requires both LOAD_SUCCESSFUL and a stored ad; a loaded ad whose view turns out to be
        // null fails again inside the runnable.
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL || mTTBannerAd == null) {
            String message = "AD is no ready, but call show";
            LogUtil.w(TAG, message);
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, message);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is fetched on the UI thread; if it is null, show fails without touching
                // the container or attaching listeners.
                final View bannerView = mTTBannerAd.getBannerView();
                if (bannerView == null) {
                    String message = "AD is ready, but view is null";
                    LogUtil.w(TAG, message);
                    refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, message);
                    return;
                }

                reportEvent("14");
                // Reset for each show, so the guard in onAdShow reports display once for this
                // show.
                isShow = false;
                //设置轮播的时间间隔
                mTTBannerAd.setSlideIntervalTime(getRealInterval());
                mTTBannerAd.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {

                    @Override
                    public void onAdClicked(View view, int type) {
                        LogUtil.d(TAG, "onAdClicked, type is " + type);
                        reportEvent("06");
                        reportClick();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        LogUtil.d(TAG, "onAdShow, type is " + type);
                        // Any onAdShow after the first only logs.
                        if (!isShow) {
                            reportEvent("05");
                            isShow = true;
                            refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
                        }
                    }
                });

                //设置展示后是否展示不喜欢按钮，
                mTTBannerAd.setShowDislikeIcon(new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value) {
                        LogUtil.d(TAG, "close : " + value);
                        reportEvent("07");
                        // Clears the whole container, not just the banner view, before setting
                        // DISMISS.
                        container.removeAllViews();
                        refreshLifeCycle(PlatformStatusListener.DISMISS);
                    }

                    @Override
                    public void onCancel() {
                        LogUtil.d(TAG, "onCancel");
                    }
                });

                //获取banner广告view，并且添加到容器中
                bannerView.setLayoutParams(new ViewGroup.LayoutParams(dp2px(activity, 320), dp2px(activity, 50)));

                // Cleared before adding, so the banner is the container's only child.
                container.removeAllViews();
                container.setVisibility(View.VISIBLE);
                container.addView(bannerView);
            }
        });
    }

    /**
     * dp转px
     */
    private int dp2px(Context context, float dpVal) {
        // Adding 0.5 before truncation rounds to the nearest pixel; at density 1.5, 320 dp gives
        // 480.5, which becomes 480, and 50 dp gives 75.5, which becomes 75.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * density + 0.5f);
    }

    @Override
    public String getDspName() {
        return "Toutiao";
    }

    @Override
    public String getDspVersion() {
        return "1.9.8.6";
    }

}
