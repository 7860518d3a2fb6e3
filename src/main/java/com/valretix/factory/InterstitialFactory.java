/*
 * Resolves interstitial ad platform names to adapter instances, builds each adapter by reflection
 * and caches it, and passes activity lifecycle calls to the cached adapters. The constructor
 * registers adapter class names and the SDK classes each adapter needs. It then drops platforms
 * whose classes do not load, merges AdMob-Domestic into AdMob and fixes the reported list.
 * createPlatform builds or reuses an adapter under a key made from the name and block id, or under
 * the bare parsed name for platforms in singletonPatternPlatformSet. getPlatform only reads that
 * cache. onResume, onPause and onDestroy walk the cache without removing anything.
 */
package com.valretix.factory;

import android.text.TextUtils;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.IUIDisplay;
import com.valretix.platform.interstitial.BasePlatform;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class InterstitialFactory {
    /**
     * volatile, so the double-checked getInstance hands other threads a fully constructed factory.
     */
    private static volatile InterstitialFactory INSTANCE;
    private static final String TAG = "ValretixAds_" + InterstitialFactory.class.getSimpleName();

    /**
     * 以包装类name作为key，平台对应的实现类作为子类
     */
    private HashMap<String, BasePlatform> adPlatformMap = new HashMap<>();
    /**
     * 平台的全称列表，转化到配置文件里
     */
    private final String adPlatformNameList;
    /**
     * 限定平台为单例模式
     */
    private HashSet<String> singletonPatternPlatformSet = new HashSet<>();
    /**
     * 接入平台类全路径
     */
    private HashMap<String, String> platformFacadeMap;
    /**
     * 判断是否包含SDK的类全路径
     */
    private HashMap<String, String[]> platformNameClassNameMap;
    /**
     * This factory's class loader. It is set in the constructor before the availability loop,
     * which depends on it.
     */
    private ClassLoader mClassLoader;

    /**
     * Only the first caller that finds INSTANCE null inside the lock builds the factory, so the
     * class scan in the constructor runs once for the class.
     */
    public static InterstitialFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (InterstitialFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new InterstitialFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Order matters here. Both maps must be filled before the scan, and the AdMob merge must come
     * after it, because the merge depends on whether AdMob-Domestic passed.
     */
    private InterstitialFactory() {
        // 不能创建多实例的平台
        singletonPatternPlatformSet.add("Valretix");
        // Entries are matched against the parsed platform name. All block ids of one of these
        // platforms therefore share one cached adapter.
        singletonPatternPlatformSet.add("Valretix_YS");
        singletonPatternPlatformSet.add("Adview");
        singletonPatternPlatformSet.add("Oneway");
        singletonPatternPlatformSet.add("Uniplay");
        singletonPatternPlatformSet.add("Baidu");
        singletonPatternPlatformSet.add("Applovin");



        singletonPatternPlatformSet.add("Supersonic");

        platformFacadeMap = new HashMap<>();

        // 实现SDK的所有类的全路径
        platformNameClassNameMap = new HashMap<>();

        // 接入映射
        platformFacadeMap.put("Valretix", "com.valretix.platform.interstitial.ValretixInterstitial");
        platformFacadeMap.put("Valretix_YS", "com.valretix.platform.interstitialnative.Valretix_YSInterstitial");
        platformFacadeMap.put("GDT", "com.valretix.platform.interstitial.GDTInterstitial");
        platformFacadeMap.put("GDT_YS", "com.valretix.platform.interstitialnative.GDT_YSInterstitial");
        platformFacadeMap.put("Toutiao", "com.valretix.platform.interstitial.ToutiaoInterstitial");
        platformFacadeMap.put("Toutiao_YS", "com.valretix.platform.interstitialnative.Toutiao_YSInterstitial");
        platformFacadeMap.put("Toutiao-CY", "com.valretix.platform.interstitial.ToutiaoVideoInterstitial");
        platformFacadeMap.put("Uniplay", "com.valretix.platform.interstitial.UniplayInterstitial");
        platformFacadeMap.put("Mobvista", "com.valretix.platform.interstitial.MobvistaInterstitial");
        platformFacadeMap.put("Mobvista-CY", "com.valretix.platform.interstitial.MobvistaVideoInterstitial");
        platformFacadeMap.put("Aliyun-common", "com.valretix.platform.interstitial.CommonAliyunInterstitial");
        platformFacadeMap.put("Inmobi", "com.valretix.platform.interstitial.InmobiInterstitial");
        platformFacadeMap.put("Adview", "com.valretix.platform.interstitial.AdviewInterstitial");
        platformFacadeMap.put("AdMob-Domestic", "com.valretix.platform.interstitial.AdMobDomesticInterstitial");
        platformFacadeMap.put("Oneway", "com.valretix.platform.interstitial.OnewayVideoInterstitial");
        platformFacadeMap.put("Baidu", "com.valretix.platform.interstitial.BaiduInterstitial");
        platformFacadeMap.put("AdMob", "com.valretix.platform.interstitial.AdMobInterstitial");
        platformFacadeMap.put("Applovin", "com.valretix.platform.interstitial.ApplovinInterstitial");
        platformFacadeMap.put("Chartboost", "com.valretix.platform.interstitial.ChartBoostInterstitial");
        platformFacadeMap.put("Facebook", "com.valretix.platform.interstitial.FacebookInterstitial");
        platformFacadeMap.put("Supersonic", "com.valretix.platform.interstitial.IronSourceInterstitial");
        platformFacadeMap.put("Aliyun", "com.valretix.platform.interstitial.AliyunInterstitial");
        platformFacadeMap.put("Duoku", "com.valretix.platform.interstitial.DuokuInterstitial");
        platformFacadeMap.put("LenovoAd", "com.valretix.platform.interstitial.LenovoInterstitial");
        platformFacadeMap.put("Meizu", "com.valretix.platform.interstitial.ShenQiInterstitial");
        platformFacadeMap.put("Oppo", "com.valretix.platform.interstitial.OppoInterstitial");
        platformFacadeMap.put("Vivo", "com.valretix.platform.interstitial.VivoInterstitial");
        platformFacadeMap.put("Xiaomi", "com.valretix.platform.interstitial.MiInterstitial");

        // 是否包含SDK
        platformNameClassNameMap.put("Valretix", new String[]{"com.valretix.platform.interstitial.ValretixInterstitial"});
        // For Valretix and Valretix_YS the check class is the implementation class itself, so they count
        // as present whenever that class is packaged.
        platformNameClassNameMap.put("Valretix_YS", new String[]{"com.valretix.platform.interstitialnative.Valretix_YSInterstitial"});
        // For the other platforms, the check names classes from the ad SDK itself, so a packaged
        // adapter whose SDK is missing is dropped.
        platformNameClassNameMap.put("GDT", new String[]{"com.qq.e.ads.interstitial.InterstitialAD"});
        platformNameClassNameMap.put("GDT_YS", new String[]{"com.qq.e.ads.nativ.NativeAD"});
        // The Toutiao variants share TTAdManager, but each also needs the class for its own ad
        // type. One SDK build can therefore enable some variants and not others.
        platformNameClassNameMap.put("Toutiao", new String[]{"com.bytedance.sdk.openadsdk.TTAdManager", "com.bytedance.sdk.openadsdk.TTInteractionAd", "com.bytedance.sdk.openadsdk.TTAdNative$InteractionAdListener"});
        platformNameClassNameMap.put("Toutiao_YS", new String[]{"com.bytedance.sdk.openadsdk.TTAdManager", "com.bytedance.sdk.openadsdk.TTAdNative", "com.bytedance.sdk.openadsdk.TTNativeAd"});
        platformNameClassNameMap.put("Toutiao-CY", new String[]{"com.bytedance.sdk.openadsdk.TTAdManager", "com.bytedance.sdk.openadsdk.TTAdNative", "com.bytedance.sdk.openadsdk.TTFullScreenVideoAd"});
        platformNameClassNameMap.put("Uniplay", new String[]{"com.uniplay.adsdk.InterstitialAd"});
        platformNameClassNameMap.put("Mobvista", new String[]{"com.mintegral.msdk.MIntegralSDK"});
        platformNameClassNameMap.put("Mobvista-CY", new String[]{"com.mintegral.msdk.MIntegralSDK"});
        platformNameClassNameMap.put("Aliyun-common", new String[]{"cn.sirius.nga.NGASDK", "cn.sirius.nga.properties.NGAInsertController"});
        platformNameClassNameMap.put("Inmobi", new String[]{"com.inmobi.sdk.InMobiSdk", "com.inmobi.ads.InMobiInterstitial"});
        platformNameClassNameMap.put("Adview", new String[]{"com.kuaiyou.loader.AdViewInstlManager"});
        // AdMob and AdMob-Domestic check the same SDK class, so they differ only in whether their
        // adapter class is packaged.
        platformNameClassNameMap.put("AdMob-Domestic", new String[]{"com.google.android.gms.ads.InterstitialAd"});
        platformNameClassNameMap.put("Oneway", new String[]{"mobi.oneway.sdk.OnewaySdk"});
        platformNameClassNameMap.put("Baidu", new String[]{"com.baidu.mobads.InterstitialAd"});
        platformNameClassNameMap.put("AdMob", new String[]{"com.google.android.gms.ads.InterstitialAd"});
        platformNameClassNameMap.put("Applovin", new String[]{"com.applovin.sdk.AppLovinSdk"});
        platformNameClassNameMap.put("Chartboost", new String[]{"com.chartboost.sdk.Chartboost"});
        platformNameClassNameMap.put("Facebook", new String[]{"com.facebook.ads.InterstitialAd"});
        platformNameClassNameMap.put("Supersonic", new String[]{"com.ironsource.mediationsdk.IronSource"});
        platformNameClassNameMap.put("Aliyun", new String[]{"cn.sirius.nga.properties.NGAInsertController"});
        platformNameClassNameMap.put("Duoku", new String[]{"com.duoku.alone.ssp.DuoKuAdSDK"});
        platformNameClassNameMap.put("LenovoAd", new String[]{"com.lestore.ad.sdk.Interstitial"});
        platformNameClassNameMap.put("Meizu", new String[]{"com.shenqi.sqsdk.SQInterstitial"});
        platformNameClassNameMap.put("Oppo", new String[]{"com.oppo.mobad.api.ad.InterstitialAd"});
        platformNameClassNameMap.put("Vivo", new String[]{"com.vivo.mobilead.manager.VivoAdManager"});
        platformNameClassNameMap.put("Xiaomi", new String[]{"com.miui.zeus.mimo.sdk.ad.IAdWorker"});



        mClassLoader = getClass().getClassLoader();
        StringBuilder sb = new StringBuilder();
        boolean hasAdMobDomesticSDK = false;
        Iterator<Map.Entry<String, String>> it = platformFacadeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String platformName = entry.getKey();
            // Failed platforms leave both maps through the iterator, which avoids
            // ConcurrentModificationException.
            if (!isSdkIncluded(platformName)) {
                it.remove();
                platformNameClassNameMap.remove(platformName);
                continue;
            }
            // If both AdMob and AdMob-Domestic pass, "AdMob" is appended twice, e.g.
            // "AdMob,GDT,AdMob".
            if ("AdMob-Domestic".equals(platformName)) {
                hasAdMobDomesticSDK = true;
                // 国内版AdMob以AdMob的名字上报
                sb.append("AdMob").append(",");
            } else {
                sb.append(platformName).append(",");
            }
        }

        // From here on, createPlatform for "AdMob" builds the domestic adapter with the domestic
        // check classes. Without the domestic adapter, AdMob keeps its own entries if they passed.
        if (hasAdMobDomesticSDK) {
            // 以国内版AdMob的实现替换AdMob
            platformFacadeMap.put("AdMob", platformFacadeMap.get("AdMob-Domestic"));
            platformNameClassNameMap.put("AdMob", platformNameClassNameMap.get("AdMob-Domestic"));
        }
        // 移除AdMob-Domestic条目
        platformFacadeMap.remove("AdMob-Domestic");
        // Removed in either case, so "AdMob-Domestic" can no longer be created by that name;
        // callers ask for "AdMob".
        platformNameClassNameMap.remove("AdMob-Domestic");

        // अंतिम अतिरिक्त कोमा निकालें
        int length = sb.length();
        // Drops the trailing comma, so "Valretix,GDT," becomes "Valretix,GDT". With no platforms the
        // list is "". Order follows HashMap iteration, not insertion.
        if (length > 0) {
            adPlatformNameList = sb.substring(0, length - 1);
        } else {
            adPlatformNameList = sb.toString();
        }
    }

    /**
     * Requires the adapter class, and then each listed class, to load. A missing check entry, a
     * ClassNotFoundException or an error from a missing dependency all give false.
     */
    private boolean isSdkIncluded(String platformName) {

        if (!platformFacadeMap.containsKey(platformName)) {
            return false;
        }

        Class<?> platformClass;
        try {
            // 加载平台实现类
            platformClass = mClassLoader.loadClass(platformFacadeMap.get(platformName));
            if (platformClass == null) {
                return false;
            }

            // 检查是否配置了依赖的SDK类
            if (!platformNameClassNameMap.containsKey(platformName)) {
                return false;
            }

            String[] requiredClasses = platformNameClassNameMap.get(platformName);
            try {
                // Example: for Toutiao_YS, if TTAdManager and TTAdNative load but TTNativeAd does
                // not, loadClass throws and the platform counts as absent.
                for (String clsName : requiredClasses) {
                    if (mClassLoader.loadClass(clsName) == null) {
                        return false;
                    }
                }
                return true;
            } catch (Throwable e) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 获取已接入的平台列表
     */
    public String getPlatformList() {
        // Built once in the constructor; later changes to the cache do not affect it.
        return adPlatformNameList;
    }

    /**
     * प्लेटफ़ॉर्म वर्ग पुनर्प्राप्त करें
     */
    public synchronized BasePlatform getPlatform(String platformName, String unionId) {
        // Reads the cache only and returns null on a miss. unionId must equal the
        // thirdPartyBlockId passed to createPlatform for the keys to match. Singleton platforms
        // are found by their parsed name whatever unionId is.
        if (!TextUtils.isEmpty(platformName)) {
            String key = Utils.generateUniquePlatformKey(platformName, unionId);
            String adPlatform = new PlatformGroupName(platformName).getPlatformName();
            if (singletonPatternPlatformSet.contains(adPlatform)) {
                // सिंगलटन पैटर्न के लिए सीमित प्लेटफार्म
                key = adPlatform;
            }
            if (adPlatformMap.containsKey(key)) {
                return adPlatformMap.get(key);
            }
        }
        return null;
    }

    /**
     * प्लेटफ़ॉर्म क्लास बनाएं
     */
    public synchronized BasePlatform createPlatform(String currentAdPlatform, String appKey, String appSecret, String thirdPartyBlockId) {
        // Synchronized: preloads start from the config answer's thread and the main thread at
        // once, and each key must get one instance.
        if (!TextUtils.isEmpty(currentAdPlatform)) {
            // 解析平台分组名
            PlatformGroupName platformGroup = new PlatformGroupName(currentAdPlatform);
            // 平台名
            final String adPlatform = platformGroup.getPlatformName();
            // 策略等级
            int strategyLevel = platformGroup.getLevel();
            // union id
            String key = Utils.generateUniquePlatformKey(currentAdPlatform, thirdPartyBlockId);
            // Example: for a name whose parsed platform is Baidu, any block id maps to key
            // "Baidu". Later calls then get the first adapter, with the appKey and appSecret it
            // was built with.
            if (singletonPatternPlatformSet.contains(adPlatform)) {
                // 限定平台为单例模式
                key = adPlatform;
                LogUtil.d(TAG, "该平台不能创建多实例：" + currentAdPlatform);
            }
            // A cache hit ignores the new appKey, appSecret and level arguments.
            if (adPlatformMap.containsKey(key)) {
                return adPlatformMap.get(key);
            } else {
                // Names dropped in the constructor, AdMob-Domestic and unknown names return null.
                if (platformFacadeMap.containsKey(adPlatform)) {
                    // 对于同一平台，传入的参数可能不一样
                    String platformClassName = platformFacadeMap.get(adPlatform);
                    Class<?> platformClass;
                    try {
                        platformClass = mClassLoader.loadClass(platformClassName);
                        if (platformClass == null) {
                            return null;
                        }

                        // Implementation classes need a constructor taking (String, String,
                        // String, int) for appKey, appSecret, thirdPartyBlockId and strategy level. Any
                        // reflection failure returns null and caches nothing.
                        Constructor<?> con = platformClass.getDeclaredConstructor(String.class, String.class, String.class, int.class);
                        Object newInstance = con.newInstance(appKey, appSecret, thirdPartyBlockId, strategyLevel);
                        // A class that is not a BasePlatform raises ClassCastException, which is
                        // not caught here.
                        adPlatformMap.put(key, (BasePlatform) newInstance);
                        return (BasePlatform) newInstance;
                    } catch (ClassNotFoundException e) {
                        return null;
                    } catch (NoSuchMethodException e) {
                        return null;
                    } catch (IllegalAccessException e) {
                        return null;
                    } catch (InstantiationException e) {
                        return null;
                    } catch (InvocationTargetException e) {
                        // The cause is the exception thrown inside the adapter's constructor.
                        // Since nothing was cached, a later call tries again.
                        LogUtil.d(TAG, "adapter constructor failed: " + currentAdPlatform + ", " + e.getCause());
                        return null;
                    }
                }
            }
        }
        return null;
    }

    // ************************* onActivity功能同步******************************************

    /**
     * 恢复模块
     */
    public void onResume() {
        // Only adapters implementing IUIDisplay are called. A Throwable from one adapter ends the
        // loop: with three adapters and the second failing, the third is not resumed. This method
        // is not synchronized, so it can overlap with createPlatform adding to the map.
        try {
            for (BasePlatform basePlatform : adPlatformMap.values()) {
                if (basePlatform instanceof IUIDisplay) {
                    ((IUIDisplay) basePlatform).onResume();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停模块
     */
    public void onPause() {
        // Works like onResume, including stopping at the first Throwable.
        try {
            for (BasePlatform basePlatform : adPlatformMap.values()) {
                if (basePlatform instanceof IUIDisplay) {
                    ((IUIDisplay) basePlatform).onPause();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放模块
     */
    public void onDestroy() {
        // Calls onDestroy on adapters implementing IUIDestroy but leaves them in adPlatformMap.
        // getPlatform and createPlatform still return those same instances afterwards.
        try {
            for (BasePlatform basePlatform : adPlatformMap.values()) {
                if (basePlatform instanceof IUIDestroy) {
                    ((IUIDestroy) basePlatform).onDestroy();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
