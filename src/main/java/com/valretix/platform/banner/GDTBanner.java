/*
 * Wraps the GDT banner as a BaseBannerPlatform. load checks the key and block id and records the
 * load start, then creates a BannerView on the UI thread, sets its refresh interval from the extra
 * params and a close button, and starts loading. ADListener moves the shared status when an ad is
 * received, when none comes, on exposure and on close. show works only from LOAD_SUCCESSFUL and
 * makes the view the container's only child; display success comes later from onADExposure, not
 * from show.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.PlatformStatusListener;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.util.concurrent.TimeUnit;

public class GDTBanner extends BaseBannerPlatform {

    private static final String TAG = "ValretixAds_" + GDTBanner.class.getSimpleName();

    private BannerView mBannerView;

    public GDTBanner(String appKey, String appSecret, String blockId) {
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
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each load builds a fresh BannerView with its own listener and replaces the
                // previous one.
                mBannerView = new BannerView(activity, ADSize.BANNER, getThirdAppKey(), getThirdBlockId());

                // 设置刷新间隔(秒)
                mBannerView.setRefresh(getRealInterval());

                //  关闭按钮
                mBannerView.setShowClose(true);
                // 设置广告监听
                mBannerView.setADListener(new ADListener());

                mBannerView.loadAD();
            }
        });
    }

    private int getRealInterval() {
        // toSeconds truncates: 4999 ms gives 4 and is raised to 5, while 200000 ms gives 200 and
        // is lowered to 120.
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(getExtraParams().getInterval()));
        if (seconds < 5) {
            seconds = 5;
        } else if (seconds > 120) {
            seconds = 120;
        }
        return seconds;
    }

    @Override
    public void show(@NonNull final ViewGroup container, @NonNull final Activity activity) {
        if (getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL) {
            LogUtil.w(TAG, "AD is no ready, but call show()");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_FAILED, "AD is no ready, but call show()");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportEvent("14");
                // The container is made visible and cleared before adding, so the banner ends up
                // as its only child.
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                container.addView(mBannerView);
            }
        });
    }

    @Override
    public String getDspName() {
        return "GDT";
    }

    @Override
    public String getDspVersion() {
        return "4.22.584";
    }


    private class ADListener implements BannerADListener {

        @Override
        public void onNoAD(AdError adError) {
            LogUtil.w(TAG, "onNoAd : errorCode=" + adError.getErrorCode()
                    + ",msg=" + adError.getErrorMsg());
            // No message is passed, so the listener gets only the status; the SDK's error code and
            // text reach the log alone.
            refreshLifeCycle(PlatformStatusListener.LOAD_FAILED);
        }

        @Override
        public void onADReceiv() {
            LogUtil.d(TAG, "onADReceiv");
            reportEvent("04");
            refreshLifeCycle(PlatformStatusListener.LOAD_SUCCESSFUL);
        }

        @Override
        public void onADExposure() {
            LogUtil.d(TAG, "onADExposure");
            reportEvent("05");
            refreshLifeCycle(PlatformStatusListener.DISPLAY_SUCCESSFUL);
        }

        @Override
        public void onADClosed() {
            LogUtil.d(TAG, "onADClosed");
            reportEvent("07");
            // After DISMISS the status is no longer LOAD_SUCCESSFUL, so show fails until a new
            // load succeeds.
            refreshLifeCycle(PlatformStatusListener.DISMISS);
        }

        /**
         * Left empty: leaving the app and overlay changes produce no event and no status change.
         */
        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADClicked() {
            LogUtil.d(TAG, "onADClicked");
            reportEvent("06");
            reportClick();
        }

        @Override
        public void onADOpenOverlay() {

        }

        @Override
        public void onADCloseOverlay() {

        }
    }

}
