/*
 * Turns an ad platform name into a banner adapter instance and reports which platforms have their
 * SDK packaged. createBanner looks the name up in platformReflectMap and builds the adapter by
 * reflection. getAdsList tests each name's marker class from platformCheckMap. Both paths delete a
 * name from platformReflectMap when they fail. Because the factory is one lazily created shared
 * instance, that name then stays unavailable: later createBanner calls return null for it and
 * getAdsList skips it.
 */
package com.valretix.factory;

import android.text.TextUtils;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc banner广告工厂类，用于调用到具体的渠道实现类
 */
public class BannerFactory {
    private static BannerFactory INSTANCE;
    private static final String TAG = "ValretixAds_" + BannerFactory.class.getSimpleName();
    /**
     * Maps a platform name to its adapter class name. After construction, entries are removed from
     * it but never added.
     */
    private Map<String, String> platformReflectMap = new ConcurrentHashMap<>();

    /**
     * Maps a platform name to a class from that platform's SDK, used only as a presence check. It
     * is not changed after the constructor.
     */
    private Map<String, String> platformCheckMap = new ConcurrentHashMap<>();

    public static BannerFactory get() {
        if (INSTANCE == null) {
            INSTANCE = new BannerFactory();
        }
        return INSTANCE;
    }

    private BannerFactory() {
        platformReflectMap.put("Toutiao", "com.valretix.platform.banner.ToutiaoBanner");
        platformReflectMap.put("AdMob", "com.valretix.platform.banner.AdMobDomesticBanner");
        platformReflectMap.put("GDT", "com.valretix.platform.banner.GDTBanner");

        platformCheckMap.put("Toutiao","com.bytedance.sdk.openadsdk.TTAdManager");
        platformCheckMap.put("GDT","com.qq.e.ads.banner.BannerView");
        platformCheckMap.put("AdMob","com.google.android.gms.ads.AdView");
    }

    /**
     * 创建平台对象
     *
     * @param platform 平台名
     * @return 广告对象
     */
    public BaseBannerPlatform createBanner(String platform, String appKey, String appSecret, String thirdBlockId) {
        // 创建对应对象
        String reflectClass = platformReflectMap.get(platform);
        // Unknown names, and names already removed, return null without logging.
        if (reflectClass == null || TextUtils.isEmpty(reflectClass)) {
            return null;
        }
        BaseBannerPlatform baseBannerPlatform = null;
        try {
            Class<?> platformClass = Class.forName(reflectClass);
            // Needs a public constructor taking three Strings. It is called with appKey, appSecret
            // and thirdBlockId in that order.
            Constructor<?> con = platformClass.getConstructor(String.class, String.class, String.class);
            Object newInstance = con.newInstance(appKey, appSecret, thirdBlockId);
            if (newInstance instanceof BaseBannerPlatform) {
                baseBannerPlatform = (BaseBannerPlatform) newInstance;
                return baseBannerPlatform;
            } else {
                LogUtil.w(TAG, "Cannot convert type BaseBannerPlatform");
            }
        } catch (ClassNotFoundException classEx) {
            LogUtil.w(TAG, classEx.getClass().getSimpleName());
        } catch (Exception e) {
            LogUtil.w(TAG, e.getClass().getSimpleName());
        }
        // Reached when the object is not a BaseBannerPlatform or any exception was thrown. The
        // platform is then dropped for the rest of this instance's life.
        removePlatform(platform);
        return null;
    }

    public String getAdsList() {
        StringBuilder platformListBuilder = new StringBuilder();

        // ConcurrentHashMap's key iterator tolerates isPlatformInSdk removing entries during the
        // loop. Example: if only the GDT marker class loads, the result is "GDT" and Toutiao and
        // AdMob are removed from the map.
        Iterator<String> iterator = platformReflectMap.keySet().iterator();
        while (iterator.hasNext()) {
            String platform = iterator.next();
            if (isPlatformInSdk(platform)) {
                platformListBuilder.append(platform);
                platformListBuilder.append(",");
            }
        }
        // 剔除最后多余逗号
        if (platformListBuilder.length() > 1) {
            // An empty builder is skipped and gives "". Otherwise the last comma goes, so "GDT,"
            // becomes "GDT".
            int lastDimIndex = platformListBuilder.lastIndexOf(",");
            if (lastDimIndex != -1)
                platformListBuilder.delete(lastDimIndex, lastDimIndex + 1);
        }
        return platformListBuilder.toString();
    }

    /**
     * 判断对应平台是否内置SDK，若无则清除子类
     */
    private boolean isPlatformInSdk(String platformName) {
        try {
            String className = platformCheckMap.get(platformName);
            // A name with no marker class counts as absent and is removed.
            if(TextUtils.isEmpty(className)){
                removePlatform(platformName);
                return false;
            }
            // Class.forName throws rather than returning null, and it initializes the class. Only
            // ClassNotFoundException is caught below; other throwables reach the caller.
            Class<?> platformClass = Class.forName(className);
            if (platformClass != null) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            removePlatform(platformName);
            LogUtil.w(TAG, "ClassNotFoundException : " + platformName);
        }
        return false;
    }

    /**
     * 移除对应要剔除的平台子类
     */
    private void removePlatform(String platformName) {
        platformReflectMap.remove(platformName);
    }
}
