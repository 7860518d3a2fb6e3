/*
 * Adapts one SDK feed ad to the feed-ad interface. Title, description, icon and image are read
 * from the SDK ad, while the action text falls back to a fixed text chosen by interaction type.
 * registerView and release pass the SDK ad to the creating adapter, where it keys the cached
 * layout and wrapper tables.
 */
package com.valretix.platform.feed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.ValretixFeedAd;

import java.util.List;

/**
 * Valretix feed Ad definition
 */
class TTFeedAdWrapper implements ValretixFeedAd {

    private TTFeedAd feedAd;
    private BaseFeedAdAdapter adapter;

    public TTFeedAdWrapper(BaseFeedAdAdapter adapter, TTFeedAd feedAd) {
        this.adapter = adapter;
        this.feedAd = feedAd;
    }

    /**
     * A fixed type tag: 1 here, where the campaign wrapper returns 0.
     */
    public int getAdType() {
        return 1;
    }

    @Override
    public String getTitle() {
        return feedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return feedAd.getDescription();
    }

    @Override
    public String getIconUrl() {
        // Uses the icon's URL, or an empty string when the ad has no icon.
        return null != feedAd.getIcon() ? feedAd.getIcon().getImageUrl() : "";
    }

    @Override
    public String getImageUrl() {
        List<TTImage> images = feedAd.getImageList();
        // Only the first image counts; a null or empty list gives an empty string.
        return null != images && !images.isEmpty() ? images.get(0).getImageUrl() : "";
    }

    @Override
    public String getActionText() {
        return getDefaultActionText();
    }

    // Falls back to a text chosen by interaction type when the ad has no button text
    private String getDefaultActionText() {
        if (TextUtils.isEmpty(feedAd.getButtonText())) {
            // For example, empty button text with interaction type 4 gets the second text listed.
            // Types 2 and 3, and any unlisted type, share the first text.
            switch (feedAd.getInteractionType()) {
                case 2:
                case 3:
                    return "查看详情";
                case 4:
                    return "立即下载";
                case 5:
                    return "立即拨打";
                default:
                    return "查看详情";
            }
        } else {
            return feedAd.getButtonText();
        }
    }

    @Override
    public double getRating() {
        // A constant: every ad reports a rating of 10.0, whatever the SDK ad holds.
        return 10f;
    }

    @Override
    public void registerView(ViewGroup parent, ViewGroup container, List<View> skip, List<View> click, FeedAdInteractionListener listener) {
        if (null != adapter) {
            adapter.registerViewForInteraction(parent, container, skip, click, feedAd, listener);
        }
    }

    @Override
    public void release() {
        if (null != adapter) {
            adapter.release(feedAd);
        }
    }
}
