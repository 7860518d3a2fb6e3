/*
 * Stand-in for Uniplay's NativeAdInfo (the real SDK cannot be had here): the data of one native ad as AdNative
 * hands it over. There is no ad server here: AdNative forms the texts and image URLs from the app id it was given
 * and the ad's index.
 */
package com.uniplay.adsdk;

public class NativeAdInfo {
    private final int mIndex;
    private final String mTitle;
    private final String mDesc;
    private final String mIconUrl;
    private final String mImageUrl;

    NativeAdInfo(int index, String title, String desc, String iconUrl, String imageUrl) {
        mIndex = index;
        mTitle = title;
        mDesc = desc;
        mIconUrl = iconUrl;
        mImageUrl = imageUrl;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getIcon_url() {
        return mIconUrl;
    }

    public String getImage_url() {
        return mImageUrl;
    }
}
