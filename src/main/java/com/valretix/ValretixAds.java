/*
 * Static entry point that validates its arguments, starts the shared SDK bootstrap once, and
 * exposes readiness, version and shutdown calls. init checks the context, then the app key, then
 * the platform level, and reports only the first failure through the callback before stopping.
 * Once those checks pass, it runs the environment checks. It then either confirms an already ready
 * SDK at once or hands a wrapping callback to BootstrapHelper, which on success starts the
 * optional checker before telling the caller. The readiness queries and onAppExit all go to the
 * same BootstrapHelper instance, so they reflect whatever init left there.
 */
package com.valretix;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.adutil.utils.EnvironmentJudge;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.BootstrapHelper;
import com.valretix.core.ClientProperties;

public final class ValretixAds {
    private static final String TAG = "ValretixAds";
    /**
     * Messages meant for the integrating developer go through android.util.Log with this tag,
     * while internal tracing uses LogUtil with TAG.
     */
    public static final String TAG_VALRETIX = "tag_valretix";

    /**
     * 初始化MobgiAds相关组件需要的回调
     */
    public interface InitCallback {
        /**
         * 初始化成功
         */
        void onSuccess();

        /**
         * 初始化失败，并返回错误信息
         *
         * @param throwable 错误信息
         */
        void onError(Throwable throwable);
    }

    public enum FinishState {
        /**
         * 出现错误
         */
        ERROR,

        /**
         * 跳过播放
         */
        SKIPPED,

        /**
         * 已播放完毕
         */
        COMPLETED
    }

    private ValretixAds() {
        // Prevent outer instantiation
    }

    /**
     * 判断是否支持
     *
     * @return 系统版本不低于14时返回true
     */
    public static boolean isSupported() {
        // API level 14 is the floor: a device on level 13 makes this false, and init then fails
        // with the version message.
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * init sdk.
     *
     * @param appContext this is application context, can not be null.
     * @param appKey the app key, can not be empty.
     */
    public static void init(Context appContext, String appKey) {
        // Same as the three-argument form with no callback, so every outcome is only logged.
        init(appContext, appKey, null);
    }

    /**
     * init sdk.
     *
     * @param appContext this is application context, can not be null.
     * @param appKey the app key, can not be empty.
     * @param callback The callback for getting initializing result.
     */
    public static void init(final Context appContext, String appKey, final InitCallback callback) {
        LogUtil.i("ValretixAds_PRODUCT_INFO", "Version:" + getSdkVersion());
        LogUtil.i(TAG, "----------ValretixAds(SDK) INIT----------");
        if (null == appContext) {
            Log.e(TAG_VALRETIX, "The parameter 'appContext' can not be null!");
            if (callback != null) {
                callback.onError(new Throwable("The parameter 'appContext' can not be null!"));
            }
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            Log.e(TAG_VALRETIX, "The parameter 'appKey' can not be empty!");
            if (callback != null) {
                callback.onError(new Throwable("The parameter 'appKey' can not be empty!"));
            }
            return;
        }
        if (!isSupported()) {
            Log.e(TAG_VALRETIX, "Your android SDK version is " + Build.VERSION.SDK_INT + ", the minimum version supported is 14.");
            if (callback != null) {
                callback.onError(new Throwable("Your android SDK version is " + Build.VERSION.SDK_INT + ", the minimum version supported is 14."));
            }
            return;
        }

        // These run after the argument checks but before the readiness test, so they repeat on
        // every valid init call, including repeated ones.
        EnvironmentJudge.environmentChange();
        EnvironmentJudge.checkDeveloperTool();

        // A second init after success reports onSuccess again instead of rerunning the bootstrap,
        // and the new appKey is not used.
        if (BootstrapHelper.get().isSdkReady()) {
            LogUtil.w(TAG, "ValretixAds is already initialized. Repeated initialization will do nothing.");
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        BootstrapHelper.get().init(appContext, appKey, new InitCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG_VALRETIX, "ValretixAds(SDK) initialize successfully.");
                // The checker starts before the caller's onSuccess, so it has already been
                // attempted by the time the caller hears of success.
                initChecker(appContext);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG_VALRETIX, "ValretixAds(SDK) initialize failed. Error message is " + throwable.getMessage());
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });
    }

    /**
     * Starts the checker plugin only when CheckPlugin reports that its jar is present. Any
     * Exception is logged at verbose level and swallowed, so a checker problem does not turn a
     * completed init into a failure.
     */
    private static void initChecker(Context appContext) {
        try {
            if (CheckPlugin.get().isJarExists()) {
                CheckPlugin.get().initialize(appContext);
            }
        } catch (Exception e) {
            LogUtil.v(ValretixAds.TAG, "ValretixAds checker initialize failed.");
        }

    }


    /**
     * 是否初始化完成.
     *
     * @return 是否初始化完成
     */
    @Deprecated
    public static boolean isInit() {
        // Returns the same result as isSdkReady.
        return BootstrapHelper.get().isSdkReady();
    }

    /**
     * 是否初始化完成.
     *
     * @return 是否初始化完成
     */
    public static boolean isSdkReady() {
        return BootstrapHelper.get().isSdkReady();
    }

    /**
     * 获取SDK版本
     *
     * @return 版本号
     */
    public static String getSdkVersion() {
        return ClientProperties.sdkVersion();
    }

    /**
     * 请在你所有的Activity的onStart生命周期调用此方法
     */
    @Deprecated
    public static void onStart() {
    }

    /**
     * 请在你所有的Activity的onPause生命周期调用此方法
     */
    @Deprecated
    public static void onPause() {
    }

    /**
     * 请在你所有的Activity的onResume生命周期调用此方法
     */
    @Deprecated
    public static void onResume() {

    }

    /**
     * 请在你所有的Activity的onStop生命周期调用此方法
     */
    @Deprecated
    public static void onStop() {
    }

    /**
     * 请在你所有的Activity的onDestroy生命周期调用此方法
     */
    @Deprecated
    public static void onDestroy() {
        // This deprecated lifecycle hook still releases the SDK through onAppExit, unlike the
        // other empty lifecycle stubs.
        onAppExit();
    }

    /**
     * 请在你自己的异常捕获器中调用此方法,或者应用程序退出时
     */
    public static void onAppExit() {
        // Delegates teardown to the same BootstrapHelper instance that init and isSdkReady use.
        BootstrapHelper.get().release();
    }
}
