package com.valretix.listener;

import com.valretix.ValretixAdsError;

/**
 * Events of an interstitial or native platform, told to the strategy that loaded it.
 */
public interface InterstitialAdEventListener {

    /**
     * The ad is loaded and its resources are cached.
     */
    void onCacheReady(String blockId);

    /**
     * @param extra the platform name (or creative id) of the ad shown
     */
    void onAdShow(String blockId, String extra);

    void onAdClick(String blockId);

    void onAdClose(String blockId);

    void onAdFailed(String blockId, ValretixAdsError error, String message);
}
