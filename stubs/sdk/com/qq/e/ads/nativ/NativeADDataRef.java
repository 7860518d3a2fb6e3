/*
 * Stand-in for the GDT SDK's NativeADDataRef (the real SDK cannot be had here): one native ad of
 * NativeAD; not the real SDK.
 * No canned content: title, description and image urls are formed from the ids given. The app id
 * serves as the base URL of the ad's images: icon <appId>/<posId>/<n>/icon.png and image
 * <appId>/<posId>/<n>/image.png, so an app id that is a server's URL makes them downloadable.
 * The stand-in serves web (not app) ads, whose score is 0. onExposured/onClicked are the app's
 * reports of a show and a click to the SDK; they call nothing back.
 */
package com.qq.e.ads.nativ;

import android.view.View;

public class NativeADDataRef {

    private final String mAppId;
    private final String mPosId;
    private final int mIndex;

    NativeADDataRef(String appId, String posId, int index) {
        mAppId = appId;
        mPosId = posId;
        mIndex = index;
    }

    public String getIconUrl() {
        return mAppId + "/" + mPosId + "/" + mIndex + "/icon.png";
    }

    public String getImgUrl() {
        return mAppId + "/" + mPosId + "/" + mIndex + "/image.png";
    }

    public String getTitle() {
        return "GDT " + mPosId + " #" + mIndex;
    }

    public String getDesc() {
        return "GDT native ad " + mIndex + " of position " + mPosId;
    }

    public int getAPPScore() {
        return 0;
    }

    public boolean isAPP() {
        return false;
    }

    public void onExposured(View view) {
    }

    public void onClicked(View view) {
    }
}
