package com.valretix.listener;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;

/**
 * Events of a splash platform, told to the splash strategy.
 */
public interface SplashAdListener {

    void onAdsReady(String blockId);

    void onAdsPresent(String blockId);

    /**
     * The user skipped the ad.
     *
     * @param time the time the ad was on screen, or the time left, as the platform measures it
     */
    void onAdSkip(long time);

    void onAdsClick(String blockId);

    void onAdsDismissed(String blockId, ValretixAds.FinishState state);

    void onAdsFailure(String blockId, ValretixAdsError error, String message);
}
