/*
 * Stand-in for Aliyun NGA's NGAInsertProperties (the real SDK cannot be had here): what NGASDK.loadAd needs to load
 * an interstitial: the Activity, app id, position id, an optional container to show it in (null: over the
 * Activity) and the listener.
 */
package cn.sirius.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

public class NGAInsertProperties {
    private final Activity mActivity;
    private final String mAppId;
    private final String mPosId;
    private final ViewGroup mContainer;
    private NGAInsertListener mListener;

    public NGAInsertProperties(Activity activity, String appId, String posId, ViewGroup container) {
        mActivity = activity;
        mAppId = appId;
        mPosId = posId;
        mContainer = container;
    }

    public void setListener(NGAInsertListener listener) {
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

    public ViewGroup getContainer() {
        return mContainer;
    }

    public NGAInsertListener getListener() {
        return mListener;
    }
}
