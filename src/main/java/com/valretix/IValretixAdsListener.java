package com.valretix;

/**
 * Events of a splash or video ad, told to the app. Each method gets the block id of the ad.
 */
public interface IValretixAdsListener {

    /**
     * An ad is loaded and can be shown.
     */
    void onAdsReady(String blockId);

    /**
     * The ad is on screen.
     */
    void onAdsPresent(String blockId);

    void onAdsClick(String blockId);

    /**
     * The ad is closed; state tells whether it was played to the end, skipped or ended by an error.
     */
    void onAdsDismissed(String blockId, ValretixAds.FinishState state);

    void onAdsFailure(String blockId, ValretixAdsError error, String message);
}
