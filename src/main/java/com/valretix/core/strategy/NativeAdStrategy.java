/*
 * Runs the native ad flow as a single shared instance: it fetches the native aggregation config,
 * builds per-block pools of prior and generic platform wrappers from it, preloads a platform for
 * each block and hands cached ad data to callers. Config loading is asynchronous; preloadAllBlock
 * starts it, and onComplete or onError later move mConfigStatus to completed or failed, after
 * which scheduleBlockPreload creates platforms through NativeFactory. Each PlatformWrapper reports
 * load, show, click and close events back through onReceive, which turns them into
 * NativeAdListener calls gated by a per-block AtomicBoolean, so at most one onAdLoaded is sent per
 * block between exposures. getAdData marks the chosen wrapper in mMarkedBlockPlatform, and the
 * exposure and click methods act on that marked wrapper until onAdClose removes it. init has to
 * run before connectivity broadcasts are acted on, and getAdData returns null until a config
 * manager has been loaded.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixNativeAd;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.factory.NativeFactory;
import com.valretix.factory.Utils;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.nativead.BaseNativePlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The native ad show process control.
 * Native ad will bind to container , unlike interstitial ads, interstitial ads create container by sdk.
 */
public final class NativeAdStrategy implements RequestCallback, PlatformStatusReceiver {

    private static final String TAG = "ValretixAds_NativeAdStrategy";
    /**
     * Config load states kept in mConfigStatus; IDLE and FAILED both make needRefreshConfig return
     * true, and LOADING makes preloadAllBlock skip the call.
     */
    private static final int STATUS_CODE_IDLE = 0;
    private static final int STATUS_CODE_CONFIG_LOADING = 11;
    private static final int STATUS_CODE_CONFIG_LOAD_COMPLETED = 12;
    private static final int STATUS_CODE_CONFIG_LOAD_FAILED = 13;

    /**
     * Read once from NativeFactory in the constructor; it is sent with every config sync and
     * logged by init.
     */
    private String adPlatformList;
    // 使用弱引用避免内存泄漏
    private WeakReference<Activity> mCurrentActivityWr;

    /**
     * Shared comparator used only to order ready prior platforms by ascending index in
     * getReadyPriorPlatform.
     */
    private PriorityComparator mPriorityComparator;
    /**
     * Volatile because it is read without a lock in preloadAllBlock and needRefreshConfig while
     * writes go through the synchronized setLoadConfigStatus from callback threads.
     */
    private volatile int mConfigStatus = STATUS_CODE_IDLE;
    // 配置管理对象
    private NativeConfigManager mNativeConfigManager;
    /**
     * When true, a getAdData miss and every onAdExposure call preloadAllBlock again.
     */
    private boolean allowPreload = true;
    /**
     * Mirrors whether mUserAdListener is non-null, so every listener call is guarded by this flag
     * instead of a null check.
     */
    private boolean hasListener;
    private ValretixNativeAd.NativeAdListener mUserAdListener;

    /**
     * <p>Mapping of ([block id]:[platform id list])</p>
     */
    private HashMap<String, HashSet<String>> mPlatformBlockTable, mBlockPlatformTable;
    /**
     * 各广告块的加载回调锁
     */
    private HashMap<String, AtomicBoolean> blockCallbackLockMap = new HashMap<>();

    /**
     * <p>Platform id:platform wrapper</p>
     */
    private HashMap<String, PlatformWrapper> mPriorPlatformPool;
    /**
     * Generic wrappers keyed by the same platform id scheme as the prior pool; one id can exist in
     * both pools at once, and findPlatformById returns both.
     */
    private HashMap<String, PlatformWrapper> mGenericPlatformPool;
    /**
     * 被锁定平台
     */
    private HashMap<String, PlatformWrapper> mMarkedBlockPlatform;
    private int mPriorRetryCount = 0;
    /**
     * False until the first init; while false, onMessageReceived ignores broadcasts and init sends
     * config event "15", so that event goes out only once.
     */
    private boolean invokedInit = false;

    /**
     * Acts only on a connectivity-change broadcast and only when the SDK is ready and init has
     * run; when the device is connected it reruns preloadAllBlock, which refreshes the config
     * first if it is missing, failed or timed out.
     */
    public void onMessageReceived(String message) {
        if (!ValretixAds.isSdkReady()) {
            LogUtil.e(TAG, "ValretixAds onMessageReceived is not initialized");
            return;
        }
        if (!invokedInit) {
            LogUtil.d(TAG, "ValretixNativeAd onMessageReceived is not initialized");
            return;
        }
        if (null != message) {
            //网络广播接收  CONNECTIVITY_CHANGE:网络连接改变
            switch (message) {
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                        preloadAllBlock();
                    }
                    break;
                default:
            }
        } else {
            // A null message is only logged; no preload is started.
            LogUtil.w(TAG, "onMessageReceived params error!!!");
        }
    }

    /**
     * Holder idiom: the JVM builds the instance once, the first time get() touches this nested
     * class.
     */
    private static class InnerInstance {
        static final NativeAdStrategy instance = new NativeAdStrategy();
    }

    public static NativeAdStrategy get() {
        return InnerInstance.instance;
    }

    /**
     * LinkedHashMaps keep blocks and platforms in the order platformDataFiltering inserts them,
     * which is the order scheduleBlockPreload walks them; blockCallbackLockMap is created at its
     * field instead.
     */
    private NativeAdStrategy() {
        adPlatformList = NativeFactory.getInstance().getPlatformList();
        mPriorityComparator = new PriorityComparator();
        mBlockPlatformTable = new LinkedHashMap<>();
        mPriorPlatformPool = new LinkedHashMap<>();
        mGenericPlatformPool = new LinkedHashMap<>();
        mMarkedBlockPlatform = new HashMap<>();
    }

    public void release() {

    }

    /**
     * 设置广告拉取回调.
     * Set the ad fetch callback.
     *
     * @param adListener
     */
    public void setAdListener(ValretixNativeAd.NativeAdListener adListener) {
        // Passing null clears the listener, and hasListener then suppresses every user callback.
        this.mUserAdListener = adListener;
        this.hasListener = adListener != null;
    }

    /**
     * 若存在已匹配广告则不会执行预加载操作.
     * Do not preload if there is a matching ad.
     *
     * @param allowPreload
     */
    protected void setAllowPreload(boolean allowPreload) {
        this.allowPreload = allowPreload;
    }

    /**
     * 初始化广告SDK.
     * <p>Initialize the ad SDK, start getting advertising configurations.</p>
     *
     * @param activity {@link Activity}
     */
    public void init(Activity activity,ValretixNativeAd.NativeAdListener adListener) {
        // Each call replaces the activity and listener and reruns preloadAllBlock; only the first
        // call reports the init event.
        LogUtil.i(TAG, "Native ads platform List : " + adPlatformList);
        // The activity is held weakly; platformPreload fails a wrapper with ACTIVITY_ERROR once it
        // has been collected.
        updateCurrentActivity(activity);
        setAdListener(adListener);
        if (!invokedInit) {
            // 初始化上报-------------->埋点 15
            reportConfigEvent("15");
        }
        // 开始预加载逻辑
        preloadAllBlock();

        // invokedInit flips only after the first preload attempt has been started, so connectivity
        // broadcasts are ignored until then.
        if (!invokedInit) {
            invokedInit = true;
        }
    }

    private void updateCurrentActivity(Activity activity) {
        // Clearing the old reference only empties that WeakReference object; the activity itself
        // is untouched.
        if (mCurrentActivityWr != null) {
            mCurrentActivityWr.clear();
        }
        mCurrentActivityWr = new WeakReference<>(activity);
    }

    /**
     * 上报拉取配置相关事件.
     * Report config related events.
     *
     * @param eventId 事件Id.
     */
    private void reportConfigEvent(String eventId) {
        // Config events carry only the event type, unlike reportEvent which may add a block id.
        final ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventId);
        ReportHelper.getInstance().reportNative(builder);
    }

    /**
     * 上报Block相关事件.
     * Report events related to Block.
     *
     * @param eventId 事件Id.
     */
    private void reportEvent(String eventId, String blockId) {
        final ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventId);
        // An empty or null block id is left off the report rather than sent as an empty value.
        if (!TextUtils.isEmpty(blockId)) {
            builder.setBlockId(blockId);
        }
        ReportHelper.getInstance().reportNative(builder);
    }

    /**
     * 广告预加载逻辑入口，会主动刷新广告配置.
     * The ad preload logic portal, which will actively refresh ad configuration.
     * {@link #init(Activity, ValretixNativeAd.NativeAdListener)}
     * {@link #getAdData(String)}
     */
    private void preloadAllBlock() {
        // A call while the config is loading is dropped, because scheduleBlockPreload runs from
        // onComplete once loading ends; for example, the first init finds IDLE, sets LOADING and
        // syncs, and a second init before the reply does nothing.
        if (mConfigStatus != STATUS_CODE_CONFIG_LOADING) {
            // 假如配置为空或已过期则必须刷新配置；否则可以不刷新配置，直接进行加载广告
            if (needRefreshConfig()) {
                // The status is set to LOADING before the asynchronous request so calls arriving
                // meanwhile take the else branch.
                setLoadConfigStatus(STATUS_CODE_CONFIG_LOADING);
                loadNativeAdAggregationConfig();
            } else {
                scheduleBlockPreload();
            }
        } else {
            LogUtil.d(TAG, "Native ads config are loading, do nothing.");
        }
    }

    /**
     * 配置是否需要重新拉取：初始未拉取/拉取失败/配置缺失或为空/全局配置过期.
     * Whether the configuration needs to be reacquired:
     * <p>1.status is unknown(default).</p>
     * <p>2.config pull failure.</p>
     * <p>3.config is null or empty.</p>
     * <p>4.global config is timeout.</p>
     *
     * @return true/false
     */
    private boolean needRefreshConfig() {
        GlobalConfig globalConfig;
        // The conditions short-circuit left to right, so the null check on mNativeConfigManager
        // guards every later getter, and globalConfig is only assigned once all maps proved
        // non-empty; with status COMPLETED, three non-empty maps and a global config that is not
        // timed out, the result is false and preload runs on the current config.
        return (mConfigStatus == STATUS_CODE_IDLE ||
                mConfigStatus == STATUS_CODE_CONFIG_LOAD_FAILED ||
                null == mNativeConfigManager ||
                null == mNativeConfigManager.getAppBlockInfo() ||
                mNativeConfigManager.getAppBlockInfo().isEmpty() ||
                null == mNativeConfigManager.getThirdPartyBlockInfos() ||
                mNativeConfigManager.getThirdPartyBlockInfos().isEmpty() ||
                null == mNativeConfigManager.getThirdPartyAppInfo() ||
                mNativeConfigManager.getThirdPartyAppInfo().isEmpty() ||
                null == (globalConfig = mNativeConfigManager.getGlobalConfig()) ||
                globalConfig.isTimeout());
    }

    /**
     * 加载原生广告配置信息.
     * Start to load the ad config.
     */
    private void loadNativeAdAggregationConfig() {
        // The event is reported before the sync call; passing this as the callback means the
        // result arrives in onComplete or onError.
        reportConfigEvent("01");
        AdConfigManager.getInstance().syncAggregationConfig(AdData.AD_TYPE_NATIVE,
                adPlatformList, this);
    }

    private synchronized void setLoadConfigStatus(int statusCode) {
        mConfigStatus = statusCode;
    }

    /**
     * The response arguments are not read; the parsed config is taken from AdConfigManager's
     * native processor, and a null processor counts as a failed load.
     */
    @Override
    public void onComplete(Object... response) {
        // 获取SDK统一的配置管理器实例
        mNativeConfigManager = (NativeConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_NATIVE, null);
        if (mNativeConfigManager != null) {
            Log.d("tag_valretix", "Load native ad config successfully.");
            // 配置拉取成功上报-------------->埋点 02
            reportConfigEvent("02");
            // 根据配置构建平台池
            if (platformDataFiltering()) {
                scheduleBlockPreload();
            }
        } else {
            Log.e("tag_valretix", "Load native ad config failure.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasListener) {
                // An empty block id in onAdLoadFailed marks a failure of the whole config rather
                // than of one block.
                mUserAdListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
        }
    }

    /**
     * 根据配置信息在池子中保存对应的广告候选者.
     * Keep the ad candidate in the pool according to the configuration information.
     * <p>
     * --app block info
     * --third party app info
     * --third party block info
     * --block priorit
     * --block config
     * </p>
     *
     * @return true/false
     */
    private boolean platformDataFiltering() {
        // thirdPartyName:ThirdPartyAppInfo
        Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap = mNativeConfigManager.getThirdPartyAppInfo();
        // Without app info no wrapper could be built, so the config is treated as failed before
        // any table is touched.
        if (null == thirdPartyAppInfoMap || thirdPartyAppInfoMap.isEmpty()) {
            LogUtil.i(TAG, "[PRELOAD_ERROR] Config error, no third-party ad info.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasListener) {
                mUserAdListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
            return false;
        }
        Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap = mNativeConfigManager.getThirdPartyBlockInfos();
        // Without block configs there are no blocks, so the previous tables are kept and the
        // status becomes FAILED.
        if (null == thirdPartyBlockInfoMap || thirdPartyBlockInfoMap.isEmpty()) {
            LogUtil.e(TAG, "[PRELOAD_ERROR] Config error, no ad block configs.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasListener) {
                mUserAdListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
            return false;
        }
        // 每次预加载都必须从清空Block-Platform表开始
        mBlockPlatformTable.clear();
        // Both pools are rebuilt from scratch; mMarkedBlockPlatform and blockCallbackLockMap are
        // not cleared here, so a block marked earlier keeps its old wrapper until onAdClose.
        mPriorPlatformPool.clear();
        mGenericPlatformPool.clear();
        Set<String> blockIdSet = thirdPartyBlockInfoMap.keySet();
        for (String blockId : blockIdSet) {
            ThirdPartyBlockInfo info = thirdPartyBlockInfoMap.get(blockId);
            // A null block info is skipped and logged, so that block gets no entry in the table at
            // all.
            if (null != info) {
                HashSet<String> platformIdSet = mBlockPlatformTable.get(blockId);
                if (platformIdSet == null) {
                    platformIdSet = new HashSet<>();
                }
                // The block gets an entry even if none of its configs survive, so an empty set
                // later marks a block with no usable platform.
                mBlockPlatformTable.put(blockId, platformIdSet);
                List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs = info.getPrioritConfig();
                if (null != priorBlockConfigs && !priorBlockConfigs.isEmpty()) {
                    // Prior configs are processed before generic ones into the same platformIdSet,
                    // so one id can be contributed by both lists.
                    handlePriorBlockConfig(blockId, thirdPartyAppInfoMap, priorBlockConfigs, platformIdSet);
                }
                List<ThirdPartyBlockInfo.BlockConfig> blockConfigs = info.getConfigs();
                if (null != blockConfigs && !blockConfigs.isEmpty()) {
                    handleGenericBlockConfig(blockId, thirdPartyAppInfoMap, blockConfigs, platformIdSet);
                }
            } else {
                LogUtil.w(TAG, "No configs to use for block " + blockId);
            }
        }
        // validation
        StringBuilder sb = new StringBuilder();
        sb.append("The all native ads block size is : ").append(mBlockPlatformTable.size()).append('\n');
        // The table is empty only when every block info was null, since every non-null info adds
        // an entry.
        if (mBlockPlatformTable.isEmpty()) {
            Log.e("tag_valretix", "Config error, no ads block config.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasListener) {
                mUserAdListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
            return false;
        }
        for (String blockId : mBlockPlatformTable.keySet()) {
            HashSet<String> platformIdSet = mBlockPlatformTable.get(blockId);
            sb.append("The block(").append(blockId).append(")").append(" platform config size is : ").append(platformIdSet.size()).append('\n');
            // Locks start as true so the first successful load of a new block reports onAdLoaded;
            // locks of blocks already known are kept as they are across config refreshes.
            if (!blockCallbackLockMap.containsKey(blockId)) {
                blockCallbackLockMap.put(blockId, new AtomicBoolean(true));
            }
            // A block with no usable platform gets its own failure callback even when the config
            // as a whole succeeds.
            if (platformIdSet.isEmpty() && hasListener) {
                mUserAdListener.onAdLoadFailed(blockId, AdError.ERROR_CODE_NO_AVAILABLE_PLATFORM, "No available platform.");
            }
        }
        // With both pools empty, no block can load, so every block is told the config is invalid
        // and preloading is skipped.
        if (mPriorPlatformPool.isEmpty() && mGenericPlatformPool.isEmpty()) {
            Log.e("tag_valretix", "Config error, no platform to use.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            for (String blockId : mBlockPlatformTable.keySet()) {
                if (hasListener) {
                    mUserAdListener.onAdLoadFailed(blockId, AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
                }
            }
            return false;
        }
        LogUtil.d(TAG, sb.toString());
        LogUtil.d(TAG, "block callback lock map : " + blockCallbackLockMap.toString());
        // COMPLETED is set only after the pools, table and locks are all in place.
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_COMPLETED);
        return true;
    }

    /**
     * Handle the block's prior configs.
     * <p>The prior configs will be put in {@link #mPriorPlatformPool}</p>
     *
     * @param blockId            Block's Id
     * @param thirdPartyAppInfos app info map
     * @param priorConfigs       prior config list
     * @param platformIdSet      block's platform set which will be filled with prior's key
     */
    private void handlePriorBlockConfig(String blockId, Map<String, ThirdPartyAppInfo> thirdPartyAppInfos,
                                        List<ThirdPartyBlockInfo.PriorBlockConfig> priorConfigs, HashSet<String> platformIdSet) {
        // Each config's platform id is built from the third-party name and block id; an id already
        // in the prior pool is skipped entirely, so if two blocks list the same third-party block
        // id, only the first block gets the wrapper and the id is never added to the second
        // block's set.
        for (ThirdPartyBlockInfo.PriorBlockConfig config : priorConfigs) {
            if (null != config) {
                String thirdPartyName = config.getThirdPartyName();
                String platformId = Utils.generateUniquePlatformKey(thirdPartyName, config.getThirdPartyBlockId());
                if (!mPriorPlatformPool.containsKey(platformId)) {
                    ThirdPartyAppInfo appInfo = thirdPartyAppInfos.get(thirdPartyName);
                    // The app info must carry a name and an app key; the app secret is passed
                    // through even if empty.
                    if (appInfo != null && !TextUtils.isEmpty(appInfo.getThirdPartyName()) &&
                            !TextUtils.isEmpty(appInfo.getThirdPartyAppkey())) {
                        platformIdSet.add(platformId);
                        PlatformWrapper platformWrapper = new PlatformWrapper(blockId, appInfo.getThirdPartyAppkey(),
                                appInfo.getThirdPartyAppsecret(), config);
                        // 设置原生的结果回调接收器
                        platformWrapper.setResultReceiver(this);
                        // The wrapper keeps the block id of the first block that registered it,
                        // and that id is what it later passes to the platform.
                        mPriorPlatformPool.put(platformId, platformWrapper);
                    } else {
                        LogUtil.w(TAG, "Can not find the platform " + thirdPartyName + "'s ad info.");
                    }
                }
            }
        }
    }

    /**
     * Handle the block's generic configs.
     * <p>The generic configs will be put in {@link #mGenericPlatformPool}</p>
     *
     * @param blockId            Block's Id
     * @param thirdPartyAppInfos app info map
     * @param blockConfigs       generic config list
     * @param platformIdSet      block's platform set which will be filled with generic's key
     */
    private void handleGenericBlockConfig(String blockId, Map<String, ThirdPartyAppInfo> thirdPartyAppInfos,
                                          List<ThirdPartyBlockInfo.BlockConfig> blockConfigs, HashSet<String> platformIdSet) {
        // Same rules as handlePriorBlockConfig, but against the generic pool, so an id present in
        // the prior pool can still gain a generic wrapper here.
        for (ThirdPartyBlockInfo.BlockConfig config : blockConfigs) {
            if (null != config) {
                String thirdPartyName = config.getThirdPartyName();
                String platformId = Utils.generateUniquePlatformKey(thirdPartyName, config.getThirdBlockId());
                if (!mGenericPlatformPool.containsKey(platformId)) {
                    ThirdPartyAppInfo appInfo = thirdPartyAppInfos.get(thirdPartyName);
                    if (appInfo != null && !TextUtils.isEmpty(appInfo.getThirdPartyName()) &&
                            !TextUtils.isEmpty(appInfo.getThirdPartyAppkey())) {
                        // The id joins the block's set only when a wrapper is created, so ids
                        // whose app info is missing never appear in the block.
                        platformIdSet.add(platformId);
                        PlatformWrapper platformWrapper = new PlatformWrapper(blockId, appInfo.getThirdPartyAppkey(),
                                appInfo.getThirdPartyAppsecret(), config);
                        // 设置原生的结果回调接收器
                        platformWrapper.setResultReceiver(this);
                        mGenericPlatformPool.put(platformId, platformWrapper);
                    } else {
                        LogUtil.w(TAG, "Can not find the platform " + thirdPartyName + "'s ad info.");
                    }
                }
            }
        }
    }

    @Override
    public void onError(int code, String msg) {
        // The error code is only logged; the listener always receives the generic invalid-config
        // error.
        Log.e("tag_valretix", "Load native ad config failure. code=" + code);
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
        if (hasListener) {
            mUserAdListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
        }
    }

    /**
     * Returns true only when the device is connected and either the config's supported network
     * type is non-zero or the current network is Wi-Fi, so a type of 0 lets only Wi-Fi through;
     * with no global config it returns false without any listener call.
     */
    private boolean isNetworkSupported() {
        GlobalConfig globalConfig = mNativeConfigManager.getGlobalConfig();
        if (null != globalConfig) {
            if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                // 检查网络类型
                if (globalConfig.getSupportNetworkType() != 0 ||
                        NetworkUtil.NetworkType.NETWORK_WIFI == NetworkUtil.getNetworkType(ClientProperties.sApplicationContext)) {
                    return true;
                } else {
                    Log.e("tag_valretix", "Network type mismatch.");
                    if (hasListener) {
                        mUserAdListener.onAdLoadFailed("", AdError.ERROR_CODE_NETWORK_TYPE_MISMATCH, "Network type mismatch.");
                    }
                }
            } else {
                Log.e("tag_valretix", "Network disconnect!");
                if (hasListener) {
                    mUserAdListener.onAdLoadFailed("", AdError.ERROR_CODE_NETWORK_DISCONNECT, "Network disconnect");
                }
            }
        }
        return false;
    }

    /**
     * 判断块中是否有就绪的平台.
     * Check if the block contains a ready platform.
     *
     * @return The block contains a ready platform will return true, otherwise the false.
     */
    private boolean hasReadyPlatform(HashSet<String> blockPlatformSet) {
        // Checks the prior pool first and falls back to the generic pool only when the id is not
        // prior, so an id held by both pools is judged only by its prior wrapper.
        PlatformWrapper platformWrapper;
        if (blockPlatformSet != null && blockPlatformSet.size() > 0) {
            for (String platformId : blockPlatformSet) {
                // 先查找优先块
                platformWrapper = mPriorPlatformPool.get(platformId);
                if (platformWrapper == null) {
                    // 再查找普通块
                    platformWrapper = mGenericPlatformPool.get(platformId);
                    if (platformWrapper != null) {
                        // Generic limits are read under the key "native" plus the third-party
                        // name, the same key onAdShow increments for non-prior wrappers.
                        ShowLimit showLimit = ShowLimitHelper.getShowLimit(
                                "native" + platformWrapper.thirdPartyName);
                        // A showNumber of 0 means no cap; a negative one counts as over the limit;
                        // a positive one is over when it is at most the recorded impressions, so a
                        // cap of 5 is over at 5 impressions and free at 4.
                        boolean overLimit = platformWrapper.showNumber != 0 &&
                                (platformWrapper.showNumber <= 0 ||
                                        platformWrapper.showNumber <= showLimit.getImpression());
                        if (!overLimit && platformWrapper.platform != null &&
                                platformWrapper.isReady()) {
                            return true;
                        }
                    }
                } else {
                    ShowLimit showLimit = ShowLimitHelper.getShowLimit(
                            "native" + platformWrapper.thirdPartyName + "priorit");
                    boolean overLimit = platformWrapper.showNumber != 0 &&
                            (platformWrapper.showNumber <= 0 ||
                                    platformWrapper.showNumber <= showLimit.getImpression());
                    // A wrapper counts only when it has a platform instance, which platformPreload
                    // sets, and isReady agrees.
                    if (!overLimit && platformWrapper.platform != null &&
                            platformWrapper.isReady()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 为每个块的平台执行预加载：优先平台先于普通平台，展示次数超限的平台回调加载失败.
     * <p>Preload the platforms of every block, prior platforms before generic ones.</p>
     */
    private void scheduleBlockPreload() {
        for (String blockId : mBlockPlatformTable.keySet()) {
            if (hasReadyPlatform(mBlockPlatformTable.get(blockId))) {
                // A load success, so a block that already holds a ready platform gets onAdLoaded.
                // This happens before the network check, so cached ads are still reported while
                // offline.
                onReceive(new PlatformStatus(blockId, PlatformStatus.LOAD_SUCCESSFUL, "Anyone"));
            }
        }
        // 网络不支持的情况下，回调加载失败
        if (!isNetworkSupported()) {
            return;
        }
        // Preloading runs per platform id rather than per block: each id preloads at most one of
        // its wrappers, the prior one when it is under its limit, otherwise the generic one.
        for (String blockId : mBlockPlatformTable.keySet()) {
            // 块内优先级设置
            HashSet<String> platformIdSet = mBlockPlatformTable.get(blockId);
            for (String platformId : platformIdSet) {
                List<PlatformWrapper> platforms = findPlatformById(platformId);
                if (platforms != null && !platforms.isEmpty()) {
                    List<PlatformWrapper> overLimitPlatforms = new ArrayList<>();
                    // The under-limit list starts as a copy of all wrappers for the id and loses
                    // each over-limit one, so the two lists split the wrappers between them.
                    List<PlatformWrapper> underLimitPlatforms = new ArrayList<>(platforms);
                    for (PlatformWrapper platformWrapper : platforms) {
                        if (platformWrapper != null) {
                            if (isOverShowLimit(platformWrapper)) {
                                overLimitPlatforms.add(platformWrapper);
                                underLimitPlatforms.remove(platformWrapper);
                            }
                        } else {
                            LogUtil.w(TAG, "[PRELOAD] platformWrapper from findPlatformById() is null");
                        }
                    }
                    if (!underLimitPlatforms.isEmpty()) {
                        // 优先策略
                        boolean preload = false;
                        // Only one prior wrapper is preloaded; the loop stops at the first one
                        // found.
                        for (PlatformWrapper platformWrapper : underLimitPlatforms) {
                            if (platformWrapper.prior) {
                                platformPreload(blockId, platformWrapper);
                                preload = true;
                                break;
                            }
                        }
                        // A generic wrapper is preloaded only when no under-limit prior wrapper
                        // exists for this id, for example when the prior one has used up its cap.
                        if (!preload) {
                            for (PlatformWrapper platformWrapper : underLimitPlatforms) {
                                if (!platformWrapper.prior) {
                                    platformPreload(blockId, platformWrapper);
                                    break;
                                }
                            }
                        }
                    }
                    // Each over-limit wrapper fails through onAdFailed, which sets it to failed
                    // and sends LOAD_FAILED to onReceive, where the block's failure callback may
                    // fire.
                    for (PlatformWrapper wrapper : overLimitPlatforms) {
                        String tips = wrapper.prior ? "-prior" : "-generic";
                        wrapper.onAdFailed(blockId, ValretixAdsError.OUT_OF_SHOW_LIMIT, "Impression is out of limits.");
                        LogUtil.d(TAG, "[PRELOAD] Platform " + wrapper.thirdPartyName + tips + "'s impressions are out of limits.");
                    }
                } else {
                    LogUtil.w(TAG, "[PRELOAD] Can not find the third-party platform which id is " + platformId);
                }
            }
        }
    }

    /**
     * Only a positive showNumber can be exceeded here; over means recorded impressions have
     * reached it, so a cap of 3 with 3 impressions is over.
     */
    private boolean isOverShowLimit(PlatformWrapper platformWrapper) {
        if (platformWrapper.showNumber > 0) {
            String key = "native" + platformWrapper.thirdPartyName;
            if (platformWrapper.prior) {
                key += "priorit";
            }
            ShowLimit showLimit = ShowLimitHelper.getShowLimit(key);
            if (showLimit.getImpression() >= platformWrapper.showNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks NativeFactory for a platform each time; the wrapper keeps whatever instance it is given
     * last, replacing any earlier one.
     */
    private void platformPreload(String blockId, PlatformWrapper platformWrapper) {
        BaseNativePlatform platform = NativeFactory.getInstance().createPlatform
                (platformWrapper.thirdPartyName, platformWrapper.appKey, platformWrapper.appSecret, blockId);
        if (null == platform) {
            LogUtil.w(TAG, "[PRELOAD] Can not find the third-party platform " + platformWrapper.thirdPartyName + ".");
            platformWrapper.onAdFailed(blockId, ValretixAdsError.THIRD_PARTY_ERROR, "No platform be found.");
            return;
        }
        // Status codes 1 and 2 both skip loading; isReady treats only 2 as ready, so a wrapper
        // holding a platform at 1 is not ready yet.
        int status = platform.getStatusCode(blockId);
        // When the platform already has data, the wrapper takes this instance without a new load.
        if (status == 1 || status == 2) {
            // 第三方原生数据已在缓存或就绪，无需再加载
            platformWrapper.setPlatform(platform);
        } else {
            // A new load needs a live activity; without one the wrapper fails with ACTIVITY_ERROR
            // and reports through onReceive.
            if (mCurrentActivityWr != null && mCurrentActivityWr.get() != null) {
                CheckPlugin.get().reportCache(platform, "加载");
                platformWrapper.setPlatform(platform);
                // setPlatform must come before preload, because preload fails the wrapper when no
                // platform is set.
                platformWrapper.preload(mCurrentActivityWr.get());
            } else {
                LogUtil.w(TAG, "[PRELOAD] Activity is destroyed, the platform "
                        + platformWrapper.thirdPartyName + " preloading interrupt.");
                platformWrapper.onAdFailed(blockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is destroyed.");
            }
        }
    }

    /**
     * 向block请求一份广告资源.
     * Request an ad data from block.
     *
     * @param blockId Ad block
     * @return null or ad data.
     */
    public NativeAdBeanPro getAdData(String blockId) {
        // Each gate returns null at once: no network, no config manager, the block's probability
        // check, and the block's impression limit, in that order.
        if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            Log.e("tag_valretix", "Network disconnect!");
            return null;
        }
        if (null == mNativeConfigManager) {
            Log.w("tag_valretix", "The configuration has not been initialize!");
            return null;
        }
        if (!mNativeConfigManager.judgeBlockIsAllow(blockId)) {
            Log.w("tag_valretix", "The block probability check does not pass.");
            return null;
        }
        if (!mNativeConfigManager.impressionLimit(blockId)) {
            Log.w("tag_valretix", "This block's impressions is out of limits.");
            return null;
        }

        // 判断块id是否为空，块id是否存在
        HashSet<String> platformIdSet = mBlockPlatformTable.get(blockId);
        // Unknown blocks and blocks with no usable platform are rejected before any wrapper is
        // looked at.
        if (platformIdSet == null || platformIdSet.isEmpty()) {
            Log.w("tag_valretix", "Block id does not exist or error.");
            return null;
        }
        // 每次请求优先使用上次匹配成功的广告平台
        PlatformWrapper platformWrapper = mMarkedBlockPlatform.get(blockId);
        if (platformWrapper == null) {
            List<PlatformWrapper> priorPlatforms = getReadyPriorPlatform(blockId);
            // Generic platforms are considered only when no prior platform is ready; prior
            // wrappers are chosen by lowest index and generic ones by weighted random pick.
            if (priorPlatforms.isEmpty()) {
                List<PlatformWrapper> platforms = getReadyGenericPlatforms(blockId);
                LogUtil.d(TAG, "This ad block has generic platform : " + platforms.size());
                platformWrapper = pickGenericPlatform(blockId, platforms);
            } else {
                LogUtil.d(TAG, "This ad block has prior platform : " + priorPlatforms.size());
                // 队列头部为优先级最高
                platformWrapper = priorPlatforms.get(0);
            }
            // lock() pulls the ad from NativeCacheManager; only when data is found is the wrapper
            // marked and event "1700" sent, otherwise a preload may start and the caller gets
            // null.
            if (platformWrapper != null && platformWrapper.lock()) {
                mMarkedBlockPlatform.put(blockId, platformWrapper);
                reportEvent("1700", blockId);
            } else {
                if (allowPreload) {
                    preloadAllBlock();
                }
                return null;
            }
        }
        // For a freshly marked wrapper this is the data lock() just fetched, so it is non-null
        // here.
        return platformWrapper.adData;
    }

    /**
     * 已就绪的优先平台.
     * The platform which have prior and ready.
     *
     * @param blockId Ad block.
     * @return At least 1 available platform return, otherwise "Collections.emptyList()"
     */
    private List<PlatformWrapper> getReadyPriorPlatform(String blockId) {
        // Collects prior wrappers of the block that report ready; isReady may also move a
        // wrapper's status to completed as a side effect.
        HashSet<String> platformIdSet = mBlockPlatformTable.get(blockId);
        if (platformIdSet != null && platformIdSet.size() > 0 &&
                mPriorPlatformPool.size() > 0) {
            PlatformWrapper targetPlatform;
            List<PlatformWrapper> shortList = new ArrayList<>();
            for (String priorId : platformIdSet) {
                targetPlatform = mPriorPlatformPool.get(priorId);
                if (targetPlatform != null && targetPlatform.prior && targetPlatform.isReady()) {
                    shortList.add(targetPlatform);
                }
            }
            // Sorting by index ascending puts the lowest index at position 0, which getAdData
            // takes as the highest priority.
            Collections.sort(shortList, mPriorityComparator);
            if (!shortList.isEmpty()) {
                return shortList;
            }
        }
        return Collections.emptyList();
    }

    /**
     * 已就绪的普通平台列表.
     * The platform which don't have prior and ready.
     *
     * @param blockId Ad block.
     * @return At least 1 available platform return, otherwise "Collections.emptyList()"
     */
    private List<PlatformWrapper> getReadyGenericPlatforms(String blockId) {
        // Same collection as the prior case but over the generic pool, and the list is left
        // unsorted because pickGenericPlatform weights by rate instead.
        HashSet<String> platformIdSet = mBlockPlatformTable.get(blockId);
        if (platformIdSet != null && platformIdSet.size() > 0 &&
                mGenericPlatformPool.size() > 0) {
            PlatformWrapper targetPlatform;
            List<PlatformWrapper> shortList = new ArrayList<>();
            for (String genericId : platformIdSet) {
                targetPlatform = mGenericPlatformPool.get(genericId);
                if (targetPlatform != null && !targetPlatform.prior && targetPlatform.isReady()) {
                    shortList.add(targetPlatform);
                }
            }
            if (!shortList.isEmpty()) {
                return shortList;
            }
        }
        return Collections.emptyList();
    }

    /**
     * 通过算法返回指定的广告平台.
     * <pre>Example:
     *  Platform SizeMove    1        2        3       4       5       6        7        8
     *  Rate        30%     10%     14%         9%          17%     3%      6%      5%      6%
     *  Cumulative  0.3     0.4     0.54        0.63        0.8     0.83    0.89    0.94    1.00
     *  Expand  30      40      54          63          80      83      89      94      100
     * </pre>
     *
     * @param blockId 块Id
     * @return The platform picked by rate, or null if none can be picked.
     */
    private PlatformWrapper pickGenericPlatform(String blockId, List<PlatformWrapper> platforms) {
        // A block id is required even though it only gates the call; the pick itself uses the
        // rates alone.
        if (TextUtils.isEmpty(blockId) || platforms == null || platforms.isEmpty()) {
            LogUtil.d(TAG, "Block id is empty or ready platform set is empty.");
            return null;
        }
        if (platforms.size() == 1) {
            // A single ready platform is returned whatever its rate, even 0.
            return platforms.get(0);
        }
        try {
            double cumulativeRate = 0;
            int rateBound = 0;
            int c = platforms.size();
            // Rates that add up past 1 also work, because the bound is the scaled total: rates 0.6
            // and 0.6 give {60, 120}, so each platform wins half the draws.
            int[] scaledRates = new int[c];//放大概率后的值
            // Rates are summed and scaled by 100, then truncated to int. For rates 0.5, 0.25 and
            // 0.25, scaledRates is {50, 75, 100}. A random value of 0-49 picks the first platform,
            // 50-74 the second and 75-99 the third. A platform with rate 0 adds no range, so it is
            // never picked.
            for (int i = 0; i < c; i++) {
                cumulativeRate += platforms.get(i).rate;
                scaledRates[i] = (int) (cumulativeRate * 100);//累计概率放大100倍，即两位整数
                rateBound = scaledRates[i];
            }
            LogUtil.d(TAG, "The random seed：" + rateBound);
            // nextInt throws when rateBound is 0, for example when every rate is 0 or the rates add
            // up to less than 0.01. The catch below turns that into a null result.
            int index = new Random().nextInt(rateBound);//根据上述概率的总和来产生随机数
            LogUtil.d(TAG, "The random value：" + index);
            // Since index is below rateBound, which equals the last entry, some range contains it;
            // the final null is reached only after an exception.
            for (int i = 0; i < c; i++) {
                if (index < scaledRates[i]) {
                    return platforms.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 原生广告曝光.
     * <p>Native ad glade view.</p>
     *
     * @param containerView Third the ad container view, outside the SDK.
     * @param adData        Ad data.
     */
    public void onAdExposure(View containerView, NativeAdBeanPro adData) {
        // The lock is reset before the data is checked, so even a rejected exposure lets the next
        // load report onAdLoaded again.
        if (adData == null || TextUtils.isEmpty(adData.ourBlockId) || TextUtils.isEmpty(adData.platformName)) {
            Log.e("tag_valretix", "Exposure failure, the native ad data is incomplete.");
        } else {
            // 重置该块的回调锁
            lockShowingPlatform(adData.ourBlockId);
            PlatformWrapper platformWrapper = mMarkedBlockPlatform.get(adData.ourBlockId);
            // The ad is shown only if it equals the data of the wrapper marked for its block, so
            // data from an earlier getAdData cycle is refused.
            if (platformWrapper == null || platformWrapper.platform == null || !adData.equals(platformWrapper.adData)) {
                Log.e("tag_valretix", "Exposure failure, the native ad data is incomplete.");
            } else {
                // The platform gets the activity from the last init, with the caller's container
                // view.
                platformWrapper.platform.show(mCurrentActivityWr.get(), adData, containerView);
            }
        }
        // A preload follows every exposure call, valid or not, when allowPreload is set.
        if (allowPreload) {
            preloadAllBlock();
        }
    }

    /**
     * 重置该块的回调锁，使下一次加载结果可以回调.
     */
    private synchronized void lockShowingPlatform(String blockId) {
        // Setting the lock to true reopens the block for one more onAdLoaded; a missing lock is
        // created already open.
        if (blockCallbackLockMap.containsKey(blockId)) {
            AtomicBoolean callbackLock = blockCallbackLockMap.get(blockId);
            callbackLock.set(true);
        } else {
            LogUtil.w(TAG, "No callback lock for block " + blockId + ", please check your code carefully!!");
            blockCallbackLockMap.put(blockId, new AtomicBoolean(true));
        }
    }

    /**
     * 原生广告点击.
     * <p>Native ad click event.</p>
     *
     * @param containerView Third the ad container view, outside the SDK.
     * @param adData        Ad data.
     * @param pointMap   map of ad's size and position
     */
    public void onAdClick(View containerView, Map<String, Float> pointMap, NativeAdBeanPro adData) {
        // Same checks as onAdExposure, but the lock is not reset and no preload follows.
        if (adData == null || TextUtils.isEmpty(adData.ourBlockId) || TextUtils.isEmpty(adData.platformName)) {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        } else {
            // The click is forwarded only to the marked wrapper whose data matches the given ad.
            PlatformWrapper platformWrapper = mMarkedBlockPlatform.get(adData.ourBlockId);
            if (platformWrapper == null || platformWrapper.platform == null || !adData.equals(platformWrapper.adData)) {
                Log.e("tag_valretix", "Unknown error!");
            } else {
                platformWrapper.platform.click(containerView, pointMap, adData);
            }
        }
    }

    /**
     * The native ad click.Deprecated.
     * <p>Native ad click event.</p>
     *
     * @param containerView Third the ad container view, outside the SDK.
     * @param adData        Ad data.
     */
    @Deprecated
    public void onAdClick(View containerView, NativeAdBeanPro adData) {
        // Same checks as the newer overload; only the platform call differs, lacking the point
        // map.
        if (adData == null || TextUtils.isEmpty(adData.ourBlockId) || TextUtils.isEmpty(adData.platformName)) {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        } else {
            PlatformWrapper platformWrapper = mMarkedBlockPlatform.get(adData.ourBlockId);
            if (platformWrapper == null || platformWrapper.platform == null || !adData.equals(platformWrapper.adData)) {
                Log.e("tag_valretix", "Unknown error!");
            } else {
                platformWrapper.platform.click(containerView, adData);
            }
        }
    }

    /**
     * 原生广告关闭.
     * <p>Native ad dismiss event.</p>
     *
     * @param containerView Third the ad container view, outside the SDK.
     * @param adData        Ad data.
     */
    public void onAdClose(View containerView, NativeAdBeanPro adData) {
        // Only the block id is required here, unlike exposure and click, which also require a
        // platform name.
        if (adData == null || TextUtils.isEmpty(adData.ourBlockId)) {
            Log.e("tag_valretix", "The native ad data is incomplete.");
        } else {
            PlatformWrapper platformWrapper = mMarkedBlockPlatform.get(adData.ourBlockId);
            // The mark is removed before unlocking, so the next getAdData for this block chooses a
            // wrapper again instead of reusing this one.
            mMarkedBlockPlatform.remove(adData.ourBlockId);
            if (platformWrapper == null) {
                Log.e("tag_valretix", "Unknown error!");
            } else {
                // unlock drops the wrapper's data, so its next lock() fetches a fresh ad from the
                // cache.
                platformWrapper.unlock();
                if (platformWrapper.platform != null) {
                    platformWrapper.platform.unbindView(containerView, adData);
                }
            }
        }
    }

    /**
     * 通过平台Id在优先和普通池子中获取对应的第三方wrapper实例.
     * Get the platform wrapper instance by platform id.
     *
     * @param platformId The platform id.(such as facebook_block_id or 3th_platform_block_id)
     * @return {@link PlatformWrapper list}
     */
    private List<PlatformWrapper> findPlatformById(String platformId) {
        // Returns up to two wrappers, prior first, and an empty list rather than null when the id
        // is in neither pool.
        List<PlatformWrapper> platformWrappers = new ArrayList<>();
        PlatformWrapper priorPW = mPriorPlatformPool.get(platformId);
        if (priorPW != null) {
            platformWrappers.add(priorPW);
        }
        PlatformWrapper genericPW = mGenericPlatformPool.get(platformId);
        if (genericPW != null) {
            platformWrappers.add(genericPW);
        }
        return platformWrappers;
    }

    // 回调锁未被占用时才向用户回调加载失败
    private synchronized void handleLoadFailureCallback(String blockId, int retCode, String message) {
        AtomicBoolean callbackLock = blockCallbackLockMap.get(blockId);
        boolean awaitingResult = callbackLock.get();
        if (awaitingResult && hasListener) {
            mUserAdListener.onAdLoadFailed(blockId, retCode, message);
        }
    }

    /**
     * The first success after a reset sets the lock to false and notifies the listener; later
     * successes stay silent until lockShowingPlatform reopens it, so two platforms loading for one
     * block give one onAdLoaded.
     */
    private synchronized void handleLoadReadyCallback(String blockId) {
        AtomicBoolean callbackLock = blockCallbackLockMap.get(blockId);
        boolean awaitingResult = callbackLock.get();
        if (awaitingResult) {
            callbackLock.set(false);
            blockCallbackLockMap.put(blockId, callbackLock);
            if (hasListener) {
                mUserAdListener.onAdLoaded(blockId);
            }
        }
    }

    /**
     * Callback handler for the platform.
     */
    @Override
    public void onReceive(PlatformStatus result) {
        // Translates wrapper events into listener calls; the status's block id is the id the
        // wrapper or platform passed along.
        LogUtil.d(TAG, "New callback: EventId=" + result.getStatus());
        switch (result.getStatus()) {
            case PlatformStatus.LOAD_SUCCESSFUL:
                LogUtil.e("原生广告加载成功：" + result.getPlatformId());
                handleLoadReadyCallback(result.getBlockId());
                break;
            case PlatformStatus.LOAD_FAILED:
                LogUtil.e("原生广告加载失败：" + result.getPlatformId());
                // Synchronized so the count below sees a consistent view of the wrappers while
                // other callbacks arrive.
                synchronized (this) {
                    handlePreloadFailedNative:
                    {
                        HashSet<String> platformSet = mBlockPlatformTable.get(result.getBlockId());
                        // A failure for a block with no platforms is reported at once as no
                        // available platform.
                        if (platformSet == null || platformSet.isEmpty()) {
                            LogUtil.e(TAG, "Platform already return result, but this platform did not be cached.");
                            handleLoadFailureCallback(result.getBlockId(), AdError.ERROR_CODE_NO_AVAILABLE_PLATFORM, "No available platform.");
                            break handlePreloadFailedNative;
                        }
                        List<PlatformWrapper> wrappers;
                        // 统计块内仍在加载或已就绪的平台数
                        int readyNums = 0;
                        // Counts wrappers of the block that have not failed and are not timed out,
                        // including idle ones; for a block with one failed wrapper and another
                        // loading for two minutes the count is 1 and no failure is sent, but after
                        // three minutes of loading the count drops to 0.
                        for (String platformId : platformSet) {
                            wrappers = findPlatformById(platformId);
                            if (wrappers != null && !wrappers.isEmpty()) {
                                for (PlatformWrapper platform : wrappers) {
                                    if (platform != null &&
                                            platform.status != PlatformWrapper.statusLoadFailed &&
                                            !platform.isTimeout()) {
                                        readyNums++;
                                    }
                                }
                            }
                        }
                        // The user hears of a failure only when nothing else in the block could
                        // still succeed.
                        if (readyNums == 0) {
                            handleLoadFailureCallback(result.getBlockId(), AdError.ERROR_CODE_NO_AD, "No AD ready.");
                        }
                        // The labelled break leaves the block, and the plain break after it leaves
                        // the switch, so control never reaches the display case.
                        break handlePreloadFailedNative;
                    }
                    break;
                }
            case PlatformStatus.DISPLAY_SUCCESSFUL:
                LogUtil.e("原生广告展示成功：" + result.getPlatformId());
                // Display and click events go straight to the listener, with no lock check.
                if (hasListener) {
                    mUserAdListener.onAdDisplayed(result.getBlockId());
                }
                break;
            case PlatformStatus.CLICK:
                LogUtil.e("原生广告点击成功：" + result.getPlatformId());
                if (hasListener) {
                    mUserAdListener.onAdClicked(result.getBlockId());
                }
                break;
            // Both dismiss events are only logged; releasing the ad happens through onAdClose
            // instead.
            case PlatformStatus.DISMISS_REWARD:
            case PlatformStatus.DISMISS_SKIPPED:
                LogUtil.e("原生广告关闭：" + result.getPlatformId());
                break;
            default:
                break;
        }
    }

    /**
     * Orders wrappers by ascending index so the smallest index sorts first; nulls, the same object
     * and equal indexes compare as 0, keeping their list order under the stable sort.
     */
    static class PriorityComparator implements Comparator<PlatformWrapper> {

        /**
         * 比较优先级，index越小优先级越大
         *
         * @param lhs a left platform wrapper
         * @param rhs a right platform wrapper
         * @return 大于0升序
         */
        @Override
        public int compare(PlatformWrapper lhs, PlatformWrapper rhs) {
            // For indexes 1 and 3 this returns -1, placing the index-1 wrapper ahead.
            if (lhs == null || rhs == null || lhs.equals(rhs) || lhs.index == rhs.index) {
                return 0;
            } else {
                return lhs.index > rhs.index ? 1 : -1;
            }
        }
    }

    /**
     * Platform Wrapper.
     * <p>Platform container.</p>
     */
    private static class PlatformWrapper implements InterstitialAdEventListener {

        /**
         * Three minutes, 180000 ms, after which a wrapper still in the loading state counts as
         * timed out.
         */
        private static final long timeoutMillis = 3 * 60 * 1000;
        /**
         * Wrapper load states; only statusLoading can time out, and statusLoadFailed excludes the
         * wrapper from onReceive's count.
         */
        private static final int statusIdle = 0, statusLoading = 11, statusLoadCompleted = 12,
                statusLoadFailed = 13;

        String appKey;
        String thirdPartyName;
        /**
         * The same key used in the pools, sent as the platform id of every PlatformStatus this
         * wrapper emits.
         */
        String platformKey;
        String appSecret, thirdBlockId, blockId;
        double rate;
        int index;
        /**
         * Impression cap from config, read by isOverShowLimit and hasReadyPlatform; 0 means no cap
         * in both.
         */
        private int showNumber;
        int reserved;
        boolean prior;
        /**
         * Volatile because platform callbacks write it while the strategy reads it through isReady
         * and isTimeout.
         */
        volatile private int status = statusIdle;
        private long loadStartTime;
        /**
         * Set by platformPreload, either to a platform that already has data or just before a new
         * load; null until then.
         */
        BaseNativePlatform platform;
        PlatformStatusReceiver resultReceiver;
        /**
         * Filled by lock() from NativeCacheManager and cleared by unlock(); getAdData returns it
         * and exposure compares against it.
         */
        NativeAdBeanPro adData;

        /**
         * 构造一个优先平台的平台实例.
         *
         * @param blockId   块Id{@link ThirdPartyBlockInfo}
         * @param appKey    第三方{@link ThirdPartyAppInfo}
         * @param appSecret 第三方{@link ThirdPartyAppInfo} appSecret
         * @param config    平台配置{@link ThirdPartyBlockInfo.PriorBlockConfig}
         */
        public PlatformWrapper(String blockId, String appKey, String appSecret,
                        ThirdPartyBlockInfo.PriorBlockConfig config) {
            // Prior wrappers take their order from the config's index; rate stays 0 because prior
            // picks never use it.
            this.blockId = blockId;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.thirdPartyName = config.getThirdPartyName();
            this.thirdBlockId = config.getThirdPartyBlockId();
            this.index = config.getIndex();
            this.showNumber = config.getShowNumber();
            this.platformKey = Utils.generateUniquePlatformKey(thirdPartyName, thirdBlockId);
            this.prior = true;
        }

        /**
         * 构造一个普通平台的平台实例.
         *
         * @param blockId   块Id{@link com.valretix.adutil.parser.ThirdPartyBlockInfo}
         * @param appKey    第三方{@link com.valretix.adutil.parser.ThirdPartyAppInfo}
         * @param appSecret 第三方{@link com.valretix.adutil.parser.ThirdPartyAppInfo} appSecret
         * @param config    平台配置{@link com.valretix.adutil.parser.ThirdPartyBlockInfo.BlockConfig}
         */
        public PlatformWrapper(String blockId, String appKey, String appSecret,
                        ThirdPartyBlockInfo.BlockConfig config) {
            // Generic wrappers take a rate for the weighted pick; index stays 0 because they are
            // never sorted.
            this.blockId = blockId;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.thirdPartyName = config.getThirdPartyName();
            this.thirdBlockId = config.getThirdBlockId();
            this.rate = config.getRate();
            this.showNumber = config.getShowNumber();
            this.platformKey = Utils.generateUniquePlatformKey(thirdPartyName, thirdBlockId);
            this.prior = false;
        }

        /**
         * 设置平台结果回调接收器.
         *
         * @param resultReceiver 接收器
         */
        public void setResultReceiver(PlatformStatusReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        /**
         * 设置平台.
         *
         * @param platform 平台实例对象
         */
        public void setPlatform(BaseNativePlatform platform) {
            this.platform = platform;
        }

        /**
         * 开始加载第三方平台的原生广告.
         *
         * @param activity current activity
         */
        public void preload(Activity activity) {
            if (platform != null) {
                // Status and start time are set before the platform call so a callback arriving
                // during preload is not overwritten, and isTimeout measures from here.
                status = statusLoading;

                loadStartTime = System.currentTimeMillis();
                // The wrapper passes itself as listener, so the platform's results come back
                // through the callbacks below.
                platform.preload(activity, appKey, thirdBlockId, appSecret, blockId, this);
            } else {
                LogUtil.e(TAG, "Are you forget to set BasePlatform?");
                // Without a platform the wrapper fails at once and sends LOAD_FAILED, as if the
                // third party had failed.
                status = statusLoadFailed;
                CheckPlugin.get().reportCache(platform, "失败", "The platform " + thirdPartyName + "'s instance is null.");
                if (resultReceiver != null) {
                    resultReceiver.onReceive(new PlatformStatus(blockId, PlatformStatus.LOAD_FAILED, platformKey));
                }
            }
        }

        public boolean isReady() {
            boolean result = (status == statusLoadCompleted);
            if (platform != null) {
                // The platform's own status code for this block can only raise the result: code 2
                // marks the wrapper completed, but no code moves it back.
                int platformStatus = platform.getStatusCode(blockId);
                if (platformStatus == 2) {
                    result = true;
                    status = statusLoadCompleted;
                }
            }
            return result;
        }

        public boolean isTimeout() {
            // Only a wrapper still loading can time out; idle, completed and failed wrappers never
            // do.
            return (status == statusLoading && (System.currentTimeMillis() - loadStartTime) >= timeoutMillis);
        }

        public synchronized boolean lock() {
            try {
                // Cached data is fetched only when none is held, so repeated calls keep the same
                // ad until unlock.
                if (adData == null) {
                    LogUtil.e(TAG, "获取原生数据");
                    adData = NativeCacheManager.getInstance().getNativeCache(blockId,thirdPartyName);
                }
            } catch (Throwable e) {
                // Any error from the cache is swallowed and treated as no data, so lock() returns
                // false.
                e.printStackTrace();
            }
            return adData != null;
        }

        public synchronized void unlock() {
            LogUtil.e(TAG, "重置原生数据");
            adData = null;
        }

        @Override
        public void onAdClick(String id) {
            LogUtil.d(TAG, "onAdClick:" + id);
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(id, PlatformStatus.CLICK, platformKey));
            }
        }

        @Override
        public void onAdShow(String id, String reserved) {
            LogUtil.d(TAG, "onAdShow:" + id);
            // Two counters are raised per show: one under the received id and one under the same
            // "native" key that the limit checks read, with "priorit" added for prior wrappers.
            ShowLimitHelper.updateShowLimit(id);
            String key = "native" + thirdPartyName;
            if (prior) {
                key += "priorit";
            }
            ShowLimitHelper.updateShowLimit(key);
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(id, PlatformStatus.DISPLAY_SUCCESSFUL, platformKey));
            }
        }

        @Override
        public void onAdFailed(String id, ValretixAdsError error, String reason) {
            LogUtil.d(TAG, "onAdFailed:" + id + "   " + error + "   " + reason);
            // The failed status is set before notifying, so onReceive's count already excludes
            // this wrapper.
            status = statusLoadFailed;
            CheckPlugin.get().reportCache(platform, "失败", reason);
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(id, PlatformStatus.LOAD_FAILED, platformKey));
            }

        }

        @Override
        public void onAdClose(String id) {
            LogUtil.d(TAG, "onAdClose:" + id);
            if (resultReceiver != null) {
                // Close is reported as DISMISS_REWARD, which onReceive only logs.
                resultReceiver.onReceive(new PlatformStatus(id, PlatformStatus.DISMISS_REWARD, platformKey));
            }
        }

        @Override
        public void onCacheReady(String id) {
            LogUtil.d(TAG, "onCacheReady:" + id);
            // Completed is set before notifying, so isReady and hasReadyPlatform see the wrapper
            // as ready when onReceive runs.
            status = statusLoadCompleted;
            CheckPlugin.get().reportCache(platform, "就绪");
            if (resultReceiver != null) {
                // This drives handleLoadReadyCallback, which sends onAdLoaded only if the block's
                // lock is still open.
                resultReceiver.onReceive(new PlatformStatus(id, PlatformStatus.LOAD_SUCCESSFUL, platformKey));
            }
        }
    }

}
