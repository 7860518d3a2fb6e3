/*
 * Interstitial facade that checks its inputs and SDK readiness before passing work to the shared
 * InsertAdStrategy. Constructing an instance with a non-null activity and a ready SDK records it
 * in ClientProperties.sdkMap and starts the strategy with the load listener. If the SDK is not
 * ready, the listener gets a load failure instead. isReady and show repeat the argument and
 * readiness checks on every call and reach the strategy only when all checks pass. They report
 * failures through a return value or the interaction listener.
 */
package com.valretix;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.strategy.InsertAdStrategy;

public class ValretixInterstitialAd {
    private static final String TAG = "ValretixAds_ValretixInterstitialAd";

    /**
     * 广告加载监听器
     */
    public interface AdLoadListener {

        /**
         * 广告加载完毕！
         *
         * @param blockId 广告位序号
         */
        void onAdLoaded(String blockId);

        /**
         * 广告加载失败！
         *
         * @param blockId      广告位序号
         * @param errorCode    错误码
         * @param errorMessage 错误信息
         */
        void onAdLoadFailed(String blockId, int errorCode, String errorMessage);
    }

    /**
     * 广告交互监听器。
     */
    public interface AdInteractionListener {

        /**
         * 广告展示！
         */
        void onAdDisplayed();

        /**
         * 广告被点击！
         */
        void onAdClicked();

        /**
         * 广告被关闭！
         */
        void onAdDismissed();

        /**
         * 广告出错了!
         *
         * @param errorCode    错误码
         * @param errorMessage 错误信息
         */
        void onAdError(int errorCode, String errorMessage);

    }

    public ValretixInterstitialAd(Activity activity) {
        // Passes a null load listener, so a not-ready SDK is only logged.
        this(activity, null);
    }

    /**
     * 构造函数,初始化，注意在使用插屏广告之前请提前调用
     *
     * @param activity     激活此广告的调用者
     * @param loadListener 广告加载监听器
     */
    public ValretixInterstitialAd(Activity activity, AdLoadListener loadListener) {
        // The version is a literal here, separate from ValretixAdsConfig.SDK_VERSION, and must be
        // changed together with it.
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.4.6 productName:ValretixInterstitialAd");
        LogUtil.i(TAG, "---------------ValretixInterstitialAd init---------------");
        // A null activity throws IllegalArgumentException here, whereas isReady and show report
        // bad arguments without throwing.
        if (null != activity) {
            if (ValretixAds.isSdkReady()) {
                ClientProperties.sdkMap.put(ValretixAdsConfig.INTERSTITIAL, this);
                InsertAdStrategy.get().init(activity, loadListener);
            } else {
                Log.e(ValretixAds.TAG_VALRETIX, "ValretixAds(SDK) is not initialized.");
                if (loadListener != null) {
                    // The failure carries an empty block id because no block is known at
                    // construction time.
                    loadListener.onAdLoadFailed("", AdError.ERROR_CODE_SDK_INITIALIZATION_FAILED, "ValretixAds(SDK) initialize failed.");
                }
            }
        } else {
            throw new IllegalArgumentException("Activity can not be null!");
        }
    }

    /**
     * 检测缓存是否完毕
     *
     * @param blockId 广告位标识符
     */
    public boolean isReady(String blockId) {
        // The one-argument form always asks the strategy with shouldGetRemoteConfig set to true.
        return isReady(blockId, true);
    }

    /**
     * 检测缓存是否完毕
     */
    public boolean isReady(String blockId, boolean shouldGetRemoteConfig) {
        LogUtil.i(TAG, "---------------isReady getCacheReady---------------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + blockId);
        boolean readyFlag = false;
        // Sdk初始化失败，不报异常，直接返回false即可
        if (TextUtils.isEmpty(blockId)) {
            Log.e(ValretixAds.TAG_VALRETIX, "Block id is null or empty.");
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setBlockId(blockId)
                    .setEventType("1701");
            ReportHelper.getInstance().reportInterstitial(builder);
        } else if (!ValretixAds.isSdkReady()) {
            Log.e(ValretixAds.TAG_VALRETIX, "ValretixAds(SDK) is not initialized.");
        } else {
            // The strategy is consulted only here, and its answer is returned as is.
            readyFlag = InsertAdStrategy.get().isReady(blockId, shouldGetRemoteConfig);
        }
        return readyFlag;

    }

    /**
     * 展示广告.
     *
     * @param activity Activity的实例。不能为null
     * @param blockId  广告位标识符
     */
    public void show(Activity activity, String blockId) {
        show(activity, blockId, null);
    }

    /**
     * 展示广告.
     *
     * @param activity Activity的实例。不能为null
     * @param blockId  广告位标识符
     * @param callback 广告监听器，通过回调实现，方便自定义数据的处理
     */

    public void show(Activity activity, String blockId, AdInteractionListener callback) {
        LogUtil.i(TAG, "---------------ValretixInterstitialAd show---------------");
        LogUtil.d(TAG, "[BLOCK_ID]=" + blockId);
        // Checks run in a fixed order: activity, then block id, then SDK readiness. Only the first
        // failure reaches the callback, so a call with both a null activity and an empty block id
        // reports just the activity error.
        if (null == activity) {
            Log.e(ValretixAds.TAG_VALRETIX, "Activity is null.");
            callbackShowFailed(callback, AdError.ERROR_CODE_INVALID_ARGUMENTS, "Invalid arguments. activity null");
        } else if (TextUtils.isEmpty(blockId)) {
            Log.e(ValretixAds.TAG_VALRETIX, "Block id is null or empty.");
            callbackShowFailed(callback, AdError.ERROR_CODE_INVALID_ARGUMENTS, "Invalid arguments. blockId null");
        } else if (!ValretixAds.isSdkReady()) {
            LogUtil.e(TAG, "ValretixAds(SDK) is not initialized.");
            callbackShowFailed(callback, AdError.ERROR_CODE_SDK_INITIALIZATION_FAILED, "ValretixAds(SDK) initialize failed.");
        } else {
            // The listener, possibly null, is passed to the strategy as given.
            InsertAdStrategy.get().showAd(activity, blockId, callback);
        }
    }
    /**
     * A null-safe wrapper, so every failure path in show can pass an optional listener.
     */
    private void callbackShowFailed(AdInteractionListener callback, int code, String message) {
        if (callback != null) {
            callback.onAdError(code, message);
        }
    }
}
