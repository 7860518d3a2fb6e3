/*
 * Builds, once per process, a registry of video ad adapters and hands out cached instances of
 * them. The constructor probes each platform through the class loader: a platform is kept only if
 * its adapter class and every listed SDK class load. Three alias entries are folded onto their
 * base names, and the surviving names become the comma list returned by getPlatformList.
 * createPlatform builds an adapter reflectively, stores it only if its checkEnv passes, and keys
 * it by name alone for platforms in the singleton set or by name plus slot id otherwise.
 * getPlatform and getCacheReady look instances up with the same key rule, and the lifecycle
 * methods forward resume, pause, destroy and back-key events to stored adapters that implement the
 * matching interface.
 */
package com.valretix.factory;

import android.text.TextUtils;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.IBackPressed;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.IUIDisplay;
import com.valretix.platform.video.BaseVideoPlatform;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The factory to create video sdk instance.
 */
public class VideoFactory {
    private static final String TAG = "ValretixAds_" + VideoFactory.class.getSimpleName();

    /**
     * Volatile so that the unlocked read in getInstance sees a fully built factory; it is assigned
     * once and never cleared.
     */
    private static volatile VideoFactory INSTANCE;

    /**
     * The loader that defined this class; the constructor probes SDK presence through it and
     * createPlatform loads adapters through it, so both see the same set of classes.
     */
    private ClassLoader mClassLoader;

    /**
     * 已创建的视频广告平台实例
     */
    private Map<String, BaseVideoPlatform> adPlatformMap = new HashMap<>();

    /**
     * Comma-joined names of the platforms that passed the probe, fixed when the factory is built;
     * getPlatformList returns it unchanged.
     */
    private final String adPlatformNameList;

    /**
     * Names in this set are keyed in adPlatformMap without the slot id, so one instance serves
     * every slot asked for under that key.
     */
    private HashSet<String> singletonPatternPlatformSet = new HashSet<>();

    /**
     * Maps a platform name to the adapter class that createPlatform instantiates. After the
     * constructor it holds only platforms that passed the probe, and the three alias keys are
     * gone, folded into their base names.
     */
    private HashMap<String, String> platformFacadeMap = new HashMap<>();

    /**
     * 广告名称->广告平台所使用类(可能有多个)的映射：通过反射检查指定类是否存在
     * 检测方式：循环检查类是否存在。当且仅当全部存在时，判定该广告平台的SDK已经被打包。否则（某个不存在时）判定该广告平台的SDK未被打包。
     */
    private HashMap<String, String[]> platformNameClassNameMap = new HashMap<>();

    /**
     * The maps must be filled and mClassLoader set before the probe loop, because isSdkIncluded
     * reads all three.
     */
    private VideoFactory() {
        // 单例模式的广告平台
        singletonPatternPlatformSet.add("Valretix");
        singletonPatternPlatformSet.add("Valretix_YS");
        singletonPatternPlatformSet.add("Lmjoy");
        singletonPatternPlatformSet.add("Oneway");
        singletonPatternPlatformSet.add("Uniplay");
        singletonPatternPlatformSet.add("Unity");
        singletonPatternPlatformSet.add("Applovin");
        singletonPatternPlatformSet.add("Chartboost");
        singletonPatternPlatformSet.add("Supersonic");
        singletonPatternPlatformSet.add("Tapjoy");

        // 广告平台名称与类名映射
        platformFacadeMap.put("Valretix",              "com.valretix.platform.video.ValretixVideo");
        platformFacadeMap.put("Valretix_YS",           "com.valretix.platform.videonative.Valretix_YSVideo");
        platformFacadeMap.put("GDT_YS",             "com.valretix.platform.videonative.GDT_YSVideo");
        platformFacadeMap.put("GDT",                "com.valretix.platform.video.GDTVideo");
        platformFacadeMap.put("AdMob-Domestic",     "com.valretix.platform.video.AdMobDomesticVideo");
        platformFacadeMap.put("Adview",             "com.valretix.platform.video.AdviewVideo");
        platformFacadeMap.put("Apponboard",         "com.valretix.platform.video.ApponboardAd");
        platformFacadeMap.put("Inmobi",             "com.valretix.platform.video.InMobiVideo");
        platformFacadeMap.put("Lmjoy",              "com.valretix.platform.video.LmjoyVideo");
        platformFacadeMap.put("Lmjoy-Aliyun-Video", "com.valretix.platform.video.AliyunLmjoyVideo");
        platformFacadeMap.put("Mobvista",           "com.valretix.platform.video.MobvistaVideo");
        platformFacadeMap.put("Mobvista-Aliyun",    "com.valretix.platform.video.AliyunMobvistaVideo");
        platformFacadeMap.put("Oneway",             "com.valretix.platform.video.OnewayVideo");
        platformFacadeMap.put("Toutiao",            "com.valretix.platform.video.ToutiaoVideo");
        platformFacadeMap.put("Uniplay",            "com.valretix.platform.video.UniplayVideo");
        platformFacadeMap.put("Unity",              "com.valretix.platform.video.UnityVideo");
        platformFacadeMap.put("Vungle",             "com.valretix.platform.video.VungleVideo");
        platformFacadeMap.put("Baidu",              "com.valretix.platform.video.BaiduVideo");
        platformFacadeMap.put("Aliyun-common",      "com.valretix.platform.video.CommonAliyunVideo");
        platformFacadeMap.put("Adcolony",           "com.valretix.platform.video.AdcolonyVideo");
        platformFacadeMap.put("AdMob",              "com.valretix.platform.video.AdMobVideo");
        platformFacadeMap.put("Applovin",           "com.valretix.platform.video.ApplovinVideo");
        platformFacadeMap.put("Chartboost",         "com.valretix.platform.video.ChartboostVideo");
        platformFacadeMap.put("Supersonic",         "com.valretix.platform.video.IronSourceVideo");
        platformFacadeMap.put("Tapjoy",             "com.valretix.platform.video.TapjoyVideo");
        platformFacadeMap.put("Aliyun",             "com.valretix.platform.video.AliyunVideo");
        platformFacadeMap.put("Duoku",              "com.valretix.platform.video.DuokuVideo");
        platformFacadeMap.put("LenovoAd",           "com.valretix.platform.video.LenovoAdVideo");
        platformFacadeMap.put("Meizu",              "com.valretix.platform.video.ShenQiVideo");
        platformFacadeMap.put("Oppo",               "com.valretix.platform.video.OppoVideo");
        platformFacadeMap.put("Vivo",               "com.valretix.platform.video.VivoVideoAdAdapter");

        platformFacadeMap.put("Kingsoft-mi",        "com.valretix.platform.video.MiKingsoftVideo");

        // 广告平台所使用的SDK类名，检查SDK是否已经被打包
        platformNameClassNameMap.put("Valretix",               new String[]{"com.valretix.platform.video.ValretixVideo"});
        platformNameClassNameMap.put("Valretix_YS",            new String[]{"com.valretix.platform.videonative.Valretix_YSVideo"});
        platformNameClassNameMap.put("GDT_YS",              new String[]{"com.qq.e.ads.nativ.NativeAD"});
        platformNameClassNameMap.put("GDT",                 new String[]{"com.qq.e.ads.rewardvideo.RewardVideoAD"});
        platformNameClassNameMap.put("AdMob-Domestic",      new String[]{"com.google.android.gms.ads.MobileAds",
                                                                         "com.google.android.gms.ads.reward.RewardedVideoAd"});
        platformNameClassNameMap.put("Adview",              new String[]{"com.kuaiyou.loader.AdViewVideoManager"});
        platformNameClassNameMap.put("Apponboard",          new String[]{"com.apponboard.sdk.AppOnboard"});
        platformNameClassNameMap.put("Inmobi",              new String[]{"com.inmobi.ads.InMobiInterstitial"});
        platformNameClassNameMap.put("Lmjoy",               new String[]{"com.lam.video.LamVideo"});
        platformNameClassNameMap.put("Lmjoy-Aliyun-Video",  new String[]{"com.lm.videosdkshell.VideoSdk"});
        platformNameClassNameMap.put("Mobvista",            new String[]{"com.mintegral.msdk.MIntegralSDK"});
        platformNameClassNameMap.put("Mobvista-Aliyun",     new String[]{"com.mobvista.msdk.out.MVRewardVideoHandler"});
        platformNameClassNameMap.put("Oneway",              new String[]{"mobi.oneway.sdk.OnewaySdk"});
        platformNameClassNameMap.put("Toutiao",             new String[]{"com.bytedance.sdk.openadsdk.TTAdManager"
                                                                    , "com.bytedance.sdk.openadsdk.TTRewardVideoAd"
                                                                    , "com.bytedance.sdk.openadsdk.TTAdNative$RewardVideoAdListener"
                                                                    , "com.bytedance.sdk.openadsdk.TTRewardVideoAd$RewardAdInteractionListener",
                                                                    });
        platformNameClassNameMap.put("Uniplay",             new String[]{"com.uniplay.adsdk.VideoAd"});
        platformNameClassNameMap.put("Unity",               new String[]{"com.unity3d.ads.UnityAds"});
        platformNameClassNameMap.put("Baidu",               new String[]{"com.baidu.mobads.rewardvideo.RewardVideoAd"});
        platformNameClassNameMap.put("Adcolony",            new String[]{"com.adcolony.sdk.AdColony"});
        platformNameClassNameMap.put("AdMob",               new String[]{"com.google.android.gms.ads.reward.RewardedVideoAd"});
        platformNameClassNameMap.put("Applovin",            new String[]{"com.applovin.sdk.AppLovinAd"});
        platformNameClassNameMap.put("Chartboost",          new String[]{"com.chartboost.sdk.Chartboost"});
        platformNameClassNameMap.put("Supersonic",          new String[]{"com.ironsource.mediationsdk.IronSource"});
        platformNameClassNameMap.put("Tapjoy",              new String[]{"com.tapjoy.Tapjoy"});
        platformNameClassNameMap.put("Aliyun",              new String[]{"cn.sirius.nga.properties.NGAVideoController"});
        platformNameClassNameMap.put("Duoku",               new String[]{"com.duoku.alone.ssp.DuoKuAdSDK"});
        platformNameClassNameMap.put("LenovoAd",            new String[]{"com.lestore.ad.sdk.VideoAdvert"});
        platformNameClassNameMap.put("Meizu",               new String[]{"com.shenqi.sqsdk.SQVideo"});
        platformNameClassNameMap.put("Oppo",                new String[]{"com.oppo.mobad.api.ad.RewardVideoAd"});
        platformNameClassNameMap.put("Vivo",                new String[]{"com.vivo.ad.video.VideoAD"});
        platformNameClassNameMap.put("Vungle",              new String[]{"com.vungle.warren.Vungle"});

        // 阿里云
        platformNameClassNameMap.put("Aliyun-common",
                new String[]{"cn.sirius.nga.NGASDK", "cn.sirius.nga.properties.NGAVideoController"});

        // 金山联运
        platformNameClassNameMap.put("Kingsoft-mi", new String[]{"com.ksc.ad.sdk.ui.VideoAd"});

        // Assigned before the probe loop because isSdkIncluded loads every class through it.
        mClassLoader = this.getClass().getClassLoader();

        // 汇总当前有效的广告平台名称
        StringBuilder tempListBuilder = new StringBuilder();

        // This iterates a HashMap, so the order of names in adPlatformNameList follows hash order,
        // not the order of the put calls above. For example, it could come out as
        // "Unity,Valretix,AdMob".
        Iterator<Map.Entry<String, String>> iterator = platformFacadeMap.entrySet().iterator();
        // These flags record which alias platforms passed, so the remapping after the loop knows
        // whether to copy their entries onto the base name.
        boolean isAdMobDomesticIncluded = false;
        boolean isMobvistaAliyunIncluded = false;
        boolean isLmjoyAliyunIncluded = false;
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String platformName = entry.getKey();
            // Removal goes through the iterator because removing from platformFacadeMap directly
            // inside this loop would throw ConcurrentModificationException. The current key is
            // still present when isSdkIncluded runs, so its containsKey guard passes.
            if (isSdkIncluded(platformName) == false) {
                iterator.remove();
                // 非全量包，若SDK无效，则移除该广告平台
                platformNameClassNameMap.remove(platformName);
            } else {
                if ("AdMob-Domestic".equals(platformName)) {
                    isAdMobDomesticIncluded = true;
                    // AdMob-Domestic以AdMob的名称记入名单
                    tempListBuilder.append("AdMob").append(",");
                } else if ("Mobvista-Aliyun".equals(platformName)) {
                    isMobvistaAliyunIncluded = true;
                    // Mobvista-Aliyun以Mobvista的名称记入名单
                    tempListBuilder.append("Mobvista").append(",");
                } else if ("Lmjoy-Aliyun-Video".equals(platformName)) {
                    isLmjoyAliyunIncluded = true;
                    // Lmjoy-Aliyun-Video以Lmjoy的名称记入名单
                    tempListBuilder.append("Lmjoy").append(",");
                }
                else {
                    // 非全量包SDK有效，顺利保存。
                    tempListBuilder.append(platformName).append(",");
                }
            }
        }
        // This runs after the loop, so the copy survives even if AdMob's own probe failed and
        // removed it. Example: when the domestic classes load, AdMob now maps to
        // AdMobDomesticVideo and the domestic class list, and createPlatform for AdMob builds that
        // adapter.
        if (isAdMobDomesticIncluded) {
            // 替换映射关系，以便VideoFactory存储时正常执行
            platformFacadeMap.put("AdMob", platformFacadeMap.get("AdMob-Domestic"));
            platformNameClassNameMap.put("AdMob", platformNameClassNameMap.get("AdMob-Domestic"));
        }
        // The alias key is dropped whether or not it passed, so only the base name can be looked
        // up; if the alias failed, AdMob keeps whatever its own probe left.
        platformFacadeMap.remove("AdMob-Domestic");
        platformNameClassNameMap.remove("AdMob-Domestic");

        // Same remap as for AdMob: a passing Mobvista-Aliyun replaces the Mobvista entries, and
        // the alias key is removed in both cases.
        if (isMobvistaAliyunIncluded) {
            // 替换映射关系，以便VideoFactory存储时正常执行
            platformFacadeMap.put("Mobvista", platformFacadeMap.get("Mobvista-Aliyun"));
            platformNameClassNameMap.put("Mobvista", platformNameClassNameMap.get("Mobvista-Aliyun"));
        }
        platformFacadeMap.remove("Mobvista-Aliyun");
        platformNameClassNameMap.remove("Mobvista-Aliyun");

        // Same remap again, so createPlatform for Lmjoy builds AliyunLmjoyVideo whenever that
        // alias passed.
        if (isLmjoyAliyunIncluded) {
            // 替换映射关系，以便VideoFactory存储时正常执行
            platformFacadeMap.put("Lmjoy", platformFacadeMap.get("Lmjoy-Aliyun-Video"));
            platformNameClassNameMap.put("Lmjoy", platformNameClassNameMap.get("Lmjoy-Aliyun-Video"));
        }
        platformFacadeMap.remove("Lmjoy-Aliyun-Video");
        platformNameClassNameMap.remove("Lmjoy-Aliyun-Video");


        // Every appended name ends with a comma, so only the last one is trimmed. For example,
        // "Valretix,Unity," becomes "Valretix,Unity". When no SDK was found, the list stays "".
        int length = tempListBuilder.length();
        if (length > 0) {
            // 去掉末尾多余的逗号
            tempListBuilder.deleteCharAt(length - 1);
        }
        // 拼好当前支持广告的字符串
        adPlatformNameList = tempListBuilder.toString();
    }

    /**
     * 检查广告平台的外观类及其SDK所需的类是否都能被加载。
     *
     * @param platformName 待检查的广告平台名称：需要与VideoFactory中广告平台名称一致。
     * @return true：全部类都可加载；false：有类无法加载或该平台未登记。
     */
    private boolean isSdkIncluded(String platformName) {
        // 当facadeMap中已经不包含这个广告平台了，说明该广告平台不可用。
        if (!platformFacadeMap.containsKey(platformName)) {
            return false;
        }
        // ClassLoader.loadClass throws ClassNotFoundException instead of returning null, so the
        // catch clauses decide most failures. Catching Throwable also turns linkage errors, such
        // as those from a facade whose SDK classes are missing, into false. loadClass only loads a
        // class and does not initialize it, so probing starts no SDK code.
        try {
            // 先验证广告SDK外观类是否有效：它也可能不存在
            Class adFacadeClass = mClassLoader.loadClass(platformFacadeMap.get(platformName));
            if (adFacadeClass == null) {
                return false;
            }

            // A platform that has a facade but no class list counts as absent.
            if (!platformNameClassNameMap.containsKey(platformName)) {
                return false;
            }
            String[] classNames = platformNameClassNameMap.get(platformName);

            // 循环加载广告SDK所要求的类，若有类不存在则不可用
            try {
                // Every listed class must load. For Toutiao all four names must be found, and the
                // first one missing ends the probe with false.
                for (String className : classNames) {
                    Class useClass = mClassLoader.loadClass(className);
                    if (useClass == null) {
                        return false;
                    }
                }
                return true;
            } catch (Throwable e) {
                // 这个异常不用处理，用于检测广告SDK在集成方是否存在,打印log也没有意义
                return false;
            }
        } catch (Throwable e) {
            // ClassNotFoundException：can NOT find ad facade-class in non-full ad sdk;
            return false;
        }
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the factory exists, and the
     * second check inside the lock stops two threads from both running the probing constructor.
     */
    public static VideoFactory getInstance() {
        if (null == INSTANCE) {
            synchronized (VideoFactory.class) {
                if (null == INSTANCE) {
                    INSTANCE = new VideoFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Get the cache ready status of a certain video platform by uniquely id.
     *
     * @param platformName The actual video platform name.
     * @param slotId       The slot id bound to the certain platform.
     * @return The cache ready status.
     */
    public boolean getCacheReady(String platformName, String slotId) {
        // Nothing is ready until some platform has been created. The key rule matches
        // createPlatform: the name alone for singleton platforms, name plus slot id for the rest.
        boolean ready = false;
        if (!adPlatformMap.isEmpty()) {
            String uniqueId = Utils.generateUniquePlatformKey(platformName, slotId);
            if (singletonPatternPlatformSet.contains(new PlatformGroupName(platformName).getPlatformName())) {
                uniqueId = platformName;
            }

            // An adapter that was created but failed checkEnv is never stored, so it reads as not
            // ready here.
            if (adPlatformMap.containsKey(uniqueId)) {
                // 状态码2表示缓存已就绪
                ready = (adPlatformMap.get(uniqueId).getStatusCode() == 2);
            }
        }
        return ready;
    }

    /**
     * Get one platform instance by name.
     * If there is no suitable platform instance, null will be returned.
     *
     * @param platformName The name of the platform to be got.
     * @param slotId       The slot id bound to the certain platform.
     * @return The instance of one platform.
     */
    public synchronized BaseVideoPlatform getPlatform(String platformName, String slotId) {
        // An empty or null name gives null without touching the map; otherwise the key follows the
        // same rule as getCacheReady, and a miss also gives null.
        if (!TextUtils.isEmpty(platformName)) {
            String uniqueId = Utils.generateUniquePlatformKey(platformName, slotId);
            if (singletonPatternPlatformSet.contains(new PlatformGroupName(platformName).getPlatformName())) {
                uniqueId = platformName;
            }

            if (adPlatformMap.containsKey(uniqueId)) {
                return adPlatformMap.get(uniqueId);
            }
        }
        return null;
    }


    private void checkEnvAndSave(String platformName, String slotId, BaseVideoPlatform videoPlatform) {

        // checkEnv runs on the newly built adapter before it is stored. An adapter that fails is
        // not cached, but createPlatform still returns it to the caller, and the next call for
        // that key builds a new one.
        boolean envAvailable = videoPlatform.checkEnv();
        if (envAvailable) {
            // If some requirements are not satisfied, the platform will not be used.
            String uniqueId = Utils.generateUniquePlatformKey(platformName, slotId);
            if (singletonPatternPlatformSet.contains(new PlatformGroupName(platformName).getPlatformName())) {
                uniqueId = platformName;
            }
            adPlatformMap.put(uniqueId, (videoPlatform));
        } else {
            adPlatformMap.remove(platformName);
            LogUtil.w(TAG, "The third-party platform " + platformName + " exist, but the requirement check failed.");
        }
    }

    /**
     * Create one new platform instance by name.
     *
     * @param platformNameLevel The name of the platform to be created, combined with its level.
     * @param appId             The appId of the platform to be created.
     * @param appKey            The appKey of the platform to be created.
     * @param slotId            The slot id bound to the certain platform.
     * @return The new created instance of one platform.
     */
    public synchronized BaseVideoPlatform createPlatform(String platformNameLevel, String appId, String appKey, String slotId) {
        // Synchronized: preloads start from the config answer's thread and the main thread at
        // once, and each key must get one instance.
        if (!TextUtils.isEmpty(platformNameLevel)) {
            // 解析广告平台名称-level，正常情况下分为两部分：平台名称、等级
            PlatformGroupName tool = new PlatformGroupName(platformNameLevel);
            // The parsed name selects the adapter class, and the parsed level goes to the adapter
            // constructor.
            String platformName = tool.getPlatformName();
            int level = tool.getLevel();

            // The singleton check uses the parsed name, and the key the combined name-level string:
            // one instance per level of a singleton platform. getPlatform and getCacheReady find
            // the instance only when they are passed that same string.
            String uniqueId = Utils.generateUniquePlatformKey(platformNameLevel, slotId);
            if (singletonPatternPlatformSet.contains(platformName)) {
                LogUtil.d(TAG, "该平台不能创建多实例：" + platformNameLevel);
                uniqueId = platformNameLevel;
            }

            // An existing instance wins, and the appId, appKey and level from this call are
            // ignored. Example: if a slot's adapter was created and is then requested again with a
            // new appKey, the first instance comes back unchanged.
            if (adPlatformMap.containsKey(uniqueId)) {
                return adPlatformMap.get(uniqueId);
            }

            // Names that failed the probe, and alias keys, are no longer in platformFacadeMap, so
            // they fall through to null.
            if (platformFacadeMap.containsKey(platformName)) {
                String adFacadeClassName = platformFacadeMap.get(platformName);
                try {
                    Class adFacadeClass = mClassLoader.loadClass(adFacadeClassName);
                    if (adFacadeClass == null) {
                        return null;
                    }
                    // Every adapter must declare a constructor taking (String, String, String,
                    // int) for appId, appKey, slotId and level; without it, NoSuchMethodException
                    // is caught and null is returned.
                    Constructor<BaseVideoPlatform> constructor = adFacadeClass.
                            getDeclaredConstructor(String.class, String.class, String.class, int.class);
                    // Exceptions thrown inside the adapter constructor arrive wrapped in
                    // InvocationTargetException and are caught below. Errors from class linking,
                    // and anything thrown by checkEnv, are not in the catch list and reach the
                    // caller.
                    BaseVideoPlatform videoPlatform = constructor.newInstance(appId, appKey, slotId, level);
                    checkEnvAndSave(platformNameLevel, slotId, videoPlatform);
                    return videoPlatform;
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    // 正常情况不会出现
                    LogUtil.d(TAG, "adapter constructor failed: " + platformNameLevel + ", " + e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The actual video platform names supported by Valretix.
     */
    public String getPlatformList() {
        return adPlatformNameList;
    }

    /**
     * Forwards resume to each stored adapter that implements IUIDisplay, in hash order. One try
     * covers the whole loop, so an exception from one adapter skips the rest.
     */
    public void onResume() {
        try {
            for (BaseVideoPlatform videoPlatform : adPlatformMap.values()) {
                if (videoPlatform instanceof IUIDisplay) {
                    ((IUIDisplay) videoPlatform).onResume();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as onResume: one exception ends the loop for the adapters after it.
     */
    public void onPause() {
        try {
            for (BaseVideoPlatform videoPlatform : adPlatformMap.values()) {
                if (videoPlatform instanceof IUIDisplay) {
                    ((IUIDisplay) videoPlatform).onPause();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls onDestroy on each stored IUIDestroy adapter but leaves them in adPlatformMap, so later
     * lookups still return the same instances.
     */
    public void onDestroy() {
        try {
            for (BaseVideoPlatform videoPlatform : adPlatformMap.values()) {
                if (videoPlatform instanceof IUIDestroy) {
                    ((IUIDestroy) videoPlatform).onDestroy();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first adapter, in hash order, that implements IBackPressed and has a name starting
     * with Vivo is asked, and its answer is returned. False means no adapter matched or an
     * exception was caught.
     */
    public boolean onBackPressed() {
        try {
            for (BaseVideoPlatform videoPlatform : adPlatformMap.values()) {
                if (videoPlatform instanceof IBackPressed) {
                    if (!TextUtils.isEmpty(videoPlatform.getPlatformName())) {
                        // 返回键只交给第一个Vivo平台处理
                        if (videoPlatform.getPlatformName().startsWith("Vivo")) {
                            return ((IBackPressed) videoPlatform).onBackPressed();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
