/*
 * Presents one ad campaign object through the feed-ad interface. Each getter reads one field from
 * the campaign and falls back to an empty string, or to 0 for the rating, when the campaign is
 * null. View registration and release are passed to the adapter that created this object, with the
 * campaign as the token that identifies the ad there.
 */
package com.valretix.platform.feed;

import android.view.View;
import android.view.ViewGroup;

import com.mintegral.msdk.out.Campaign;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.ValretixFeedAd;

import java.util.List;

/**
 * Valretix feed Ad definition
 */
class MintegralFeedAd implements ValretixFeedAd {

    /**
     * May be null. Every getter checks for null, so a missing campaign yields empty values instead
     * of an exception.
     */
    private Campaign campaign;
    private BaseFeedAdAdapter adapter;

    public MintegralFeedAd(BaseFeedAdAdapter adapter, Campaign campaign) {
        this.adapter = adapter;
        this.campaign = campaign;
    }

    /**
     * A fixed type tag: 0 here, where the other feed-ad wrapper returns 1.
     */
    public int getAdType() {
        return 0;
    }

    @Override
    public String getTitle() {
        return null != campaign ? campaign.getAppName() : "";
    }

    @Override
    public String getDescription() {
        return null != campaign ? campaign.getAppDesc() : "";
    }

    @Override
    public String getIconUrl() {
        return null != campaign ? campaign.getIconUrl() : "";
    }

    @Override
    public String getImageUrl() {
        return null != campaign ? campaign.getImageUrl() : "";
    }

    @Override
    public String getActionText() {
        return null != campaign ? campaign.getAdCall() : "";
    }

    @Override
    public double getRating() {
        return null != campaign ? campaign.getRating() : 0;
    }

    @Override
    public void registerView(ViewGroup parent, ViewGroup container, List<View> skip, List<View> click, FeedAdInteractionListener listener) {
        // With no adapter, registration and release do nothing, because the campaign token has
        // nowhere to go.
        if (null != adapter) {
            adapter.registerViewForInteraction(parent, container, skip, click, campaign, listener);
        }
    }

    @Override
    public void release() {
        if (null != adapter) {
            adapter.release(campaign);
        }
    }
}
