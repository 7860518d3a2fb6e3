/*
 * Starts a splash ad at construction: after validating its arguments it passes the Activity,
 * container, block ID and listener to the SplashAdStrategy singleton, or reports an unready SDK to
 * the listener.
 */
package com.valretix;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.strategy.SplashAdStrategy;

/**
 * 开屏广告
 *
 */
public final class ValretixSplashAd {

    private static final String TAG = "ValretixAds_ValretixSplashAd";

    /**
     * @param activity 上下文
     * @param adsViewContainer 广告容器
     * @param blockId 广告ID
     * @param adsListener 广告事件监听
     */
    public ValretixSplashAd(Activity activity, ViewGroup adsViewContainer, String blockId, IValretixAdsListener adsListener){
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.4.6 productName:ValretixSplashAd");
        LogUtil.i(TAG, "----------ValretixSplashAd INIT----------");
        // A null Activity or container, or an empty block ID, throws before the SDK check, so bad
        // arguments never produce a listener callback.
        if(null == activity || null == adsViewContainer || TextUtils.isEmpty(blockId)) {
            throw new IllegalArgumentException("The arguments of ValretixSplashAd can not be null or empty.");
        }
        if(ValretixAds.isSdkReady()) {
            SplashAdStrategy.get().init(activity, adsViewContainer, blockId, adsListener);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            if (null != adsListener) {
                // Unlike the argument check, an unready SDK does not throw; the block ID is known
                // here and goes to onAdsFailure with INITIALIZE_FAILED.
                adsListener.onAdsFailure(blockId, ValretixAdsError.INITIALIZE_FAILED, "ValretixAds(SDK) is not initialized.");
            }
        }
    }

    /**
     * 获取广告平台名称
     */
    public String getPlatformName(){
        // Delegates to the shared SplashAdStrategy singleton, not to any state held by this
        // instance.
        return SplashAdStrategy.get().getPlatformName();
    }

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public void onRestart(){}

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public void onResume(){}

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public void onPause(){}

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public void onStop(){}

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public void onDestroy(){}

}
