/*
 * Resolves aggregation ad configuration per ad type through three tiers: an in-memory SparseArray,
 * the disk cache behind CacheManager, and a network request through HttpHelper. A config from
 * memory or disk is used only when its required lists are present and its lifecycle window,
 * measured from lastModifiedTime, has not elapsed. A disk hit is promoted into memory. Network
 * results are written back to both tiers by saveNetworkConfig, which stamps the modification time
 * that later lifecycle checks read. Server codes 3002 and 3003 are recorded per type and make
 * every later load for that type fail at once, while splash loading also refreshes from the
 * network after serving a local copy.
 */
package com.valretix.core.config;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AggregationConfigBean;
import com.valretix.core.cache.CacheManager;
import com.valretix.factory.InterstitialFactory;
import com.valretix.factory.NativeFactory;
import com.valretix.factory.SplashFactory;
import com.valretix.factory.VideoFactory;

/**
 * Config manager.
 * <p>
 * 配置管理类
 */
public final class ConfigManager {

    public static final String TAG = "ValretixAds_ConfigManager";

    /**
     * Disk cache keys, one per ad type, chosen by getKeyByType and used both to read a cached
     * config and to overwrite it after a network response.
     */
    public static final String KEY_CACHE_SPLASH_AD_CONFIG = "__aggregation_splash_ad_config__";
    public static final String KEY_CACHE_INSERT_AD_CONFIG = "__aggregation_insert_ad_config__";
    public static final String KEY_CACHE_NATIVE_AD_CONFIG = "__aggregation_native_ad_config__";
    public static final String KEY_CACHE_VIDEO_AD_CONFIG = "__aggregation_video_ad_config__";
    /**
     * Platform lists are read from the factories once, when the singleton is built, and sent with
     * every network config request for the matching type.
     */
    private String mSplashPlatformList;
    private String mInsertPlatformList;
    private String mNativePlatformList;
    private String mVideoPlatformList;

    /**
     * Memory tier keyed by ad type; saveNetworkConfig can store null here after a server error,
     * which getConfig then returns as a miss.
     */
    private SparseArray<AggregationConfigBean.RealConfig> mCachedConfigs;
    /**
     * Maps an ad type to the closing code (3002 or 3003) the server last returned for it; a type
     * with no entry reads back as 0 and is treated as open.
     */
    private SparseIntArray mAdTypeConfigStatusSet;

    /**
     * Runs once, on the first get(), so each factory's platform list is snapshotted at that
     * moment.
     */
    private ConfigManager() {
        mSplashPlatformList = SplashFactory.getInstance().getPlatformList();
        mInsertPlatformList = InterstitialFactory.getInstance().getPlatformList();
        mNativePlatformList = NativeFactory.getInstance().getPlatformList();
        mVideoPlatformList = VideoFactory.getInstance().getPlatformList();
        mCachedConfigs = new SparseArray<>();
        mAdTypeConfigStatusSet = new SparseIntArray();
    }

    /**
     * Gets singleton for this class.
     */
    public static ConfigManager get() {
        // Holder idiom: Inner is initialised only on first access, and JVM class initialisation
        // guarantees a single instance without explicit locking.
        return ConfigManager.Inner.instance;
    }

    private static final class Inner {
        static final ConfigManager instance = new ConfigManager();
    }

    /**
     * 获取对应类型的配置信息
     */
    public AggregationConfigBean.RealConfig getConfig(int type) {
        // 4 = splash, 2 = insert, 5 = native, 1 = video
        if (type == AdData.AD_TYPE_SPLASH
                || type == AdData.AD_TYPE_INTERSTITIAL
                || type == AdData.AD_TYPE_NATIVE
                || type == AdData.AD_TYPE_VIDEO) {
            // Only the four supported types reach the map; a type with no stored entry yields
            // null, which callers treat as a memory miss.
            return mCachedConfigs.get(type);
        }
        return null;
    }

    /**
     * 检查生命周期是否有效
     */
    private boolean checkLifecycle(long lifecycle, long lastModifiedTime) {
        // Valid only while the elapsed time does not exceed the lifecycle, both in milliseconds.
        // Example: lifecycle 60000 and lastModifiedTime 1000 pass at 61000 (elapsed 60000) but
        // fail at 61001.
        long currentTime = System.currentTimeMillis();
        // A non-positive lifecycle or modification time always fails the check; saveNetworkConfig
        // sets the time to -1 precisely to force this.
        if (lifecycle > 0 && lastModifiedTime > 0) {
            return (currentTime - lastModifiedTime) <= lifecycle;
        }
        return false;
    }

    /**
     * Unlike loadConfig, splash loading always ends with a network request: a valid local copy is
     * delivered first, and the network reply then only refreshes the caches without calling back
     * again.
     */
    public void loadSplashAdConfig(String appBlockId, RequestCallback callback) {
        if (!needRefreshConfig(4, callback)) {
            // Ad data is closed, it is not necessary to continue.
            return;
        }
        AggregationConfigBean.RealConfig mSplashAdConfig;
        boolean isLocalConfigEffective = false;

        //首先判断是否有内存缓存，如果有直接返回
        mSplashAdConfig = getConfig(AdData.AD_TYPE_SPLASH);
        // Like loadConfig, this memory check also requires an unexpired lifecycle. The lists
        // only need to be non-null here, and serverInfo is not checked.
        if (mSplashAdConfig != null
                && mSplashAdConfig.appBlockIdList != null
                && mSplashAdConfig.thirdBlockList != null
                && mSplashAdConfig.thirdPartyAppInfo != null
                && mSplashAdConfig.globalConfig != null
                && checkLifecycle(mSplashAdConfig.globalConfig.lifeCycle,
                mSplashAdConfig.globalConfig.lastModifiedTime)) {
            // Only non-null lists are required here, so an empty list still counts as usable for
            // splash.
            isLocalConfigEffective = dispatchOnConfigCompleted(callback, mSplashAdConfig);
        }
        //如果内存缓存不存在或者已经过了失效期，就去从本地显示缓存中查找配置信息
        if (!isLocalConfigEffective) {
            // Reached on a memory miss or an expired memory copy; a valid disk copy is promoted to
            // memory before it is delivered.
            String key = getKeyByType(4);
            mSplashAdConfig = (AggregationConfigBean.RealConfig) CacheManager.get().get(key);
            //如果本地配置是可用的，就将它保存在内存中，方便下次获取
            if (mSplashAdConfig != null
                    && mSplashAdConfig.appBlockIdList != null
                    && mSplashAdConfig.thirdBlockList != null
                    && mSplashAdConfig.thirdPartyAppInfo != null
                    && mSplashAdConfig.globalConfig != null
                    && checkLifecycle(mSplashAdConfig.globalConfig.lifeCycle,
                    mSplashAdConfig.globalConfig.lastModifiedTime)) {
                mCachedConfigs.put(4, mSplashAdConfig);
                isLocalConfigEffective = dispatchOnConfigCompleted(callback, mSplashAdConfig);
            }
        }
        //无论本地配置是否有效，都继续向后台请求配置信息进行更新，更新完成的话更新本地配置文件
        loadNetworkSplashConfig(appBlockId, isLocalConfigEffective, callback);
    }

    /**
     * Always returns true, which the caller stores as "local config served" so the network reply
     * will not call back a second time. The log tag is fixed to type 4 because only the splash
     * path uses it.
     */
    private boolean dispatchOnConfigCompleted(RequestCallback callback,
                                              AggregationConfigBean.RealConfig config) {
        LogUtil.d(TAG, "[type=4] Local config is effective, complete loading config.");
        LogUtil.d(TAG, "[type=4] ===> " + config.toString());
        callback.onComplete(config);
        return true;
    }

    private void loadNetworkSplashConfig(String appBlockId, boolean isLocalConfigEffective,
                                         RequestCallback callback) {
        reportRequestConfig(appBlockId, AdData.AD_TYPE_SPLASH);
        String platformList = getPlatformList(4);
        // Captured by the anonymous callback to decide whether the caller is still waiting for a
        // result.
        final boolean localValid = isLocalConfigEffective;
        HttpHelper.getInstance().loadConfigNew(ClientProperties.sAppKey, appBlockId,
                4, platformList, new RequestCallback() {
                    @Override
                    public void onComplete(Object... data) {
                        // The HTTP layer delivers the parsed AggregationConfigBean as the first
                        // argument; ret 0 means success.
                        AggregationConfigBean responseData = (AggregationConfigBean) data[0];
                        if (responseData.ret == 0) {
                            if (responseData.data != null) {
                                LogUtil.d(TAG, "[type=4] Load network splash AD config successfully." + localValid);
                                // The caller already got the local copy when localValid is true,
                                // so the fresh config is only cached, not delivered.
                                if (!localValid) {
                                    callback.onComplete(responseData.data);
                                }
                                // With a local copy served, memory keeps the older object until it
                                // expires, while disk receives the new one; the next load after
                                // expiry reads the newer disk copy.
                                saveNetworkConfig(responseData.data, 4, !localValid);
                            } else {
                                CheckPlugin.get().reportConfigError("异常", AdError.ERROR_CODE_SERVER_RESULT_EMPTY, 4);
                                LogUtil.e(TAG, "[type=4] Data returned from server is empty.");
                                if (!localValid) {
                                    callback.onError(AdError.ERROR_CODE_SERVER_RESULT_EMPTY, "Data returned from server is empty.");
                                }
                            }
                        } else {
                            CheckPlugin.get().reportConfigError("异常", responseData.ret, 4);
                            // 3002: app closed, 3003: block closed
                            if (responseData.ret == 3002
                                    || responseData.ret == 3003) {
                                // Recording the code here makes needRefreshConfig reject later
                                // splash loads before any cache or network access.
                                mAdTypeConfigStatusSet.put(4, responseData.ret);
                            }
                            //不管是否需要回调，都需要清除缓存
                            saveNetworkConfig(null, 4, !localValid);
                            LogUtil.e(TAG, "[type=4] Data error from server." +
                                    ", error code is " + responseData.ret +
                                    ", error message is " + responseData.msg);
                            if (!localValid) {
                                // App status is closed
                                if (responseData.ret == 3002) {
                                    if (callback != null) {
                                        callback.onError(AdError.ERROR_CODE_APP_CLOSE, "App state is closed.");
                                    }
                                } else if (responseData.ret == 3003) {
                                    // Block status is closed
                                    if (callback != null) {
                                        callback.onError(AdError.ERROR_CODE_BLOCK_CLOSE, "Block state is closed.");
                                    }
                                } else {
                                    // Normal error
                                    if (callback != null) {
                                        callback.onError(AdError.ERROR_CODE_SERVER_RESULT_ERROR,
                                                "Data error from server.");
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // Transport failures are surfaced only when nothing local was delivered;
                        // otherwise the caller keeps the cached config.
                        if (!localValid) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                });
    }

    public void loadConfig(int type, RequestCallback callback) {
        // Convenience overload that requests with an empty block id.
        loadConfig("", type, callback);
    }

    /**
     * As long as the ad data is not closed, the request is processed.
     */
    private boolean needRefreshConfig(int type, RequestCallback callback) {
        if (mAdTypeConfigStatusSet != null) {
            // SparseIntArray.get returns 0 for an absent key, so types never closed by the server
            // pass straight through.
            int errorCode = mAdTypeConfigStatusSet.get(type);
            if (errorCode == 3002) {
                if (callback != null) {
                    callback.onError(AdError.ERROR_CODE_APP_CLOSE, "App state is closed.");
                }
                return false;
            } else if (errorCode == 3003) {
                if (callback != null) {
                    callback.onError(AdError.ERROR_CODE_BLOCK_CLOSE, "Block state is closed.");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Load ad config.
     *
     * @param appBlockId   app block id, may be ""
     * @param type         ad type
     * @param callback     callback, completed with an AggregationConfigBean.RealConfig
     */
    public void loadConfig(String appBlockId, final int type, final RequestCallback callback) {
        // The stricter checks below require every list to be non-empty and serverInfo to be
        // present, unlike the splash path.
        if (!needRefreshConfig(type, callback)) {
            // Ad data is closed, it is not necessary to continue.
            return;
        }
        AggregationConfigBean.RealConfig config;
        // 首先判断是否有内存缓存，有的话就直接返回
        config = getConfig(type);
        // A memory hit is served only while its lifecycle is unexpired; otherwise the disk copy
        // below is checked for age, and the network is asked when that fails too.
        if (config != null
                && config.globalConfig != null
                && config.appBlockIdList != null && config.appBlockIdList.size() > 0
                && config.thirdBlockList != null && config.thirdBlockList.size() > 0
                && config.thirdPartyAppInfo != null && config.thirdPartyAppInfo.size() > 0
                && config.serverInfo != null
                && checkLifecycle(config.globalConfig.lifeCycle,
                config.globalConfig.lastModifiedTime)) {

            LogUtil.d(TAG, "[type=" + type + "] Local config is effective, complete loading config.");
            LogUtil.d(TAG, "[type=" + type + "] ===> " + config.toString());
            // A memory hit returns here without any network request, so the server is consulted
            // only after the lifecycle expires.
            callback.onComplete(config);
        } else {
            // 如果内存缓存不存在，就去从本地显示缓存中查找配置信息
            String key = getKeyByType(type);
            // Disk copies carry the lastModifiedTime stamped when they were saved, so the same
            // lifecycle check applies to them after a restart.
            config = (AggregationConfigBean.RealConfig) CacheManager.get().get(key);
            //如果本地配置是可用的，就将它保存在内存中，方便下次获取
            if (config != null
                    && config.globalConfig != null
                    && config.appBlockIdList != null && config.appBlockIdList.size() > 0
                    && config.thirdBlockList != null && config.thirdBlockList.size() > 0
                    && config.thirdPartyAppInfo != null && config.thirdPartyAppInfo.size() > 0
                    && config.serverInfo != null
                    && checkLifecycle(config.globalConfig.lifeCycle,
                    config.globalConfig.lastModifiedTime)) {
                // Promoting the disk copy to memory means later calls skip the disk while the
                // config is unexpired.
                mCachedConfigs.put(type, config);

                LogUtil.d(TAG, "[type=" + type + "] Local config is effective, complete loading config.");
                LogUtil.d(TAG, "[type=" + type + "] ===> " + config.toString());
                callback.onComplete(config);
            } else {
                // 本地配置无效时，请求网络配置信息
                loadNetworkConfig(appBlockId, type, callback);
            }
        }
    }

    private void loadNetworkConfig(String appBlockId, final int type, final RequestCallback callback) {
        // Every network request is preceded by a request report for the same block id and type.
        reportRequestConfig(appBlockId, type);
        String platformList = getPlatformList(type);
        HttpHelper.getInstance().loadConfigNew(ClientProperties.sAppKey, appBlockId, type,
                platformList, new RequestCallback() {
                    @Override
                    public void onComplete(Object... data) {
                        AggregationConfigBean responseData = (AggregationConfigBean) data[0];
                        if (responseData.ret == 0) {
                            if (responseData.data != null) {
                                // Success
                                LogUtil.i(TAG, "[type=" + type + "] Load network AD config successfully.");
                                // The callback fires before saveNetworkConfig stamps
                                // lastModifiedTime on the same object, so the caller receives it
                                // before that timestamp is updated.
                                callback.onComplete(responseData.data);
                                saveNetworkConfig(responseData.data, type, true);
                            } else {
                                // Error
                                LogUtil.e(TAG, "[type=" + type + "] "
                                        + "Data returned from server is empty.");
                                callback.onError(AdError.ERROR_CODE_SERVER_RESULT_EMPTY,
                                        "Data returned from server is empty.");
                            }
                        } else {
                            /*如果返回的是 3002 （应用状态关闭）或 3003 （广告位状态关闭）时：
（1）先把缓存中的配置信息清除
（2）此后对同一类型的广告不重复请求信息*/
                            CheckPlugin.get().reportConfigError("异常", responseData.ret, type);
                            if (responseData.ret == 3002
                                    || responseData.ret == 3003) {
                                // Once stored, no method here removes the code, so the type stays
                                // closed for the lifetime of this singleton.
                                mAdTypeConfigStatusSet.put(type, responseData.ret);
                            }
                            //不管是否需要回调，都需要清除缓存
                            saveNetworkConfig(null, type, true);
                            // Error
                            LogUtil.e(TAG, "[type=" + type + "] "
                                    + "Data error from server."
                                    + ", error code is " + responseData.ret
                                    + ", error message is " + responseData.msg);
                            // App status is closed
                            if (responseData.ret == 3002) {
                                if (callback != null) {
                                    callback.onError(AdError.ERROR_CODE_APP_CLOSE, "App state is closed.");
                                }
                            } else if (responseData.ret == 3003) {
                                // Block status is closed
                                if (callback != null) {
                                    callback.onError(AdError.ERROR_CODE_BLOCK_CLOSE, "Block state is closed.");
                                }
                            } else {
                                // Normal error
                                if (callback != null) {
                                    callback.onError(AdError.ERROR_CODE_SERVER_RESULT_ERROR,
                                            "Data error from server.");
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // Transport errors pass through unchanged, since this path is used only
                        // when no local config was delivered.
                        callback.onError(errorCode, errorMsg);
                    }
                });
    }

    private void saveNetworkConfig(AggregationConfigBean.RealConfig config, int type,
                                   boolean updateMemoryCache) {
        // Converts the millisecond lifecycle into a cache duration in seconds. Example: lifeCycle
        // 600000 gives saveTime 600 and stamps lastModifiedTime with the current time.
        long modifyMillis = System.currentTimeMillis();
        int saveTime = -1;
        if (config != null && config.globalConfig != null) {
            // 生命周期单位为毫秒，缓存保存时间单位为秒
            saveTime = (int) (config.globalConfig.lifeCycle / 1000);
        }
        // A null config or null globalConfig leaves saveTime at -1 and touches no fields. A
        // lifecycle under 1000 ms, or a non-positive one, yields 0 or less and sets
        // lastModifiedTime to -1, so checkLifecycle rejects this copy on every later read.
        if (saveTime > 0) {
            config.globalConfig.lastModifiedTime = modifyMillis;
        } else if (saveTime != -1) {
            // 保存时间无效时，将修改时间置为无效，使生命周期检查不通过
            config.globalConfig.lastModifiedTime = -1;
        }
        if (updateMemoryCache) {
            // When true, later loads are served from memory while the lifecycle lasts; null is
            // stored too, turning memory into a miss.
            mCachedConfigs.put(type, config);
        }
        // save config in Cache
        LogUtil.d(TAG, "[type=" + type + "] Save network config, updateMemoryCache=" + updateMemoryCache
                + ", saveTime=" + saveTime + "s.");
        // The disk entry is always overwritten, including with null and a -1 duration on server
        // errors.
        CacheManager.get().put(getKeyByType(type), config, saveTime);
    }

    private void reportRequestConfig(String blockId, int type) {
        // Builds an aggregation-SSP request event for this ad type and block, and lets
        // AdxReportHelper append extra fields before posting.
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setSspType(ValretixAdsConfig.TYPE_AGGR)
                .setAdType(type)
                .setBlockId(blockId)
                .setEventType("01");
        ReportHelper.getInstance().postReport(AdxReportHelper.addExtraInfo(type, builder));
    }

    private String getPlatformList(int type) {
        String platformList = "";
        // Types other than the four supported ones keep the initial value, so the request goes out
        // without a platform list.
        switch (type) {
            case AdData.AD_TYPE_SPLASH:
                platformList = mSplashPlatformList;
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                platformList = mInsertPlatformList;
                break;
            case AdData.AD_TYPE_NATIVE:
                platformList = mNativePlatformList;
                break;
            case AdData.AD_TYPE_VIDEO:
                platformList = mVideoPlatformList;
                break;
            default:
                break;
        }
        return platformList;
    }

    private String getKeyByType(int type) {
        String key = "";
        // Unsupported types keep the initial value, so they share one cache key rather than
        // failing.
        switch (type) {
            case AdData.AD_TYPE_SPLASH:
                key = KEY_CACHE_SPLASH_AD_CONFIG;
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                key = KEY_CACHE_INSERT_AD_CONFIG;
                break;
            case AdData.AD_TYPE_NATIVE:
                key = KEY_CACHE_NATIVE_AD_CONFIG;
                break;
            case AdData.AD_TYPE_VIDEO:
                key = KEY_CACHE_VIDEO_AD_CONFIG;
                break;
            default:
                break;
        }
        return key;
    }
}
