/*
 * Keeps a cache of feed ad adapters for the platforms whose adapter and SDK classes are packaged.
 * The constructor tests each platform in platformFacadeMap against the class names in
 * platformNameClassNameMap. It drops the failures from both maps and stores the survivors as a
 * comma list for getPlatformList. getPlatform returns a cached adapter or hands off to
 * createPlatform, which loads the adapter class, calls its four-String constructor and caches the
 * result; onDestroy empties the cache. The maps are plain HashMaps and no instance method is
 * synchronized.
 */
package com.valretix.factory;

import android.text.TextUtils;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.feed.BaseFeedAdAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class FeedAdFactory {
    private static volatile FeedAdFactory INSTANCE;
    private static final String TAG = "ValretixAds_" + FeedAdFactory.class.getSimpleName();

    /**
     * 以包装类name作为key，平台对应的实现类作为子类
     */
    private HashMap<String, BaseFeedAdAdapter> adPlatformMap = new HashMap<>();
    /**
     * 平台的全称列表，转化到配置文件里
     */
    private final String adPlatformNameList;
    /**
     * 限定平台为单例模式
     */
    private HashSet<String> singletonPatternPlatformSet = new HashSet<>();
    /**
     * 实现类的全路径
     */
    private HashMap<String, String> platformFacadeMap = new HashMap<>();
    /**
     * 判断是否包含SDK的类全路径
     */
    private HashMap<String, String[]> platformNameClassNameMap;
    /**
     * This factory's class loader, used for every adapter and SDK lookup. loadClass does not run
     * static initializers.
     */
    private ClassLoader mClassLoader;

    public static FeedAdFactory getInstance() {
        if (INSTANCE == null) {
            // Double-checked locking: INSTANCE is volatile, so another thread sees a fully
            // constructed factory.
            synchronized (InterstitialFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FeedAdFactory();
                }
            }
        }
        return INSTANCE;
    }

    private FeedAdFactory() {
        platformFacadeMap.put("Mobvista", "com.valretix.platform.feed.MTGFeedAdAdapter");
        platformFacadeMap.put("Toutiao", "com.valretix.platform.feed.TTFeedAdAdapter");

        //实现SDK的所有类的类名和全路径
        platformNameClassNameMap = new HashMap<>();
        platformNameClassNameMap.put("Mobvista", new String[]{"com.mintegral.msdk.out.NativeListener", "com.mintegral.msdk.out.Campaign", "com.mintegral.msdk.nativex.view.MTGMediaView"});
        platformNameClassNameMap.put("Toutiao", new String[]{"com.bytedance.sdk.openadsdk.AdSlot", "com.bytedance.sdk.openadsdk.TTAdNative", "com.bytedance.sdk.openadsdk.TTFeedAd"});

        // Must be set before the loop, because isSdkIncluded loads classes through it.
        mClassLoader = getClass().getClassLoader();
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = platformFacadeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String platformName = entry.getKey();
            // Removing through the iterator avoids ConcurrentModificationException. The SDK class
            // entry is removed too, so both maps keep the same keys.
            if (!isSdkIncluded(platformName)) {
                it.remove();
                platformNameClassNameMap.remove(platformName);
            } else {
                sb.append(platformName).append(',');
            }
        }
        // 剔除最后多余逗号
        int length = sb.length();
        // With both platforms present, the list is "Mobvista,Toutiao" (in HashMap order); with
        // none it is "".
        if (length > 0) {
            adPlatformNameList = sb.substring(0, length - 1);
        } else {
            adPlatformNameList = sb.toString();
        }
    }

    /**
     * Returns true only when the adapter class and every listed SDK class load. Any Throwable,
     * such as a NoClassDefFoundError from a missing dependency, counts as absent. An empty class
     * array would pass.
     */
    private boolean isSdkIncluded(String platformName) {
        if (!platformFacadeMap.containsKey(platformName)) {
            return false;
        }
        Class<?> platformClass;
        try {
            platformClass = mClassLoader.loadClass(platformFacadeMap.get(platformName));
            if (platformClass == null) {
                return false;
            }
            if (!platformNameClassNameMap.containsKey(platformName)) {
                return false;
            }
            String[] requiredClasses = platformNameClassNameMap.get(platformName);
            try {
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
     * Fixed in the constructor.
     */
    public String getPlatformList() {
        return adPlatformNameList;
    }

    /**
     * Looks in the cache using the key from Utils.generateUniquePlatformId(platformName, appId,
     * unitId). On a miss, or for an empty name, it calls createPlatform, which repeats the lookup
     * and returns null for an empty name.
     */
    public BaseFeedAdAdapter getPlatform(String platformName, String appId, String appKey, String unitId) {
        if (!TextUtils.isEmpty(platformName)) {
            String key=Utils.generateUniquePlatformId(platformName,appId,unitId);
            if (singletonPatternPlatformSet.contains(platformName)) {
                // 限定平台为单例模式
                key = platformName;
            }
            if (adPlatformMap.containsKey(key)) {
                return adPlatformMap.get(key);
            }
        }
        return createPlatform(platformName, appId, appKey, unitId);
    }

    public BaseFeedAdAdapter createPlatform(String platformName, String appId, String appKey, String unitId) {
        if (!TextUtils.isEmpty(platformName)) {
            // The adapter class is chosen by the parsed name from getPlatformName. The cache key
            // and the first constructor argument use the full platformName, so two full names that
            // parse to the same platform get separate adapters.
            PlatformGroupName groupName = new PlatformGroupName(platformName);
            final String adPlatform = groupName.getPlatformName();
            String key = Utils.generateUniquePlatformId(platformName,appId,unitId);
            if (singletonPatternPlatformSet.contains(platformName)) {
                // 限定平台为单例模式
                key = adPlatform;
                LogUtil.d(TAG, "该平台不能创建多实例：" + platformName);
            }
            if (adPlatformMap.containsKey(key)) {
                return adPlatformMap.get(key);
            } else {
                // Platforms dropped in the constructor, or never listed, give null and nothing is
                // cached.
                if (platformFacadeMap.containsKey(adPlatform)) {
                    // 对于同一平台，传入的参数（gameid,appkey,unitid）可能不一样
                    String platformClassName = platformFacadeMap.get(adPlatform);
                    Class<?> platformClass;
                    try {
                        platformClass = mClassLoader.loadClass(platformClassName);
                        if (platformClass == null) {
                            return null;
                        }
                        // Expects a constructor of four Strings, called as (platformName, appId,
                        // appKey, unitId).
                        Constructor<?> con = platformClass.getDeclaredConstructor(String.class, String.class, String.class, String.class);
                        Object newInstance = con.newInstance(platformName, appId, appKey, unitId);
                        // A class that is not a BaseFeedAdAdapter raises ClassCastException, which
                        // none of the catches below handle.
                        adPlatformMap.put(key, (BaseFeedAdAdapter) newInstance);
                        return (BaseFeedAdAdapter) newInstance;
                    } catch (ClassNotFoundException e) {
                        return null;
                    } catch (NoSuchMethodException e) {
                        return null;
                    } catch (IllegalAccessException e) {
                        return null;
                    } catch (InstantiationException e) {
                        return null;
                    } catch (InvocationTargetException e) {
                        // The wrapped cause is the exception thrown inside the adapter's
                        // constructor.
                        LogUtil.d(TAG, "adapter constructor failed: " + platformName + ", " + e.getCause());
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 按需释放内存
     */
    public void onDestroy() {
        // Only empties the cache; the adapters get no call. The next getPlatform for a name builds
        // a new adapter.
        adPlatformMap.clear();
    }
}
