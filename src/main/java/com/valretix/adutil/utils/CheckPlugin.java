package com.valretix.adutil.utils;

import android.content.Context;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.platform.core.IPlatform;

import java.lang.reflect.InvocationTargetException;

/**
 * A plugin for the optional checker dev tool.
 * <p/>
 * Developer should import the jar in order to use the tool.
 * <p/>
 * The tool is accessed through reflection to avoid compile errors. Notice that methods
 * are invoked with method name, method params and method values.
 */
public class CheckPlugin implements ValretixAdsConfig.ConfigObserver {

    private static final String TAG = "ValretixAds_CheckPlugin";
    // 反射调用需要的类名
    private Class<?> checkWindowClass;
    private Class<?> checkWindowBuildClass;
    // 验包工具创建的Builder对象,build前的参数设置都存储在该对象里
    private Object builder;
    // isBuilt只有在tryBuild()里会设置值
    private boolean isBuilt = false;
    private boolean isInit = false;

    /**
     * Registers for config changes before probing for the tool, so the observer is registered even
     * when the jar is absent.
     */
    private CheckPlugin() {
        ValretixAdsConfig.registerObserver(this);

        try {
            this.checkWindowClass = Class.forName("com.valretix.ads.checker.CheckerWindow");
            this.checkWindowBuildClass = Class.forName("com.valretix.ads.checker.CheckerWindow$Builder");
        } catch (ClassNotFoundException e) {
            LogUtil.w(TAG, "Can't find class");
            checkWindowClass = null;
            checkWindowBuildClass = null;
        }
    }

    /**
     * Holder idiom: the instance, and with it the observer registration and class lookup, is
     * created on the first call to get().
     */
    private static class Singleton {
        private static CheckPlugin instance = new CheckPlugin();
    }

    public static CheckPlugin get() {
        return Singleton.instance;
    }

    /**
     * Display labels passed as the cache state to reportCache.
     */
    public interface Constant {
        // cache
        String CACHE_LOADING = "加载";
        String CACHE_READY = "就绪";
        String CACHE_FAILED = "失败";
        // config
        String CONFIG_ERROR = "异常";
    }

    public boolean isJarExists() {
        return checkWindowClass != null && checkWindowBuildClass != null;
    }

    /**
     * 验包工具初始化
     */
    public void initialize(Context context) {
        if (!this.isJarExists()) {
            LogUtil.w(TAG, "Tool are not import.");
            return;
        }

        String env = "未知环境";
        switch (ValretixAdsConfig.appMode) {
            case MODE_TEST:
                env = "测试环境";
                break;
            case MODE_RELEASE:
                env = "正式环境";
                break;
        }
        try {
            // Each setter call below invokes the next method on the class of the value the
            // previous setter returned, so every setter must return a non-null object that has the
            // next method. A null return would throw a NullPointerException, which is not caught
            // here.
            this.builder = this.checkWindowClass.getMethod("create", Context.class).invoke(null, context.getApplicationContext());
            this.checkWindowBuildClass.getMethod("setPackageName", String.class).invoke(this.builder, context.getPackageName())
                    .getClass().getMethod("setSdkVersion", String.class).invoke(this.builder, "4.4.6")
                    .getClass().getMethod("setAppName", String.class).invoke(this.builder, PackageUtil.getAppName(context))
                    .getClass().getMethod("setEnvironment", String.class).invoke(this.builder, env)

                    .getClass().getMethod("setHeight", int.class).invoke(this.builder, 650)
                    .getClass().getMethod("setChannelId", String.class).invoke(this.builder, IdsUtil.getChannel(context))
                    .getClass().getMethod("setCheckTasksFromAssets", String.class).invoke(this.builder, "checkTask.json");
            // Reached only if every setter succeeded; tryBuild does nothing while this is false.
            isInit = true;
        } catch (NoSuchMethodException e) {
            LogUtil.w(TAG, "AA" + e.getClass().getSimpleName());
        } catch (IllegalAccessException e) {
            LogUtil.w(TAG, e.getClass().getSimpleName());
        } catch (InvocationTargetException e) {
            LogUtil.w(TAG, e.getClass().getSimpleName());
        }
        // Runs even when setup failed; in that case it returns at once because isInit is false.
        this.tryBuild();
    }

    /**
     * Builds at most once. It needs a successful initialize and DEV_MODE_2; otherwise it can be
     * retried later through receiveConfigChanged.
     */
    private void tryBuild() {
        if (!isInit || isBuilt) {
            return;
        }
        if (!this.isJarExists()) {
            return;
        }
        if (ValretixAdsConfig.DEV_MODE_2) {
            try {
                this.checkWindowBuildClass.getMethod("build").invoke(this.builder);
                isBuilt = true;
                LogUtil.i(TAG, "验包工具创建成功");
            } catch (NoSuchMethodException e) {
                LogUtil.w(TAG, e.getClass().getSimpleName());
            } catch (InvocationTargetException e) {
                LogUtil.w(TAG, e.getClass().getSimpleName());
            } catch (IllegalAccessException e) {
                LogUtil.w(TAG, e.getClass().getSimpleName());
            }
        } else {
            LogUtil.w(TAG, "验包工具创建失败:非开发者模式");
        }
    }

    @Override
    public void receiveConfigChanged(short configType) {
        // Only config type 0 retries the build, which lets a DEV_MODE_2 set after initialize still
        // bring the tool up.
        if (configType == 0) {
            if (!isBuilt) {
                LogUtil.i(TAG, "receiver changeDev [DEV2=" + ValretixAdsConfig.DEV_MODE_2 + "]");
                tryBuild();
            }
        }
    }

    /**
     * 上报广告源对应状态为【已就绪】【加载中】【加载失败】
     *
     * @param platform
     * @param cacheState
     */
    public void reportCache(IPlatform platform, String cacheState) {
        this.reportCache(platform, cacheState, "");
    }

    /**
     * 上报广告源对应状态为【已就绪】【加载中】【加载失败】
     *
     * @param platform
     * @param cacheState
     * @param reason
     */
    public void reportCache(IPlatform platform, String cacheState, String reason) {
        if (null == platform) {
            LogUtil.w(TAG, "platform is null");
            return;
        }
        // The platform is reported by its simple class name plus its id.
        this.callStaticMethod("reportCache", new Class[]{String.class, String.class, String.class, String.class}
                , new Object[]{platform.getClass().getSimpleName(), platform.getId(), cacheState, reason});
    }


    /**
     * 上报配置ID
     *
     * @param configId
     */
    public void reportConfigId(String configId) {
        this.callStaticMethod("reportConfigId", new Class[]{String.class}, new Object[]{configId});
    }

    /**
     * 上报配置异常
     *
     * @param configId 该类型的配置Id
     * @param retCode  失败代号
     * @param adType   类型
     */
    public void reportConfigError(String configId, int retCode, int adType) {
        // Ad type codes that are not listed here are reported as "???".
        String adTypeStr = "???";
        switch (adType) {
            case AdData.AD_TYPE_INTERSTITIAL:
                adTypeStr = "Interstitial";
                break;
            case AdData.AD_TYPE_BANNER:
                adTypeStr = "Banner";
                break;
            case AdData.AD_TYPE_VIDEO:
                adTypeStr = "Video";
                break;
            case AdData.AD_TYPE_SPLASH:
                adTypeStr = "Splash";
                break;
            case AdData.AD_TYPE_NATIVE:
                adTypeStr = "Native";
                break;
            case AdData.AD_TYPE_FEED_AD:
                adTypeStr = "FeedAd";
                break;
            default:
                break;
        }

        String message = "配置加载失败[retCode=" + retCode + ",adType=" + adTypeStr + "]";

        this.callStaticMethod("reportConfigError", new Class[]{String.class, String.class}, new Object[]{configId, message});
    }

    /**
     * 随时调用,以记录日志的形式上报部分信息
     *
     * @param message
     */
    public void reportLog(String message) {
        this.callStaticMethod("reportLog", new Class[]{String.class}, new Object[]{message});
    }

    /**
     * Does nothing until the tool is built, so reports made before build are dropped rather than
     * queued. Errors from the reflective call are logged and never rethrown.
     */
    private void callStaticMethod(String methodName, Class<?>[] paramsClass, Object[] params) {
        if (!this.isJarExists()) {
            return;
        }
        if (!isBuilt) {
            return;
        }
        if (checkWindowClass != null) {
            try {
                this.checkWindowClass.getMethod(methodName, paramsClass).invoke(null, params);
            } catch (IllegalAccessException e) {
                LogUtil.w(TAG, e.getClass().getSimpleName());
            } catch (InvocationTargetException e) {
                LogUtil.w(TAG, e.getClass().getSimpleName());
            } catch (NoSuchMethodException e) {
                LogUtil.w(TAG, e.getClass().getSimpleName());
            }
        }
    }
}
