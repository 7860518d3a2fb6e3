/*
 * Creates a video-ad handle that initialises the shared VideoAdStrategy, then lets callers poll
 * isReady and call show for a block ID. There are two constructors: the deprecated one takes an
 * IValretixAdsListener and sorts it into one of two legacy fields, while the current one stores an
 * AdListener. Either way, the instance is registered under "video" in ClientProperties.sdkMap when
 * the SDK is ready. Failures caught here, such as bad show arguments or an unready SDK, are
 * reported locally to whichever listener the constructor kept.
 */
package com.valretix;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.strategy.VideoAdStrategy;
import com.valretix.factory.VideoFactory;

/**
 * 视频广告 <br>
 * 使用步骤： <br>
 * 1、创建MobgiVideoAd实例  <br>
 * 2、使用isReady(String blockId)方法检查广告是否可以播放 <br>
 * 3、使用show(Activity activity, String blockId)方法播放广告
 *
 */
public class ValretixVideoAd {

    private static final String TAG = "ValretixAds_ValretixVideoAd";

    /**
     * 每个广告必须有明确的事件（@see {@link com.valretix.IValretixAdsListener}）
     */
    private IValretixAdsListener mValretixAdsListener;

    /**
     * 已废弃，请使用AdListener
     */
    private IValretixAdsLenovoListener mValretixAdsLenovoListener;

    /**
     * 广告监听回调类
     *
     * @see AdListener
     */
    public interface AdListener {

        /**
         * 加载完成回调，表示广告物料已拉取完毕。但并不代表这一定是最佳的广告内容返回
         */
        void onAdLoaded();

        /**
         * 加载失败，代表已潜在策略的重试内，实际中广告物料未曾下拉成功
         *
         * @param code
         *        错误码
         * @param msg
         *        描述
         */
        void onAdLoadFailed(int code, String msg);

        /**
         * 展示成功
         */
        void onAdDisplayed(String blockId);

        /**
         * 广告被用户点击
         */
        void onAdClicked(String blockId);

        /**
         * 广告被用户关闭
         *
         * @param blockId
         *        广告位
         * @param isComplete
         *        是否完整播放
         */
        void onAdDismissed(String blockId, boolean isComplete);

        /**
         * 广告展示出错
         *
         * @param blockId
         *        广告位ID
         * @param code
         *        错误码
         * @param msg
         *        描述
         */
        void onAdError(String blockId, int code, String msg);

    }

    /**
     * Set only by the AdListener constructor; with the deprecated constructor it stays null, and
     * show errors go to the legacy fields instead.
     */
    private AdListener mUserAdListener;

    /**
     * @param activity activity
     * @param adsListener 事件监听
     * @deprecated 为了使用新的特性，请使用MobgiVideoAd(Activity activity, AdListener adListener)
     */
    @Deprecated
    public ValretixVideoAd(Activity activity, IValretixAdsListener adsListener) {
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.4.6 product:ValretixVideoAd");
        LogUtil.i(TAG, "----------ValretixVideoAd init----------");
        if (null == activity) {
            Log.e("tag_valretix", "Activity can not be null!");
            throw new IllegalArgumentException("Activity can not be null!");
        }

        // Stored before the readiness check so that later show errors reach this listener even
        // when init was skipped.
        setAdListener(adsListener);

        if(ValretixAds.isSdkReady()) {
            // Uses the same "video" key as the other constructor, so both paths register the
            // instance the same way.
            ClientProperties.sdkMap.put("video", this);
            VideoAdStrategy.get().init(activity, adsListener);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            if (adsListener != null) {
                // This legacy path reports NOT_INITIALIZED with an empty block ID, whereas the
                // AdListener constructor reports ERROR_CODE_SDK_INITIALIZATION_FAILED.
                adsListener.onAdsFailure("", ValretixAdsError.NOT_INITIALIZED, "ValretixAds(SDK) is not initialized.");
            }
        }
    }

    /**
     * @deprecated 不再推荐使用，请使用其他的构造方法
     */
    @Deprecated
    private void setAdListener(IValretixAdsListener listener) {
        // A Lenovo listener goes only to the Lenovo field, and anything else, including null, goes
        // to the plain field; at most one of the two is ever non-null, so notifyShowError calls at
        // most one of them.
        if (listener instanceof IValretixAdsLenovoListener) {
            mValretixAdsLenovoListener = (IValretixAdsLenovoListener)listener;
        } else {
            mValretixAdsListener = listener;
        }
    }

    /**
     *
     * @param activity activity
     * @param adListener 事件监听
     */
    public ValretixVideoAd(Activity activity, AdListener adListener) {
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.4.6 product:ValretixVideoAd");
        LogUtil.i(TAG, "----------ValretixVideoAd init----------");
        if (null == activity) {
            Log.e("tag_valretix", "Activity can not be null!");
            throw new IllegalArgumentException("Activity can not be null!");
        }

        this.mUserAdListener = adListener;

        if(ValretixAds.isSdkReady()) {
            ClientProperties.sdkMap.put("video", this);
            // The AdListener is also passed to the strategy's init, in addition to being kept in
            // mUserAdListener.
            VideoAdStrategy.get().init(activity, adListener);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            if (null != adListener) {
                adListener.onAdLoadFailed(AdError.ERROR_CODE_SDK_INITIALIZATION_FAILED, "ValretixAds(SDK) initialize failed.");
            }
        }
    }

    /**
     * 检查是否有视频广告可以播放
     *
     * @param blockId 广告ID
     * @return true:可以播放;false:不能播放
     */
    public boolean isReady(String blockId) {
        LogUtil.i(TAG, "---------------ValretixVideoAd isReady---------------");
        LogUtil.d(TAG, "[BLOCK_ID] => " + blockId);
        // Defaults to false, which is returned for an empty block ID or an unready SDK without
        // consulting the strategy.
        boolean result = false;
        if (!TextUtils.isEmpty(blockId)){
            if(ValretixAds.isSdkReady()) {
                result = VideoAdStrategy.get().isReady(blockId);
            } else {
                Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            }
        } else {
            Log.e("tag_valretix", "Block id is null or empty.");
        }
        // Logged on the early-false paths as well, so the log shows the result of every call.
        LogUtil.d(TAG, "[IS_READY] Is the block(" + blockId + ") ready? " + result);
        return result;
    }

    /**
     * 播放视频广告
     *
     * @param activity 上下文
     * @param blockId 广告ID
     */
    public void show(Activity activity, String blockId){
        LogUtil.i(TAG, "---------------ValretixVideoAd show---------------");
        LogUtil.d(TAG, "[BLOCK_ID] => " + blockId);
        // The Activity here can differ from the one given at construction. Bad arguments are
        // reported through notifyShowError and through onAdError with
        // ERROR_CODE_INVALID_ARGUMENTS, and each constructor fills only one listener, so exactly
        // one of these reaches the caller if a listener was given.
        if(null == activity || TextUtils.isEmpty(blockId)) {
            Log.e("tag_valretix", "The activity or block id is null.");
            notifyShowError(blockId);
            if (null != mUserAdListener) {
                mUserAdListener.onAdError(blockId, AdError.ERROR_CODE_INVALID_ARGUMENTS, "Invalid arguments.");
            }
            return;
        }
        if (ValretixAds.isSdkReady()) {
            // Playback starts only on this path; this class sends no success callback itself.
            VideoAdStrategy.get().show(activity, blockId);
        } else {
            Log.e("tag_valretix", "ValretixAds(SDK) is not initialized.");
            notifyShowError(blockId);
            if (null != mUserAdListener) {
                mUserAdListener.onAdError(blockId, AdError.ERROR_CODE_SDK_INITIALIZATION_FAILED, "ValretixAds(SDK) initialize failed.");
            }
        }
    }

    /**
     * 展示错误
     *
     * @param blockId 广告ID
     */
    private void notifyShowError(String blockId) {
        // Legacy listeners see a show failure as onAdsDismissed with FinishState.ERROR.
        if (null != mValretixAdsListener) {
            mValretixAdsListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
        }
        if (null != mValretixAdsLenovoListener) { // 兼容
            mValretixAdsLenovoListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
        }
    }

    /**
     * ---------------------------------- Activity生命周期 ------------------------------------
     */

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public static void onStart() {}

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public static void onResume() {}

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public static void onPause() {}

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public static void onStop() {}

    /**
     * @deprecated Activity生命周期方法已被移除，无需调用。
     */
    @Deprecated
    public static void onDestroy() {}

    /**
     * Lets the host Activity route the back key to the VideoFactory singleton; any Throwable from
     * it is printed, and the method then returns false.
     */
    public boolean onBackPressed(){
        try {
            return VideoFactory.getInstance().onBackPressed();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
