/*
 * Deprecated process-wide loader for an ADX splash ad. loadAd stores the block id, wraps the
 * caller's listener in SimpleSplashAdListener, builds a SplashAdxStrategy for the given container
 * and starts a config request. The shared config callback checks the returned AdData, posts a
 * report and hands the data to the strategy, which downloads and shows the ad. Every splash event
 * passes through the wrapper, which logs it before forwarding it.
 */
package com.valretix.adx;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.SplashConfigManager;
import com.valretix.core.strategy.SplashAdxStrategy;
import com.valretix.listener.AdConfigRequestListener;
import com.valretix.listener.SplashAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * ADX splash ad.
 */

@Deprecated
class AdxAdSplashSDK {

    private static final String logTag = "MGADX_AdxAdSplashSDK";

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile AdxAdSplashSDK instance;

    private SplashConfigManager configManager;

    /**
     * Built once and reused by every syncConfig; it reads blockId and simpleListener when the
     * callback runs, so a later loadAd changes the block that a pending callback reports failures
     * for.
     */
    private AdConfigRequestListener configListener;

    private SplashAdxStrategy splashStrategy;

    private SimpleSplashAdListener simpleListener;

    private String appKey;

    private String blockId;

    /**
     * The app key counts only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static AdxAdSplashSDK getInstance(String appKey) {
        if (instance == null) {
            synchronized (AdxAdSplashSDK.class) {
                if (instance == null) {
                    instance = new AdxAdSplashSDK(appKey);
                }
            }
        }
        return instance;
    }

    private AdxAdSplashSDK(String appKey) {
        this.appKey = appKey;
    }

    private void syncConfig() {
        if (configListener == null) {
            configListener = new AdConfigRequestListener() {
                @Override
                public void onFinished(String blockId) {
                    // Failures carry the blockId field, while the success report uses the
                    // callback's blockId parameter, which shadows the field here.
                    AdData adData = getConfigProcessor().getAdData();
                    if (null == adData || null == adData.getAdInfos() || adData.getAdInfos().isEmpty() || null == adData.getAdInfos().get(0)) {
                        if (null != simpleListener) {
                            simpleListener.onAdsFailure(AdxAdSplashSDK.this.blockId, ValretixAdsError.INTERNAL_ERROR, "Adx splash ad config error!");
                        }
                        return;
                    }
                    // Posts event type 02 with the bid id from the returned AdData.
                    reportEvent(blockId, adData.getBidId(), "02");
                    // step 2: download image resource.
                    downloadAndShow(adData);
                }
            };
        }

        AdConfigManager.getInstance().syncConfig(ValretixAdsConfig.TYPE_ADX, AdData.AD_TYPE_SPLASH,
                appKey, blockId, null, configListener);
    }

    private void reportEvent(String blockId, String bidId, String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setSspType(ValretixAdsConfig.TYPE_ADX)
                .setAdType(AdData.AD_TYPE_SPLASH)
                .setBlockId(blockId)
                .setBidId(bidId)
                .setEventType(eventType);
        ReportHelper.getInstance().postReport(AdxReportHelper.addExtraInfo(AdData.AD_TYPE_SPLASH, builder));
    }

    /**
     * Hands the AdData to the strategy in a map under the key "AdData"; splashStrategy is set by
     * loadAd, which always runs before syncConfig.
     */
    private void downloadAndShow(@NonNull AdData adData) {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("AdData", adData);
        // Adx splash strategy.
        splashStrategy.downloadAndShowAd(extras);
    }

    private SplashConfigManager getConfigProcessor() {
        if (null == configManager) {
            // Requested with a null block id and cached on first use, so every later load reuses
            // it whatever blockId is.
            configManager = (SplashConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_SPLASH, null);
        }
        return configManager;
    }

    /**
     * splashStrategy and simpleListener must be set before syncConfig starts, because the config
     * callback uses both.
     */
    public void loadAd(Activity activity, ViewGroup container, String blockId, SplashAdListener listener) {
        this.blockId = blockId;
        this.simpleListener = new SimpleSplashAdListener(listener);

        this.splashStrategy = new SplashAdxStrategy(activity, container, blockId, simpleListener);

        syncConfig();
    }


    /**
     * Logs each splash event under logTag and forwards it to the wrapped listener, dropping the
     * event when that listener is null.
     */
    static class SimpleSplashAdListener implements SplashAdListener {

        SplashAdListener delegate;

        SimpleSplashAdListener(SplashAdListener listener) {
            delegate = listener;
        }

        @Override
        public void onAdSkip(long timeRemaining) {
            Log.d(logTag, "onAdSkip: " + timeRemaining);
            if (null != delegate) {
                delegate.onAdSkip(timeRemaining);
            }
        }

        @Override
        public void onAdsReady(String s) {
            // Logged, then forwarded to the delegate.
            Log.d(logTag, "onAdLoaded: " + s);
            if (null != delegate) {
                delegate.onAdsReady(s);
            }
        }

        @Override
        public void onAdsPresent(String s) {
            Log.d(logTag, "onAdDisplayed: " + s);
            if (null != delegate) {
                delegate.onAdsPresent(s);
            }
        }


        @Override
        public void onAdsClick(String s) {
            Log.d(logTag, "onAdClicked: " + s);
            if (null != delegate) {
                delegate.onAdsClick(s);
            }
        }

        @Override
        public void onAdsDismissed(String s, ValretixAds.FinishState finishState) {
            Log.d(logTag, "onAdsDismissed: " + s);
            if (null != delegate) {
                delegate.onAdsDismissed(s, finishState);
            }
        }

        @Override
        public void onAdsFailure(String s, ValretixAdsError valretixAdsError, String s1) {
            Log.d(logTag, "onAdsFailure: " + s);
            if (null != delegate) {
                delegate.onAdsFailure(s, valretixAdsError, s1);
            }
        }
    }
}
