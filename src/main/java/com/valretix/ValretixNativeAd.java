/*
 * Wraps native-ad requests and event reporting behind null and SDK-readiness checks, and passes
 * each valid call to the shared NativeAdStrategy singleton. Construction registers the instance in
 * ClientProperties.sdkMap and initialises the strategy with the Activity and listener, but only
 * when ValretixAds reports the SDK ready; otherwise the listener is told of the failure. Callers
 * then fetch an ad with getNativeAdBeanPro and hand the returned NativeAdBeanPro back to the
 * exposure, click and close methods along with the view involved. Each public method re-checks SDK
 * readiness on every call instead of relying on the isInit flag, and invalid input is logged and
 * dropped rather than thrown.
 */
package com.valretix;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.strategy.NativeAdStrategy;

import java.util.List;
import java.util.Map;

/**
 * 原生广告
 *
 */
public class ValretixNativeAd {

    /**
     * Log tag for this class; SDK-state errors below go to the separate "tag_valretix" tag instead.
     */
    private static final String TAG = "ValretixAds_ValretixNativeAd";

    /**
     * Keys for the clickLocationXYs map passed to the three-argument onAdClick, holding the
     * touch-down and touch-up coordinates on the clicked view.
     */
    public final static String EXTRAS_CLICK_DOWN_X = "extras_click_down_x";
    public final static String EXTRAS_CLICK_DOWN_Y = "extras_click_down_y";
    public final static String EXTRAS_CLICK_UP_X = "extras_click_up_x";
    public final static String EXTRAS_CLICK_UP_Y = "extras_click_up_y";

    /**
     * SDK是否完成初始化
     */
    private volatile boolean isInit = false;

    /**
     * Callback contract handed to NativeAdStrategy.init; within this class only onAdLoadFailed is
     * invoked, and only when the SDK is not ready at construction.
     */
    public interface NativeAdListener {
        /**
         * 广告加载成功
         * @param blockId
         */
        void onAdLoaded(String blockId);

        /**
         * 广告加载失败
         * @param blockId
         */
        void onAdLoadFailed(String blockId, int code, String msg);

        /**
         * 广告展示
         * @param blockId
         */
        void onAdDisplayed(String blockId);

        /**
         * 广告点击
         * @param blockId
         */
        void onAdClicked(String blockId);
    }

    public ValretixNativeAd(Activity activity){
        // The cast selects the listener constructor over the deprecated List overload, because a
        // bare null would match both; with no listener, an unready SDK is only logged.
        this(activity, (NativeAdListener) null);
    }

    public ValretixNativeAd(Activity activity, NativeAdListener nativeAdListener){
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.4.6 productName:ValretixNativeAd");
        LogUtil.i(TAG, "----------ValretixNativeAd INIT----------");
        // A null Activity is the one input in this class that throws; every other failure is
        // reported through logs or a callback.
        if (null != activity) {
            if(ValretixAds.isSdkReady()) {
                // Registered under the fixed key "native" before the strategy is initialised, so
                // the map already holds this instance once init starts.
                ClientProperties.sdkMap.put("native",this);
                NativeAdStrategy.get().init(activity, nativeAdListener);
                // Set only after init returns normally; volatile so that getInitSuccess sees the
                // write from any thread.
                isInit = true;
            } else {
                Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
                if (null != nativeAdListener) {
                    // The block ID is passed as empty because none exists yet at construction, and
                    // isInit stays false on this path.
                    nativeAdListener.onAdLoadFailed("", AdError.ERROR_CODE_SDK_INITIALIZATION_FAILED, "ValretixAds(SDK) initialize failed.");
                }
            }
        } else {
            Log.e("tag_valretix", "Activity can not be null.");
            throw new IllegalArgumentException("Activity can not be null.");
        }
    }

    /**
     * @deprecated 忽略adPlatforms参数，初始化工作由SDK自动完成。
     */
    @Deprecated
    public ValretixNativeAd(Activity activity, List<String> inheritAdPlatforms){
        // The platform list is ignored, so this behaves exactly like the one-argument constructor,
        // with no listener.
        this(activity);
    }

    /**
     * @deprecated 请从SDK的回调方法获取结果
     */
    @Deprecated
    public boolean getInitSuccess(){
        // True only when the constructor found the SDK ready and the strategy's init returned
        // without throwing.
        return isInit;
    }

    /**
     * 请求广告
     * @param blockId
     */
    public NativeAdBeanPro getNativeAdBeanPro(String blockId){
        LogUtil.i(TAG, "----------ValretixNativeAd getNativeAdBeanPro----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + blockId);
        // Returns null for an empty or null block ID or for an unready SDK, so callers must
        // null-check the result before rendering or reporting events.
        if (TextUtils.isEmpty(blockId)) {
            Log.e("tag_valretix", "our block ID is empty or null.");
            return null;
        }
        if(!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return null;
        }

        // The strategy's result is returned as is; it is the object later passed back to
        // onAdExposure, onAdClick and onAdClose.
        return NativeAdStrategy.get().getAdData(blockId);
    }

    /**
     * 广告曝光（展示）
     * @param nativeAdView
     * 你应该自己负责验证数据，有重复的展示，或者无效的展示，则酌情调用
     * @param nativeAdBeanPro 上一个getNativeAdBeanPro接口获取到的数据元组
     */
    @Deprecated
    public void onAdExposure(View nativeAdView, NativeAdBeanPro nativeAdBeanPro){
        LogUtil.i(TAG, "----------ValretixNativeAd SHOW----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBeanPro);
        // Overload resolution picks this deprecated version only when the argument's static type
        // is View; passing a ViewGroup-typed container selects the overload below.
        if (null == nativeAdView || null == nativeAdBeanPro) {
            Log.e("tag_valretix", "view or nativeAdBeanPro is null.");
            return;
        }
        if(!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return;
        }

        NativeAdStrategy.get().onAdExposure(nativeAdView, nativeAdBeanPro);
    }

    /**
     * 广告曝光
     * @param viewContainer
     *            当前广告的容器控件
     * @param nativeAdBeanPro
     *            广告描述对象
     */
    public void onAdExposure(ViewGroup viewContainer, NativeAdBeanPro nativeAdBeanPro){
        LogUtil.i(TAG, "----------ValretixNativeAd SHOW----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBeanPro);
        // Uses the same guards as the View overload: null arguments or an unready SDK end the call
        // with only a log line and no listener callback.
        if(null == viewContainer || null == nativeAdBeanPro) {
            Log.e("tag_valretix", "viewGroup or nativeAdBeanPro is null");
            return;
        }
        if (!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return;
        }

        // Exposure is forwarded on every call; nothing here filters out repeated exposures of the
        // same ad.
        NativeAdStrategy.get().onAdExposure(viewContainer, nativeAdBeanPro);
    }

    /**
     * @deprecated 请使用onAdClick(View clickView, Map<String, Float> clickLocationXYs, NativeAdBeanPro nativeAdBeanPro)方法记录点击事件
     * 广告被用户点击（必备）
     * @param nativeAdView 参考对应的广告平台接入指南使用，不可随意填写
     * @param nativeAdBeanPro 上一个getNativeAdBeanPro接口获取到的数据元组
     */
    @Deprecated
    public void onAdClick(View nativeAdView, NativeAdBeanPro nativeAdBeanPro){
        LogUtil.i(TAG, "----------ValretixNativeAd CLICK----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBeanPro);
        if (null == nativeAdView || null == nativeAdBeanPro) {
            Log.e("tag_valretix", "view or nativeAdBeanPro is null");
            return;
        }
        if(!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return;
        }

        NativeAdStrategy.get().onAdClick(nativeAdView, nativeAdBeanPro);
    }

    /**
     * 广告被用户点击（必备）
     * @param clickedView
     *            当前被点击的View
     * @param clickLocationXYs
     *            触摸某View时的XY坐标，格式为Map键值对，包含以下四个key
     *            <br>{@link #EXTRAS_CLICK_DOWN_X} - Touch down x
     *            <br>{@link #EXTRAS_CLICK_DOWN_Y} - Touch down y
     *            <br>{@link #EXTRAS_CLICK_UP_X} - Touch up x
     *            <br>{@link #EXTRAS_CLICK_UP_Y} - Touch up y
     * @param nativeAdBeanPro
     *            广告描述对象
     */
    public void onAdClick(View clickedView, Map<String, Float> clickLocationXYs, NativeAdBeanPro nativeAdBeanPro){
        LogUtil.i(TAG, "----------ValretixNativeAd CLICK----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBeanPro);
        // Only the view and the ad object are null-checked; clickLocationXYs goes to the strategy
        // unchecked, so it may be null or lack some of the four EXTRAS keys.
        if (null == clickedView || null == nativeAdBeanPro) {
            Log.e("tag_valretix", "view or nativeAdBeanPro is null");
            return;
        }
        if(!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return;
        }

        NativeAdStrategy.get().onAdClick(clickedView, clickLocationXYs, nativeAdBeanPro);
    }

    /**
     * 广告被用户关闭（必备）
     * @param nativeAdView     渲染的View容器
     * @param nativeAdBeanPro  广告实体对象
     */
    public void onAdClose(View nativeAdView, NativeAdBeanPro nativeAdBeanPro){
        LogUtil.i(TAG, "----------ValretixNativeAd CLOSE----------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + nativeAdBeanPro);
        // Close follows the same pattern: both arguments are required and the SDK must be ready
        // before NativeAdStrategy.onAdClose receives the pair.
        if (null == nativeAdView || null == nativeAdBeanPro) {
            Log.e("tag_valretix", "view or nativeAdBeanPro is null");
            return;
        }
        if(!ValretixAds.isSdkReady()) {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            return;
        }

        NativeAdStrategy.get().onAdClose(nativeAdView, nativeAdBeanPro);
    }

}
