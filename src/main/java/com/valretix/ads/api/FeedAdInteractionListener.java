package com.valretix.ads.api;

/**
 * Show and click of a feed ad registered with ValretixFeedAd.registerView.
 */
public interface FeedAdInteractionListener {

    void onAdShow(ValretixFeedAd ad);

    void onAdClicked(ValretixFeedAd ad);
}
