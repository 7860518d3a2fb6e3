package com.valretix.ads.api;

import java.util.List;

/**
 * Result of ValretixFeedAdHandler.loadAd.
 */
public interface FeedAdLoadListener {

    /**
     * @param ads the loaded feed ads, never empty
     */
    void onAdLoaded(List<ValretixFeedAd> ads);

    /**
     * @param errorCode    error code
     * @param errorMessage error message
     */
    void onAdError(int errorCode, String errorMessage);
}
