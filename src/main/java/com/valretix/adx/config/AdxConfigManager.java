/*
 * Fetches ad configuration from the server for one ad type and applies it to a ConfigProcessor
 * kept per type. syncConfig and syncAggregationConfig each make sure the processor exists, post an
 * "01" event report, then call HttpHelper.getConfig. A live response is applied either as an
 * aggregation config (global config, block lists, third-party info, server info) or, for other SSP
 * types, as a decoded AdData with macros replaced. When the request fails or the response is empty
 * or unusable, a JSON string cached in PrefUtil under an ad-type key is parsed and applied
 * instead; getConfig tells its AdConfigRequestListener onFinished(blockId) after these paths,
 * while the aggregation entry point reports through RequestCallback onComplete or onError.
 */
package com.valretix.adx.config;

import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdRequestStateListener;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.utils.MacroReplace;
import com.valretix.bannertemp.config.BannerConfigContainer;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.config.SplashConfigManager;
import com.valretix.core.config.VideoConfigManager;
import com.valretix.listener.AdConfigRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Explain: ADX平台配置管理类
 */
public class AdxConfigManager {

    private static final String TAG = "ValretixAds_AdxConfigManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile AdxConfigManager sInstance;

    /** key为adType value为对应的广告类型的ConfigProcessor对象 */
    private HashMap<Object, ConfigProcessor> mProcessorMap = new HashMap<>();

    private AdxConfigManager(){
    }

    public static AdxConfigManager getInstance(){
        if(sInstance == null) {
            synchronized (AdxConfigManager.class) {
                if(sInstance == null) {
                    sInstance = new AdxConfigManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 创建对应的对象
     */
    public void createConfigManager(int adType, String block) {
        // 如果已经存在了则仅返回
        if (mProcessorMap.containsKey(adType) || mProcessorMap.containsKey(block)) {
            // Entries are put only under the boxed Integer adType; the block string is also
            // checked as a key before creating anything.
            return;
        }
        switch (adType) {
            case AdData.AD_TYPE_SPLASH:
                mProcessorMap.put(adType, new SplashConfigManager());
                break;
            case AdData.AD_TYPE_NATIVE:
                mProcessorMap.put(adType, new NativeConfigManager());
                break;
            case AdData.AD_TYPE_BANNER:
                mProcessorMap.put(adType, new BannerConfigContainer());
                break;
            case AdData.AD_TYPE_VIDEO:
                mProcessorMap.put(adType, new VideoConfigManager());
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                mProcessorMap.put(adType, new InterstitialConfigManager());
                break;
            // An unknown adType adds no entry, so getConfigProcessor returns null for it and both
            // apply methods treat that as an error.
            default:
                break;
        }
    }

    /**
     * 获取对应的对象
     */
    public ConfigProcessor getConfigProcessor(int adType, String block) {
        // 如果不存在则创建之
        if(!mProcessorMap.containsKey(adType)) {
            // The block is passed through but not part of the key, so every block of one ad type
            // shares the same processor.
            createConfigManager(adType, block);
        }
        return mProcessorMap.get(adType);
    }

    /**
     * 根据类型上报请求配置情况并请求配置
     */
    public void syncConfig(int sspType, int adType, String appKey, final String blockId, String host, final AdConfigRequestListener listener) {
        // Creates the processor, reports the config request, then fetches; the response handling
        // looks up the processor created here.
        createConfigManager(adType, blockId);
        reportRequestConfig(sspType, adType, blockId);
        getConfig(sspType, adType, appKey, blockId, host, listener);
    }

    /**
     * 获取聚合配置数据
     */
    public void syncAggregationConfig(int adType, String host, final RequestCallback callback) {
        createConfigManager(adType, "");
        reportRequestConfig(ValretixAdsConfig.TYPE_AGGR, adType, "");
        // Aggregation uses the global app key and an empty block id, and its cache keys do not
        // depend on the block.
        doGetAggregationConfig(adType, ClientProperties.sAppKey, "", host, callback);
    }

    private void reportRequestConfig(int sspType, int adType, String blockId) {
        // Aggregation reports carry no block id or extra info; any other sspType is reported as
        // TYPE_ADX with the block id plus the extras from AdxReportHelper.
        if(sspType == ValretixAdsConfig.TYPE_AGGR){
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setSspType(ValretixAdsConfig.TYPE_AGGR)
                    .setAdType(adType)
                    .setEventType("01");
            ReportHelper.getInstance().postReport(builder);
        }else{
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setSspType(ValretixAdsConfig.TYPE_ADX)
                    .setAdType(adType)
                    .setBlockId(blockId)
                    .setEventType("01");
            // 上传额外的上报信息
            builder = AdxReportHelper.addExtraInfo(adType, builder);
            ReportHelper.getInstance().postReport(builder);
        }
    }

    private void getConfig(final int sspType, final int adType, String appKey, final String blockId, String host, final AdConfigRequestListener listener) {
        HttpHelper.getInstance().getConfig(sspType, adType, appKey, blockId, host, new AdRequestStateListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess(final int adType, Map<String, Object> configData) {
                if (configData == null || configData.isEmpty()) {
                    // An empty or missing response goes through this listener's own failure
                    // handler, so the cached config is tried.
                    onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                    return;
                }
                try {
                    // Aggregation responses arrive already parsed into a map, which
                    // setAggregationConfig checks for completeness before applying.
                    if(sspType == ValretixAdsConfig.TYPE_AGGR){
                        // onComplete tells the listener the request is over; an incomplete
                        // aggregation config (onError) takes the failure path, which does too.
                        setAggregationConfig(adType, configData, new RequestCallback() {
                            @Override
                            public void onError(int i, String s) {
                                onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                            }

                            @Override
                            public void onComplete(Object... objects) {
                                if (null != listener) {
                                    listener.onFinished(blockId);
                                }
                            }
                        });
                    }else{
                        // A non-aggregation response must carry the ad JSON under "AdData"; a
                        // value of another type throws here and the catch below falls back to the
                        // cache.
                        JSONObject adDataJson = (JSONObject) configData.get("AdData");
                        if (null == adDataJson) {
                            onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                        } else {
                            setDspConfig(adType, blockId, adDataJson, listener);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while applying, including bad casts inside
                    // setAggregationConfig, lands here and switches to the cached config.
                    LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                    onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                }
            }

            @Override
            public void onRequestFailed(int adType, ValretixAdsError error) {
                LogUtil.i(TAG, "onRequestFailed:adType=" + adType + "error=" + error);
                // Returns "" for types with no cache key, which takes the empty-cache branch
                // below.
                String configString = getCacheConfig(sspType,adType,blockId);
                if (!TextUtils.isEmpty(configString)) {
                    try {
                        JSONObject configJsonData = new JSONObject(configString);
                        if (sspType == ValretixAdsConfig.TYPE_AGGR) {
                            // The cached string is re-parsed with parseMediationConfig into the
                            // same map shape a live response has; both outcomes end in onFinished
                            // because there is no further fallback.
                            setAggregationConfig(adType, HttpHelper.parseMediationConfig(configJsonData), new RequestCallback() {
                                @Override
                                public void onError(int i, String s) {
                                    if (null != listener) {
                                        listener.onFinished(blockId);
                                    }
                                }

                                @Override
                                public void onComplete(Object... objects) {
                                    if (null != listener) {
                                        listener.onFinished(blockId);
                                    }
                                }
                            });
                        } else {
                            // The cached DSP string holds the AdData JSON itself, so it is passed
                            // directly rather than read from an "AdData" field.
                            setDspConfig(adType, blockId, configJsonData, listener);
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                        if (null != listener) {
                            listener.onFinished(blockId);
                        }
                    }
                } else {
                    // With no cache nothing is applied, so the processor keeps whatever config it
                    // already held.
                    LogUtil.d(TAG, "Failed to getPlatformStrategy ads config, local cache is empty.");
                    if (null != listener) {
                        listener.onFinished(blockId);
                    }
                }
            }
        });
    }

    /**
     * Mirrors the aggregation branch of getConfig but reports to a RequestCallback, and only
     * onError(-1, null) signals failure.
     */
    private void doGetAggregationConfig(int adType, String appKey, final String blockId, String host, final RequestCallback callback) {
        HttpHelper.getInstance().getConfig(ValretixAdsConfig.TYPE_AGGR, adType, appKey, blockId, host, new AdRequestStateListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess(int adType, Map<String, Object> configData) {
                if (configData == null || configData.isEmpty()) {
                    onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                    return;
                }
                try {
                    // Unlike getConfig, an incomplete live config reaches the callback as onError
                    // directly here; only an empty response or an exception tries the cache.
                    setAggregationConfig(adType, configData, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "[type=" + adType + "] Failed to setup the ads config, error msg: " + e.toString());
                    onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                }
            }

            @Override
            public void onRequestFailed(int adType, ValretixAdsError error) {
                LogUtil.i(TAG, "[type=" + adType + "] Failed to load network ads config, the error message is " + error);
                String configString = getCacheConfig(2,adType,blockId);
                if (!TextUtils.isEmpty(configString)) {
                    try {
                        setAggregationConfig(adType, HttpHelper.parseMediationConfig(new JSONObject(configString)), callback);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "[type=" + adType + "] Failed to setup the ads config, error msg: " + e.toString());
                        if(null != callback) {
                            callback.onError(-1, null);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "[type=" + adType + "] Failed to load ads config, local cache is empty.");
                    if(null != callback) {
                        callback.onError(-1, null);
                    }
                }
            }
        });
    }

    private String getCacheConfig(int sspType, int adType, String blockId){
        // Splash, banner and unknown types keep this empty default, which callers treat as having
        // no cache.
        String cacheConfig = "";
        switch (adType) {
            case AdData.AD_TYPE_SPLASH:
                break;
            case AdData.AD_TYPE_NATIVE:
                if(sspType == ValretixAdsConfig.TYPE_AGGR) {
                    cacheConfig = PrefUtil.getString("native_data");
                }else{
                    // 获取特定代码位的缓存配置
                    cacheConfig = PrefUtil.getString("dsp_native_data" + blockId);
                }
                break;
            case AdData.AD_TYPE_BANNER:
                break;
            case AdData.AD_TYPE_VIDEO:
                if(sspType == ValretixAdsConfig.TYPE_AGGR) {
                    cacheConfig = PrefUtil.getString("video_data");
                }else{
                    cacheConfig = PrefUtil.getString("dsp_video_data");
                }
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                if(sspType == ValretixAdsConfig.TYPE_AGGR) {
                    cacheConfig = PrefUtil.getString("interstitial_data");
                }else {
                    cacheConfig = PrefUtil.getString("dsp_interstitial_data");
                }
                break;
            default:
                break;
        }
        return cacheConfig;
    }

    /**
     * Reads five entries by key; a value of the wrong type throws ClassCastException, which both
     * callers catch and turn into their failure path.
     */
    private void setAggregationConfig(int adType, Map<String, Object> configData, RequestCallback callback){
        GlobalConfig globalConfig = configData.get("globalConfig") == null ? null : (GlobalConfig) configData.get("globalConfig");
        List appBlockIdList = configData.get("appBlockIdList") == null ? null : (List) configData.get("appBlockIdList");
        List thirdPartyAppInfoList = configData.get("thirdPartyAppInfo") == null ? null : (List) configData.get("thirdPartyAppInfo");
        List thirdPartyBlockInfoList = configData.get("thirdBlockList") == null ? null : (List) configData.get("thirdBlockList");
        ServerInfo serverInfo = configData.get("serverInfo") == null ? null : (ServerInfo) configData.get("serverInfo");
        ConfigProcessor configProcessor = getConfigProcessor(adType,"");
        if(null != configProcessor){
            // All five parts must be present and each list non-empty; otherwise nothing is set, so
            // a partial config never replaces the current one.
            if (null == globalConfig || null == appBlockIdList
                    || appBlockIdList.isEmpty() || null == thirdPartyAppInfoList
                    || thirdPartyAppInfoList.isEmpty() || null == thirdPartyBlockInfoList
                    || thirdPartyBlockInfoList.isEmpty() || null == serverInfo) {
                LogUtil.e(TAG, "[type=" + adType + "] The aggregation config is error.");
                if(null != callback){
                    callback.onError(-1, null);
                }
            } else {
                configProcessor.setGlobalConfig(globalConfig);
                configProcessor.setAppBlockInfos(appBlockIdList);
                configProcessor.setThirdPartyAppInfos(thirdPartyAppInfoList);
                configProcessor.setThirdPartyBlockInfos(thirdPartyBlockInfoList);
                configProcessor.setServerInfo(serverInfo);
                if(null != callback){
                    // Called with no arguments, so onComplete receives an empty array.
                    callback.onComplete();
                }
            }
        }else{
            // Reached when the adType has no processor, for example an unknown type.
            LogUtil.e(TAG, "[type=" + adType + "] The ConfigProcessor is null.");
            if(null != callback){
                callback.onError(-1, null);
            }
        }
    }
    /**
     * Decodes the JSON into AdData, fills its macros using the application context, and stores it
     * on the type's processor.
     */
    private void setDspConfig(int adType,String blockId, JSONObject adDataJson, AdConfigRequestListener listener){
        if(null != adDataJson){
            AdData adData = new AdData();
            adData.decode(adDataJson);
            MacroReplace.replaceMacro(ClientProperties.sApplicationContext, adData);
            ConfigProcessor configProcessor = getConfigProcessor(adType,blockId);
            if(null != configProcessor){
                configProcessor.setAdData(adData);
            }else{
                // The listener below is still told onFinished even though no config was stored.
                LogUtil.e(TAG, "dsp getPlatformStrategy configProcessor error!!!");
            }
            // A null adDataJson skips everything including this callback; both callers here pass a
            // non-null object.
            if(null != listener){
                listener.onFinished(blockId);
            }
        }
    }
}
