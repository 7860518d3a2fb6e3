/*
 * Abstract base for video ad platforms: it keeps the app key, secret, third-party block id and
 * price level from the constructor for subclasses, declares the preload, show, status and
 * permission methods they implement, and supplies failure helpers that call the VideoEventListener
 * only when it is not null. checkEnv uses dependOnGoogleService to decide whether Google Play
 * services classes must be present.
 */
package com.valretix.platform.video;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.IPlatform;

public abstract class BaseVideoPlatform implements IPlatform {

    private static final String TAG = "ValretixAds_" + BaseVideoPlatform.class.getSimpleName();

    protected String appKey;
    protected String appSecret;
    protected String thirdPartyBlockId;
    protected int platformPriceLevel;

    public BaseVideoPlatform(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.thirdPartyBlockId = thirdPartyBlockId;
        this.platformPriceLevel = platformPriceLevel;
    }

    /**
     * 平台名，给外面用的，用于区别平台
     */
    public abstract String getPlatformName();

    /**
     * 广告在目前流程中的状态
     */
    abstract public int getStatusCode();

    abstract public void preload(Activity activity, String appKey, String blockId, String extra, VideoEventListener eventListener);

    abstract public void show(Activity activity, String extra, String showBlockId);

    /**
     * 运行时要检查并动态获取权限的
     */
    abstract public String[] requiredPermission();

    /**
     * 是否依赖google服务
     */
    public boolean dependOnGoogleService() {
        return false;
    }

    /**
     * Returns false only when the platform declares the Google dependency and the GoogleApi class
     * cannot be loaded by reflection; with the default dependOnGoogleService it always returns
     * true.
     */
    public boolean checkEnv() {
        if (dependOnGoogleService()) {
            try {
                Class.forName("com.google.android.gms.common.api.GoogleApi");
            } catch (Exception e) {
                LogUtil.w(TAG, this.getClass() + " require google service ,but don't contain google service");
                return false;
            }
        }
        return true;
    }

    protected void callbackLoadFailed(VideoEventListener listener, String blockId, ValretixAdsError error, String msg) {
        if (listener != null) {
            listener.onAdLoadFailed(blockId, error, msg);
        }
    }

    /**
     * The error and message are accepted but not passed on: the listener gets only the block id,
     * just as with the two-argument overload.
     */
    protected void callbackPlayFailed(VideoEventListener listener, String blockId, ValretixAdsError error, String msg) {
        if (listener != null) {
            listener.onPlayFailed(blockId);
        }
    }

    protected void callbackPlayFailed(VideoEventListener listener, String blockId) {
        if (listener != null) {
            listener.onPlayFailed(blockId);
        }
    }

    @Override
    public String getId() {
        // The id is the object's hash code as a decimal string, for example a hash code of 42
        // gives "42".
        return hashCode() + "";
    }
}
