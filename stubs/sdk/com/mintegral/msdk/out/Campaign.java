/*
 * Stand-in for Mintegral's Campaign (the real SDK cannot be had here): one native (feed) ad; not
 * the real SDK.
 * No canned content: name, description, id and image urls are formed from the ids given. The app id
 * (given at init) serves as the base URL of the ad's images: icon <appId>/<unitId>/<n>/icon.png and
 * image <appId>/<unitId>/<n>/image.png, so an app id that is a server's URL makes them downloadable.
 * Its call to action is "Open" and its rating 5; the stand-in's campaigns are of source type 1.
 */
package com.mintegral.msdk.out;

public class Campaign {

    private final String mAppId;
    private final String mUnitId;
    private final int mIndex;

    Campaign(String appId, String unitId, int index) {
        mAppId = appId;
        mUnitId = unitId;
        mIndex = index;
    }

    public String getId() {
        return mUnitId + "-" + mIndex;
    }

    public int getType() {
        return 1;
    }

    public String getAppName() {
        return "Mintegral " + mUnitId + " #" + mIndex;
    }

    public String getAppDesc() {
        return "Mintegral native ad " + mIndex + " of unit " + mUnitId;
    }

    public String getIconUrl() {
        return mAppId + "/" + mUnitId + "/" + mIndex + "/icon.png";
    }

    public String getImageUrl() {
        return mAppId + "/" + mUnitId + "/" + mIndex + "/image.png";
    }

    public String getAdCall() {
        return "Open";
    }

    public double getRating() {
        return 5;
    }
}
