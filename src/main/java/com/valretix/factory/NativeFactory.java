/*
 * Builds and caches native ad platform objects behind one lazily created shared instance. The
 * private constructor uses the class loader to check which platform facade classes and their SDK
 * classes load. It drops the rest from both lookup maps and records the survivors as a
 * comma-separated list. createPlatform splits a group such as "GDT2" into a name and a level,
 * instantiates the facade by reflection and caches it under "group:unitId". getPlatform only reads
 * that cache, and onDestory empties it.
 */
package com.valretix.factory;

import android.text.TextUtils;

import com.valretix.platform.nativead.BaseNativePlatform;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 广告平台构造工厂，双重校验锁单例
 */
public class NativeFactory {

    /**
     * 双重校验锁获取单例
     */
    private static volatile NativeFactory INSTANCE ;

    /**
     * 存放支持的广告平台和SDK检查类
     */
    private HashMap<String, String> platformFacadeMap = new HashMap<>();

    /**
     * 存放广告平台名称与广告平台SDK的映射关系
     */
    private HashMap<String, String[]> platformNameClassNameMap = new HashMap<>();

    /**
     * 存放广告平台实例
     */
    private HashMap<String,BaseNativePlatform> mPlatformMap = new HashMap<>();

    /**
     * Loader of this factory's class, used for every class lookup; it has to be assigned before
     * the SDK check loop in the constructor runs.
     */
    private ClassLoader mClassLoader ;

    /**
     * 平台名称列表，以英文半角为分隔符，格式：VALRETIX,GDT
     */
    private final String adPlatformNameList;

    /**
     * 双重校验锁获取单例
     * @return
     */
    public static NativeFactory getInstance(){
        // The unlocked check lets calls after creation skip the lock, and the locked recheck stops
        // two threads that both saw null from each building a factory; volatile makes the finished
        // object visible to other threads.
        if (INSTANCE==null){
            synchronized (NativeFactory.class){
                if (INSTANCE==null){
                    INSTANCE = new NativeFactory();
                }
            }
        }
        return INSTANCE ;
    }

    private NativeFactory(){
        platformFacadeMap.put("Valretix","com.valretix.platform.nativead.ValretixNative");
        platformFacadeMap.put("GDT","com.valretix.platform.nativead.GDTNative");
        platformFacadeMap.put("Inmobi","com.valretix.platform.nativead.InmobiNative");
        platformFacadeMap.put("Uniplay","com.valretix.platform.nativead.UniplayNative");
        platformFacadeMap.put("Oppo", "com.valretix.platform.nativead.OppoNative");
        platformFacadeMap.put("Vivo", "com.valretix.platform.nativead.VivoNative");

        platformNameClassNameMap.put("Valretix",new String[]{"com.valretix.platform.nativead.ValretixNative"});
        platformNameClassNameMap.put("GDT",new String[]{"com.qq.e.ads.nativ.NativeAD"});
        platformNameClassNameMap.put("Inmobi",new String[]{"com.inmobi.ads.InMobiNative"});
        platformNameClassNameMap.put("Uniplay",new String[]{"com.uniplay.adsdk.AdNative"});
        platformNameClassNameMap.put("Oppo", new String[]{"com.oppo.mobad.api.ad.NativeAd"});
        platformNameClassNameMap.put("Vivo", new String[]{"com.vivo.mobilead.nativead.VivoNativeAd"});

        /*
         * 判断广告平台第三方SDK是否集成，移除不符合要求的AdPlatform
         * 并生成广告平台列表
         */
        mClassLoader = NativeFactory.class.getClassLoader();
        StringBuilder plats = new StringBuilder();
        Set<Map.Entry<String, String>> items = platformFacadeMap.entrySet();
        // Removing through the iterator keeps the entry set valid during the loop; isSdkIncluded
        // only reads platformFacadeMap, so it can run on the entry being visited.
        for (Iterator<Map.Entry<String, String>> iterator = items.iterator(); iterator.hasNext();){
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            if(!isSdkIncluded(key)){
                iterator.remove();

                /*
                 * 同时删除入口classes依赖表中对应代码
                 */
                platformNameClassNameMap.remove(key);
            }else{
                plats.append(key).append(",");
            }
        }
        // The order follows HashMap iteration, not the put order above. For example, "GDT,Valretix,"
        // becomes "GDT,Valretix". If no SDK is present, the list is the empty string.
        int len = plats.length();
        if (len>0){
            // 去掉末尾的分隔符
            plats.setLength(len-1);
        }
        adPlatformNameList = plats.toString();
    }

    /**
     * 判断广告平台的第三方SDK是否集成
     * @param adPlatformName
     * @return
     */
    private boolean isSdkIncluded(String adPlatformName) {
        // Returns true only when the facade class and every class listed for the name load. A
        // class that fails to load throws, and the Throwable catches turn that into false; a name
        // with no dependency entry also gives false.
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
            }catch (Throwable t) {
            }
        }
        return false;
    }

    /**
     * 获取平台
     * @param platformName
     * @return
     */
    public synchronized BaseNativePlatform getPlatform(String platformName,String unitId){
        // The key must come from the same full group string given to createPlatform: after
        // createPlatform("GDT2", ..., "u1") the object is found with getPlatform("GDT2", "u1"),
        // not with "GDT".
        if (!TextUtils.isEmpty(platformName)){
            String key = Utils.generateUniquePlatformKey(platformName,unitId);
            if (mPlatformMap.containsKey(key)){
                return mPlatformMap.get(key);
            }
        }
        return null;
    }

    /**
     * 创建平台实例
     * @param adPlatformGroup
     * @param appId
     * @param adPlatformKey
     * @param unitId
     * @return
     */
    public synchronized BaseNativePlatform createPlatform(String adPlatformGroup,String appId,String adPlatformKey,String unitId){
        // Synchronized: preloads start from the config answer's thread and the main thread at
        // once, and each key must get one instance.
        if (!TextUtils.isEmpty(adPlatformGroup)){
            // For example "GDT2" gives name "GDT" and level 2; the name selects the facade class,
            // while the level is passed to its constructor.
            PlatformGroupName platformGroupName = new PlatformGroupName(adPlatformGroup);
            String platformName = platformGroupName.getPlatformName();
            int level = platformGroupName.getLevel();
            String key = Utils.generateUniquePlatformKey( adPlatformGroup,unitId);
            // A cached object is returned even if appId or adPlatformKey differ from the first
            // call, since neither is part of the key.
            if (mPlatformMap.containsKey(key)){
                return mPlatformMap.get(key);
            }
            // Only platforms that passed the SDK check in the constructor remain in
            // platformFacadeMap, so an absent or unknown platform returns null here.
            if (platformFacadeMap.containsKey(platformName)) {
                String facadeClassName = platformFacadeMap.get(platformName);
                try {
                    Class cls = mClassLoader.loadClass(facadeClassName);
                    if (cls != null) {
                        // The facade must declare a (String, String, String, int) constructor;
                        // level is boxed into the argument array and unboxed for the int
                        // parameter.
                        Constructor constructor = cls.getDeclaredConstructor(
                                new Class[] { String.class, String.class, String.class,int.class });
                        Object obj = constructor.newInstance(
                                new Object[] { appId, adPlatformKey, unitId ,level});
                        mPlatformMap.put(key, (BaseNativePlatform) obj);
                        return (BaseNativePlatform) obj;
                    }
                }catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {/*ignore*/}
            }
        }
        // Null covers an empty group, an unknown platform and any caught reflection failure.
        return null;
    }

    public String getPlatformList(){
        return adPlatformNameList;
    }

    /**
     * Drops the cached instances, so later createPlatform calls build new objects.
     */
    public void onDestory(){
        mPlatformMap.clear();
    }
}
