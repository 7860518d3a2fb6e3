/*
 * Builds and caches splash ad platform objects behind one lazily created shared instance. The
 * private constructor keeps only the platforms whose facade class and every listed SDK class load
 * through this class's loader, and it joins their names into a comma-separated list.
 * createPlatform parses a group such as "GDT_YS2" into the name "GDT_YS" and level 2. It then
 * instantiates the matching facade by reflection, with the level as its last argument, and caches
 * the object under the group string. Failures are logged and give null.
 */
package com.valretix.factory;

import android.text.TextUtils;
import android.util.Log;

import com.valretix.platform.splash.BaseSplashPlatform;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Des: 广告平台构造工厂，双重校验锁单例
 */

public class SplashFactory {
    private static final String TAG = "ValretixAds_" + SplashFactory.class.getSimpleName();

    /**
     * 双重校验锁获取单例
     */
    private static volatile SplashFactory INSTANCE;

    /**
     * 存放支持的广告平台和SDK检查类
     */
    private HashMap<String, String> platformFacadeMap = new HashMap<>();

    //存放广告平台名称与广告平台sdk的映射关系
    private HashMap<String, String[]> platformNameClassNameMap = new HashMap<>();

    /**
     * Cache keyed by the raw group string alone, without the unit id; nothing in this class clears
     * it.
     */
    private HashMap<String, BaseSplashPlatform> adPlatformMap = new HashMap<>();
    /**
     * Set in the constructor before the SDK check loop, which depends on it through isSdkIncluded.
     */
    private ClassLoader mClassLoader;

    /**
     * 平台名称列表，以英文半角为分隔符，格式：VALRETIX,GDT
     */
    private final String adPlatformNameList;

    private SplashFactory() {
        platformFacadeMap.put("Valretix", "com.valretix.platform.splash.ValretixSplash");
        platformFacadeMap.put("Valretix_YS", "com.valretix.platform.splashnative.Valretix_YSSplash");
        platformFacadeMap.put("GDT", "com.valretix.platform.splash.GDTSplash");
        platformFacadeMap.put("GDT_YS","com.valretix.platform.splashnative.GDT_YSSplash");
        platformFacadeMap.put("Toutiao", "com.valretix.platform.splash.ToutiaoSplash");
        platformFacadeMap.put("Adview", "com.valretix.platform.splash.AdviewSplash");
        platformFacadeMap.put("Inmobi", "com.valretix.platform.splash.InmobiSplash");
        platformFacadeMap.put("Baidu", "com.valretix.platform.splash.BaiduSplash");
        platformFacadeMap.put("Oppo", "com.valretix.platform.splash.OppoSplash");
        platformFacadeMap.put("Oppo_YS", "com.valretix.platform.splashnative.Oppo_YSSplash");
        platformFacadeMap.put("Vivo", "com.valretix.platform.splash.VivoSplash");
        platformFacadeMap.put("Xiaomi", "com.valretix.platform.splash.MiSplash");
        platformFacadeMap.put("Duoku", "com.valretix.platform.splash.DuokuSplash");

        // Every class in a platform's array must load for that platform to count as present; for
        // example, Xiaomi needs all five of its classes. GDT_YS and Oppo_YS check native ad SDK
        // classes rather than splash ones.
        platformNameClassNameMap.put("Valretix", new String[]{
                "com.valretix.platform.splash.ValretixSplash"
        });
        platformNameClassNameMap.put("Valretix_YS", new String[]{
                "com.valretix.platform.splashnative.Valretix_YSSplash"
        });
        platformNameClassNameMap.put("GDT", new String[]{
                "com.qq.e.ads.splash.SplashAD"
        });
        platformNameClassNameMap.put("GDT_YS", new String[]{
                "com.qq.e.ads.nativ.NativeAD"
        });
        // The nested listener is given in binary form with "$", which is the form
        // ClassLoader.loadClass expects for a nested type.
        platformNameClassNameMap.put("Toutiao", new String[]{"com.bytedance.sdk.openadsdk.TTAdManager", "com.bytedance.sdk.openadsdk.TTSplashAd",
                "com.bytedance.sdk.openadsdk.TTSplashAd$AdInteractionListener"});
        platformNameClassNameMap.put("Adview", new String[]{"com.kuaiyou.loader.AdViewSpreadManager"});
        platformNameClassNameMap.put("Inmobi", new String[]{"com.inmobi.sdk.InMobiSdk","com.inmobi.ads.InMobiNative"});
        platformNameClassNameMap.put("Baidu", new String[]{"com.baidu.mobads.SplashAd"});
        platformNameClassNameMap.put("Oppo", new String[]{"com.oppo.mobad.api.ad.SplashAd"});
        platformNameClassNameMap.put("Oppo_YS", new String[]{"com.oppo.mobad.api.ad.NativeAd"});
        platformNameClassNameMap.put("Vivo", new String[]{"com.vivo.mobilead.splash.VivoSplashAd"});
        platformNameClassNameMap.put("Xiaomi",
                new String[]{"com.miui.zeus.mimo.sdk.MimoSdk", "com.xiaomi.ad.common.pojo.AdType",
                        "com.miui.zeus.mimo.sdk.ad.AdWorkerFactory", "com.miui.zeus.mimo.sdk.listener.MimoAdListener",
                        "com.miui.zeus.mimo.sdk.ad.IAdWorker"});
        //多酷第三方集成库判断：如果混淆Ssp SDK，此处的判断代码需要处理
        platformNameClassNameMap.put("Duoku", new String[]{"com.duoku.alone.ssp.DuoKuAdSDK"});

        /*
         * 判断广告平台第三方SDK是否集成，移除不符合要求的AdPlatform
         * 并生成广告平台列表
         */
        mClassLoader = SplashFactory.class.getClassLoader();
        StringBuilder plats = new StringBuilder();
        Set<Map.Entry<String, String>> items = platformFacadeMap.entrySet();
        // Iterator removal keeps the loop valid while failing platforms are dropped from both
        // maps, so createPlatform later sees only loadable ones.
        for (Iterator<Map.Entry<String, String>> iterator = items.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            if (!isSdkIncluded(key)) {
                iterator.remove();
                platformNameClassNameMap.remove(key);
            } else {
                plats.append(key).append(",");
            }
        }
        // HashMap iteration decides the order: with only Baidu and Vivo present, the builder could
        // hold "Vivo,Baidu," and is trimmed to "Vivo,Baidu". With none present the list is empty.
        int len = plats.length();
        if (len > 0) {
            // 去掉末尾的分隔符
            plats.setLength(len - 1);
        }
        adPlatformNameList = plats.toString();
    }

    /**
     * 双重校验锁获取单例
     *
     * @return
     */
    public static SplashFactory getInstance() {
        // The unlocked check skips the lock once the factory exists, and the locked recheck keeps
        // two racing threads from each constructing one.
        if (INSTANCE == null) {
            synchronized (SplashFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SplashFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 创建平台实例
     *
     * @param adPlatformGroup
     * @param appId
     * @param adPlatformKey
     * @param unitId
     * @return
     */
    public BaseSplashPlatform createPlatform(String adPlatformGroup, String appId, String adPlatformKey, String unitId) {
        if (!TextUtils.isEmpty(adPlatformGroup)) {
            PlatformGroupName platformGroupName = new PlatformGroupName(adPlatformGroup);
            String platformName = platformGroupName.getPlatformName();
            int level = platformGroupName.getLevel();
            // Because the key is the group alone, a later call with the same group but another
            // unitId, appId or key gets the object built by the first call.
            if (adPlatformMap.containsKey(adPlatformGroup)) {
                return adPlatformMap.get(adPlatformGroup);
            }
            // Platforms removed by the SDK check, or never registered, fall through to null.
            if (platformFacadeMap.containsKey(platformName)) {
                String facadeClassName = platformFacadeMap.get(platformName);
                try {
                    Class cls = mClassLoader.loadClass(facadeClassName);
                    if (cls != null) {
                        // The facade must declare a (String, String, String, int) constructor,
                        // which receives appId, adPlatformKey, unitId and the parsed level.
                        Constructor constructor = cls.getDeclaredConstructor(
                                new Class[]{String.class, String.class, String.class, int.class});
                        Object obj = constructor.newInstance(
                                new Object[]{appId, adPlatformKey, unitId, level});
                        adPlatformMap.put(adPlatformGroup, (BaseSplashPlatform) obj);
                        return (BaseSplashPlatform) obj;
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    // Logged with the group name so a failed reflective build can be traced; the
                    // method then returns null.
                    Log.e(TAG, "createPlatform failed: " + adPlatformGroup, e);
                }
            }
        }
        return null;
    }


    private boolean isSdkIncluded(String adPlatformName) {
        // Two-stage check: the facade class must load, then each class listed for the name. Any
        // Throwable, such as a class load failure, gives false, and so does a name with no
        // dependency list.
        if (platformFacadeMap.containsKey(adPlatformName)) {
            String facadeClassName = platformFacadeMap.get(adPlatformName);
            try {
                Class cls = mClassLoader.loadClass(facadeClassName);
                //第一道，检测Facade类是否存在
                if (cls != null) {
                    if (platformNameClassNameMap.containsKey(adPlatformName)) {
                        String[] clsNameDep = platformNameClassNameMap.get(adPlatformName);
                        try {
                            //第二道，检测Facade类所依赖的类库是否完全引入
                            for (String className : clsNameDep) {
                                Class cls2 = mClassLoader.loadClass(className);
                                if (cls2 == null) {
                                    return false;
                                }
                            }
                            return true;
                        } catch (Throwable t) {
                        }
                    }

                }
            } catch (Throwable t) {
            }
        }
        return false;
    }


    /**
     * Fixed at construction, so callers get the same comma-separated string each time.
     */
    public String getPlatformList() {
        return adPlatformNameList;
    }
}
