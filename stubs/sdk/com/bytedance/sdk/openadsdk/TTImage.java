/*
 * Stand-in for Toutiao's TTImage (the real SDK cannot be had here): an image of a native ad, by
 * its url; not the real SDK.
 */
package com.bytedance.sdk.openadsdk;

public class TTImage {

    private final String mImageUrl;

    TTImage(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
