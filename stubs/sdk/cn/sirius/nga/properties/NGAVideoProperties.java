/*
 * Stand-in for Aliyun NGA's NGAVideoProperties (the real SDK cannot be had here): what NGASDK.loadAd needs to load
 * a rewarded video: the Activity, app id, position id and the listener.
 */
package cn.sirius.nga.properties;

import android.app.Activity;

public class NGAVideoProperties {
    private final Activity mActivity;
    private final String mAppId;
    private final String mPosId;
    private NGAVideoListener mListener;

    public NGAVideoProperties(Activity activity, String appId, String posId) {
        mActivity = activity;
        mAppId = appId;
        mPosId = posId;
    }

    public void setListener(NGAVideoListener listener) {
        mListener = listener;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getPosId() {
        return mPosId;
    }

    public NGAVideoListener getListener() {
        return mListener;
    }
}
