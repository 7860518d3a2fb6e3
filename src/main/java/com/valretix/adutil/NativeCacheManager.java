package com.valretix.adutil;

import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.common.utils.LogUtil;
import com.valretix.factory.PlatformGroupName;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the loaded native ads, one per block and platform, until they are taken. The platforms put
 * an ad here once its files are downloaded; {@link #getNativeCache} hands it out once and removes
 * it, so the next request waits for a fresh load. Platform names are compared without their price
 * level, e.g. a "GDT2" request finds the ad a "GDT" platform put.
 */
public class NativeCacheManager {

    private static final String TAG = "ValretixAds_NativeCacheManager";

    private static volatile NativeCacheManager sInstance;

    /**
     * block id -> (platform name -> ad)
     */
    private final Map<String, Map<String, NativeAdBeanPro>> mCache = new HashMap<>();

    private NativeCacheManager() {
    }

    public static NativeCacheManager getInstance() {
        if (null == sInstance) {
            synchronized (NativeCacheManager.class) {
                if (null == sInstance) {
                    sInstance = new NativeCacheManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Caches a single-image ad of a third-party platform, converted to the form handed to the app.
     */
    public void putNativeBean(String blockId, NativeAdBean bean) {
        NativeAdBeanPro beanPro = new NativeAdBeanPro();
        beanPro.exchange(bean);
        putNativeBeanPro(blockId, beanPro);
    }

    /**
     * Caches an ad under its block and its platform name; an ad of the same block and platform
     * that was not taken yet is replaced.
     */
    public synchronized void putNativeBeanPro(String blockId, NativeAdBeanPro bean) {
        Map<String, NativeAdBeanPro> blockCache = mCache.get(blockId);
        if (null == blockCache) {
            blockCache = new HashMap<>();
            mCache.put(blockId, blockCache);
        }
        blockCache.put(baseName(bean.platformName), bean);
        LogUtil.d(TAG, "putNativeBeanPro: " + blockId + " " + bean.platformName);
    }

    /**
     * Takes the cached ad of the block and platform out of the cache.
     *
     * @return the ad, or null if none is cached
     */
    public synchronized NativeAdBeanPro getNativeCache(String blockId, String platformName) {
        Map<String, NativeAdBeanPro> blockCache = mCache.get(blockId);
        NativeAdBeanPro bean = null == blockCache ? null : blockCache.remove(baseName(platformName));
        LogUtil.d(TAG, "getNativeCache: " + blockId + " " + platformName + " -> " + (null != bean));
        return bean;
    }

    private static String baseName(String platformName) {
        return new PlatformGroupName(platformName).getPlatformName();
    }
}
