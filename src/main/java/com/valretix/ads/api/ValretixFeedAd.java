package com.valretix.ads.api;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One loaded feed ad: its texts and image URLs for the app's own layout, and the view
 * registration that shows it and reports its show and clicks.
 */
public interface ValretixFeedAd {

    String getTitle();

    String getDescription();

    String getIconUrl();

    String getImageUrl();

    /**
     * Text of the call-to-action button, e.g. "立即下载".
     */
    String getActionText();

    double getRating();

    /**
     * Shows the ad in the container and makes the given views clickable.
     *
     * @param parent        the list item view that holds the ad
     * @param container     the container the ad view is put into
     * @param clickViews    views whose click is the ad's click
     * @param creativeViews creative views whose click is the ad's click
     * @param listener      show and click callbacks
     */
    void registerView(ViewGroup parent, ViewGroup container, List<View> clickViews, List<View> creativeViews,
                      FeedAdInteractionListener listener);

    /**
     * Releases what the adapter holds for this ad (its view and its entry in the adapter).
     */
    void release();
}
