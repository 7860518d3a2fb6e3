/*
 * Loads ad configuration from the server and hands it to a per-ad-type ConfigProcessor held in a
 * singleton map. syncConfig and syncAggregationConfig first create the processor for the type if
 * it has one, then post a report with event type "01", then start an HttpHelper request. The
 * answer is parsed either as an aggregation config (global config, block lists, server info) or as
 * DSP ad data, and pushed into the processor. When the request fails or its data is unusable, a
 * JSON copy read from PrefUtil is parsed instead. mProcessorMap is only touched through
 * synchronized methods, while setDspConfig runs under its own lock.
 */
package com.valretix.core.config;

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
import com.valretix.listener.AdConfigRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdConfigManager {

    private static final String TAG = "ValretixAds_AdConfigManager";

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile AdConfigManager sInstance;
    /**
     * Keys are the boxed Integer ad types put by createConfigManager; a type outside its switch
     * never gets an entry.
     */
    private HashMap<Object, ConfigProcessor> mProcessorMap = new HashMap<Object, ConfigProcessor>();
    private final Object mDspConfigLock = new Object();

    private AdConfigManager() {

    }

    public static AdConfigManager getInstance() {
        if (null == sInstance) {
            synchronized (AdConfigManager.class) {
                if (null == sInstance) {
                    sInstance = new AdConfigManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Creates at most one processor per ad type. Only types 1, 2, 4, 5, 7 and 8 get a processor. Any
     * other type stays unmapped, so getConfigProcessor returns null for it. Feed (8) has its own
     * NativeConfigManager instance; it also saves its global config under "native_global_config",
     * which nothing reads.
     */
    public synchronized void createConfigManager(int strategyType, String blockId) {
        if (mProcessorMap.containsKey(strategyType) || mProcessorMap.containsKey(blockId)) {
            return;
        }
        switch (strategyType) {
            case AdData.AD_TYPE_VIDEO: // video
                mProcessorMap.put(strategyType, new VideoConfigManager());
                break;

            case AdData.AD_TYPE_INTERSTITIAL: // interstitial
                mProcessorMap.put(strategyType, new InterstitialConfigManager());
                break;

            case AdData.AD_TYPE_SPLASH: // splash
                mProcessorMap.put(strategyType, new SplashConfigManager());
                break;

            case AdData.AD_TYPE_NATIVE: // native
                mProcessorMap.put(strategyType, new NativeConfigManager());
                break;

            case AdData.AD_TYPE_BANNER: // banner
                mProcessorMap.put(strategyType, new BannerConfigContainer());
                break;

            case AdData.AD_TYPE_FEED_AD: // feed
                mProcessorMap.put(strategyType, new NativeConfigManager());
                break;

            default:
                break;
        }
    }

    /**
     * Both methods lock this instance, so the nested call is reentrant. An ad type without a
     * processor is retried on every call and still yields null.
     */
    public synchronized ConfigProcessor getConfigProcessor(int strategyType, String blockId) {
        if (!mProcessorMap.containsKey(strategyType)) {
            createConfigManager(strategyType, blockId);
        }
        return mProcessorMap.get(strategyType);
    }

    public void syncConfig(final int sspType, final int adType, final String appKey, final String blockId,
                           final String adList, final AdConfigRequestListener listener) {
        // Order: processor creation, then the "01" request report, then the asynchronous request;
        // results reach the caller only through listener.onFinished.
        createConfigManager(adType, blockId);
        reportRequestConfig(sspType, adType, blockId);
        getConfig(sspType, adType, appKey, blockId, adList, listener);
    }

    public void syncAggregationConfig(int adType, String adList, RequestCallback callback) {
        // Aggregation configs are per ad type, so the empty blockId is never part of a report or
        // cache key on this path.
        createConfigManager(adType, "");
        reportRequestConfig(ValretixAdsConfig.TYPE_AGGR, adType, "");
        doGetAggregationConfig(adType, ClientProperties.sAppKey, "", adList, callback);
    }

    // sspType 2 is the aggregation (mediation) config, anything else is DSP.
    private void reportRequestConfig(int sspType, int adType, String blockId) {
        // The aggregation report carries no blockId and no extra info; the DSP report is tagged
        // TYPE_ADX with the blockId and AdxReportHelper's extra fields.
        if (sspType == ValretixAdsConfig.TYPE_AGGR) {
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setSspType(ValretixAdsConfig.TYPE_AGGR)
                    .setAdType(adType)
                    .setEventType("01");
            ReportHelper.getInstance().postReport(builder);
        } else {
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setSspType(ValretixAdsConfig.TYPE_ADX)
                    .setAdType(adType)
                    .setBlockId(blockId)
                    .setEventType("01");
            // addExtraInfo returns the builder to post, so its result replaces the local one.
            builder = AdxReportHelper.addExtraInfo(adType, builder);
            ReportHelper.getInstance().postReport(builder);
        }
    }

    private void getConfig(final int sspType, final int adType, String appKey, final String blockId,
                           String adList, final AdConfigRequestListener listener) {
        HttpHelper.getInstance().getConfig(sspType, adType, appKey, blockId, adList, new AdRequestStateListener() {
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess(final int adType, Map<String, Object> datas) {
                // A null or empty map takes the same fallback as a network failure, so the cached
                // config is tried.
                if (null == datas || datas.isEmpty()) {
                    onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                    return;
                }
                try {
                    // Branches on the sspType captured from syncConfig; the callback's own adType
                    // parameter shadows the outer one and is what the processor is chosen by.
                    if (sspType == ValretixAdsConfig.TYPE_AGGR) {
                        setAggregationConfig(adType, datas, new RequestCallback() {
                            @Override
                            public void onComplete(Object... t) {
                                if (null != listener) {
                                    listener.onFinished(blockId);
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                // An invalid network config takes the failure path, as an exception
                                // below does. The cache already holds this answer (HttpHelper saves it
                                // before parsing), so that path ends in onFinished.
                                onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                            }
                        });
                    } else {
                        // A DSP answer must carry a JSONObject under "AdData"; a value of another
                        // type throws ClassCastException, which the catch below turns into the
                        // fallback.
                        JSONObject joAdData = (JSONObject) datas.get("AdData");
                        if (null == joAdData) {
                            onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                        } else {
                            setDspConfig(adType, blockId, joAdData, listener);
                        }
                    }
                } catch (Exception e) {
                    // Also catches ClassCastException from the casts in setAggregationConfig and
                    // failures inside setDspConfig, sending both to the cached fallback.
                    LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                    onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                }
            }

            @Override
            public void onRequestFailed(int adType, ValretixAdsError error) {
                LogUtil.i(TAG, "onRequestFailed:adType=" + adType + "error=" + error);
                // Every branch from here reaches onFinished whether or not a usable cached config
                // exists, so the listener cannot tell fresh, cached and missing configs apart.
                String config = getCacheConfig(sspType, adType, blockId);
                if (!TextUtils.isEmpty(config)) {
                    try {
                        // A corrupt saved string throws JSONException here and lands in the catch,
                        // which still finishes the listener.
                        JSONObject cacheConfig = new JSONObject(config);
                        if (sspType == ValretixAdsConfig.TYPE_AGGR) {
                            Map<String, Object> datas = HttpHelper.parseMediationConfig(cacheConfig);
                            setAggregationConfig(adType, datas, new RequestCallback() {
                                @Override
                                public void onComplete(Object... t) {
                                    if (null != listener) {
                                        listener.onFinished(blockId);
                                    }
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    if (listener != null) {
                                        listener.onFinished(blockId);
                                    }
                                }
                            });
                        } else {
                            // The whole parsed cache string goes to setDspConfig, whereas the
                            // network path passes only the "AdData" entry of the answer map.
                            setDspConfig(adType, blockId, cacheConfig, listener);
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Failed to setup the ads config, error msg: " + e.getMessage());
                        if (listener != null) {
                            listener.onFinished(blockId);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "Failed to getPlatformStrategy ads config, local cache is empty.");
                    if (listener != null) {
                        listener.onFinished(blockId);
                    }
                }
            }
        });
    }

    private void doGetAggregationConfig(final int adType, String appKey, final String blockId, String adList, final RequestCallback callback) {
        HttpHelper.getInstance().getConfig(ValretixAdsConfig.TYPE_AGGR, adType, appKey, blockId, adList, new AdRequestStateListener() {
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess(int adType, Map<String, Object> result) {
                // Unlike syncConfig, an invalid but non-empty config makes setAggregationConfig
                // call callback.onError directly; only an empty map or a thrown exception reaches
                // the cached copy.
                if (null == result || result.isEmpty()) {
                    onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                } else {
                    try {
                        setAggregationConfig(adType, result, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "[type=" + adType + "] Failed to setup the ads config, error msg: " + e.toString());
                        onRequestFailed(adType, ValretixAdsError.CONFIG_DATA_ERROR);
                    }
                }
            }

            @Override
            public void onRequestFailed(int adType, ValretixAdsError error) {
                LogUtil.i(TAG, "[type=" + adType + "] Failed to load network ads config, the error message is " + error);
                // Passes the literal 2 as sspType; getCacheConfig picks the aggregation keys only
                // if that equals TYPE_AGGR.
                String config = getCacheConfig(2, adType, blockId);
                if (!TextUtils.isEmpty(config)) {
                    try {
                        JSONObject cacheConfig = new JSONObject(config);
                        Map<String, Object> datas = HttpHelper.parseMediationConfig(cacheConfig);
                        // The cached aggregation config passes the same completeness checks; if it
                        // fails them, the callback's onError runs from inside
                        // setAggregationConfig.
                        setAggregationConfig(adType, datas, callback);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "[type=" + adType + "] Failed to setup the ads config, error msg: " + e.toString());
                        if (null != callback) {
                            // Every failure reaches the caller as code -1 with a null message, so
                            // the cause is only in the log.
                            callback.onError(-1, null);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "[type=" + adType + "] Failed to load ads config, local cache is empty.");
                    if (null != callback) {
                        callback.onError(-1, null);
                    }
                }
            }
        });
    }

    /**
     * Only video, interstitial and native have saved copies; other types return the empty string
     * and the fallback ends at once. The DSP native key appends blockId, e.g. "b1" gives
     * "dsp_native_datab1"; the others are one key per type.
     */
    private String getCacheConfig(int sspType, int adType, String blockId) {
        String config = "";
        switch (adType) {
            case AdData.AD_TYPE_VIDEO:
                config = sspType == ValretixAdsConfig.TYPE_AGGR ? PrefUtil.getString("video_data") : PrefUtil.getString("dsp_video_data");
                break;

            case AdData.AD_TYPE_INTERSTITIAL:
                config = sspType == ValretixAdsConfig.TYPE_AGGR ? PrefUtil.getString("interstitial_data") : PrefUtil.getString("dsp_interstitial_data");
                break;

            case AdData.AD_TYPE_NATIVE:
                config = sspType == ValretixAdsConfig.TYPE_AGGR ? PrefUtil.getString("native_data") : PrefUtil.getString("dsp_native_data" + blockId);
                break;
        }
        return config;
    }

    /**
     * The casts throw ClassCastException when an entry has another type; the request callbacks
     * that call this catch it.
     */
    private void setAggregationConfig(int adType, Map<String, Object> datas, RequestCallback callback) {
        GlobalConfig globalConfig = (datas.get("globalConfig") == null) ?
                null : (GlobalConfig) datas.get("globalConfig");
        List appBlockInfoList = (datas.get("appBlockIdList") == null) ?
                null : (List) datas.get("appBlockIdList");
        List thirdPartyAppInfoList = (datas.get("thirdPartyAppInfo") == null) ?
                null : (List) datas.get("thirdPartyAppInfo");
        List thirdPartyBlockInfoList = (datas.get("thirdBlockList") == null) ?
                null : (List) datas.get("thirdBlockList");
        ServerInfo serverInfo = (datas.get("serverInfo") == null) ?
                null : (ServerInfo) datas.get("serverInfo");
        // Creates the processor if it is missing; the empty blockId plays no part in that.
        ConfigProcessor configProcessor = getConfigProcessor(adType, "");
        if (null == configProcessor) {
            LogUtil.e(TAG, "[type=" + adType + "] The ConfigProcessor is null.");
            if (null != callback) {
                callback.onError(-1, null);
            }
        } else if (null == globalConfig || null == appBlockInfoList ||
                appBlockInfoList.isEmpty() || null == thirdPartyAppInfoList ||
                thirdPartyAppInfoList.isEmpty() || null == thirdPartyBlockInfoList
                || thirdPartyBlockInfoList.isEmpty() || null == serverInfo) {
            // All five parts must be present and the three lists non-empty before any setter runs,
            // so a processor is never left with half of a new config.
            LogUtil.e(TAG, "[type=" + adType + "] The aggregation config is error.");
            if (null != callback) {
                callback.onError(-1, null);
            }
        } else {
            configProcessor.setGlobalConfig(globalConfig);
            configProcessor.setAppBlockInfos(appBlockInfoList);
            configProcessor.setThirdPartyAppInfos(thirdPartyAppInfoList);
            configProcessor.setThirdPartyBlockInfos(thirdPartyBlockInfoList);
            configProcessor.setServerInfo(serverInfo);
            // onComplete carries no arguments; callers learn the result only from the processor.
            if (null != callback) {
                callback.onComplete();
            }
        }
    }

    private void setDspConfig(int adType, String blockId, JSONObject config, AdConfigRequestListener listener) {
        // A null config does nothing, and the listener is not called. Answers come in on the HTTP
        // client's threads: one at a time, each listener reads the ad data its own answer set. Its own
        // lock, as the listener reports through AdxReportHelper, which asks for processors.
        synchronized (mDspConfigLock) {
            if (null != config) {
                // Decoding and macro replacement both finish before the processor gets the object,
                // so the processor is handed the replaced values.
                AdData adData = new AdData();
                adData.decode(config);
                MacroReplace.replaceMacro(ClientProperties.sApplicationContext, adData); // Replace the macro in advertisement.
                // A missing processor drops the decoded data, yet the listener is still told
                // onFinished.
                ConfigProcessor processor = getConfigProcessor(adType, blockId);
                if (null != processor) {
                    processor.setAdData(adData);
                } else {
                    LogUtil.e(TAG, "dsp getPlatformStrategy configProcessor error!!!");
                }
                if (null != listener) {
                    listener.onFinished(blockId);
                }
            }
        }
    }
}
