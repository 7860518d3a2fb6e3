/*
 * Stand-in for Toutiao's TTFeedAd (the real SDK cannot be had here): one feed ad, a TTNativeAd
 * (its texts and image urls are formed from the ids given, see TTNativeAd); not the real SDK.
 * It is an image ad that opens a landing page (interaction type 3) with no video view and no
 * button text of its own. registerViewForInteraction reports onAdShow(ad) on the main Looper once
 * the container is attached to a window, onAdClicked for a click on a click view and
 * onAdCreativeClick for a click on a creative view.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TTFeedAd extends TTNativeAd {

    TTFeedAd(String appId, String codeId, int index) {
        super(appId, codeId, index);
    }

    public String getButtonText() {
        return "";
    }

    public int getInteractionType() {
        return 3;
    }

    public View getAdView() {
        return null;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           final AdInteractionListener listener) {
        if (clickViews != null) {
            for (View view : clickViews) {
                view.setOnClickListener(v -> listener.onAdClicked(v, this));
            }
        }
        if (creativeViews != null) {
            for (View view : creativeViews) {
                view.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
            }
        }
        whenAttached(container, () -> listener.onAdShow(this));
    }
}
