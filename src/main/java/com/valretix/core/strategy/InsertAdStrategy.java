/*
 * Manages interstitial ads as a singleton. It loads the aggregated config through AdConfigManager,
 * then filters it into a set of platform keys per block and two wrapper pools, prior and generic.
 * It preloads third-party platforms for every block and later picks a ready wrapper to show. The
 * config state in statusLoadConfig gates both isReady and showAd, so init must run and the config
 * must finish loading before either can succeed. Each PlatformWrapper sends third-party events
 * back through onReceive, which turns them into load callbacks for each block and interaction
 * callbacks on the listener from the latest showAd. Closing an ad, a reconnect broadcast or a
 * failed isReady each start another preload pass.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixInterstitialAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.factory.InterstitialFactory;
import com.valretix.factory.Utils;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.interstitial.BasePlatform;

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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestCallback to receive the config sync result through onComplete or onError, and
 * PlatformStatusReceiver so that every PlatformWrapper built here can report back through
 * onReceive.
 */
public final class InsertAdStrategy implements RequestCallback, PlatformStatusReceiver {
    private static final String TAG = "ValretixAds_InsertAdStrategy";
    /**
     * Minimum gap in milliseconds between two accepted showAd calls; a call 2000 ms or less after
     * the last accepted one is dropped without any callback.
     */
    private static final long THRESHOLD_TIME_WRONG_TOUCH = 2000l;

    /** 空闲 */
    private static final int STATUS_CODE_IDLE = 0;
    /** 加载配置中 */
    private static final int STATUS_CODE_CONFIG_LOADING = 11;
    /** 加载配置完成 */
    private static final int STATUS_CODE_CONFIG_LOAD_COMPLETED = 12;
    /** 加载配置失败 */
    private static final int STATUS_CODE_CONFIG_LOAD_FAILED = 13;
    /**
     * Written only through the synchronized setLoadConfigStatus, and volatile so readers such as
     * isReady and preloadAllBlock see the latest value without locking. It moves from IDLE to
     * CONFIG_LOADING and then to COMPLETED or FAILED; IDLE or FAILED forces a reload.
     */
    private volatile int statusLoadConfig = STATUS_CODE_IDLE;

    /**
     * Reset to 0 when isReady finds a ready platform and incremented on each miss.
     */
    private int mPriorRetryCount = 0;

    /** 插屏广告的所有ADN */
    private String mInsertAdsList;
    /** 绑定插屏广告的所有ADN缓存 */
    private HashMap<String, HashSet<String>> mBlockPlatformTable;
    private HashMap<String, HashSet<String>> mPlatformBlockTable;
    /** 插屏广告ADN的优先配置 */
    private HashMap<String, PlatformWrapper> mPriorPlatformPool;
    /** 插屏广告ADN的普通配置 */
    private HashMap<String, PlatformWrapper> mGenericPlatformPool;

    /**
     * Set after the first init call; it limits the config report in init to that first call and
     * makes onMessageReceived ignore broadcasts until init has run.
     */
    private boolean isInitInvoked;
    /**
     * Weak so that the singleton does not keep an Activity alive; platformPreload checks get() and
     * fails the wrapper when the Activity is gone.
     */
    private WeakReference<Activity> mCurrentActivityWr;
    /**
     * Bound to the main looper and created lazily by init; showAd posts the platform show onto it,
     * so init must run before showAd.
     */
    private Handler mUIHandler;

    private InterstitialConfigManager mInsertConfigManager;
    private String mShowingBlockId = "";
    /**
     * Set by lockShowingPlatform when a show is posted, and cleared by unlockShowingPlatform on a
     * display failure or a dismiss.
     */
    private PlatformWrapper mShowingPlatform;
    private long lastShowingTime = 0;

    /**
     * Records the listener passed to each showAd call, keyed by block id; event dispatch in
     * onReceive uses mAdInteractionListener instead.
     */
    private HashMap<String, ValretixInterstitialAd.AdInteractionListener> mUserInteractionListenerMap;

    /** Each block only send one callback(onAdLoaded or onAdLoadFailed) to user when load ad */
    private HashMap<String, AtomicBoolean> blockCallbackLockMap = new HashMap<>();

    /**
     * Mirrors whether mAdLoadListener is non-null; every load callback checks it before calling
     * the listener.
     */
    private boolean hasLoadListener;
    private ValretixInterstitialAd.AdLoadListener mAdLoadListener;
    /**
     * Listener from the most recent showAd; onReceive sends every display, click, error and
     * dismiss event to it, whichever block raised the event.
     */
    private ValretixInterstitialAd.AdInteractionListener mAdInteractionListener;
    /**
     * Caches the last isReady result per block id. showAd skips its own readiness check when the
     * entry is true and resets the entry to false when no platform can be chosen.
     */
    private HashMap<String, Boolean> hashMap = new HashMap<>();
    private PriorityComparator mPriorityComparator = new PriorityComparator();

    /**
     * Returns the single instance held by the Inner class; the JVM initializes that holder on
     * first access, so construction is lazy and happens once.
     */
    public static InsertAdStrategy get() {
        return Inner.instance;
    }

    public void release() {
    }

    private static class Inner {
        private static final InsertAdStrategy instance = new InsertAdStrategy();
    }

    /**
     * Reads the platform list from InterstitialFactory once, and every later config sync reuses
     * this string. LinkedHashMap keeps insertion order, so blocks and platforms are visited in the
     * order platformDataFiltering adds them.
     */
    private InsertAdStrategy() {
        mInsertAdsList = InterstitialFactory.getInstance().getPlatformList();
        mBlockPlatformTable = new LinkedHashMap<>();
        mPriorPlatformPool = new LinkedHashMap<>();
        mGenericPlatformPool = new LinkedHashMap<>();
        mUserInteractionListenerMap = new HashMap<>();
    }

    /**
     * May be called repeatedly. Each call replaces the Activity and the load listener (a null
     * listener turns load callbacks off) and then starts a preload pass; only the first call sends
     * the config report.
     */
    public void init(Activity context, ValretixInterstitialAd.AdLoadListener listener) {
        LogUtil.d(TAG, "Insert ads platform list : " + mInsertAdsList);
        initHandler();
        updateCurrentActivity(context);
        setAdLoadListener(listener);
        if (!isInitInvoked) {
            reportConfigEvent("15");
        }
        preloadAllBlock();
        if (!isInitInvoked) {
            isInitInvoked = true;
        }
    }

    private void initHandler() {
        if (null == mUIHandler) {
            mUIHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Clears the old reference before replacing it, so anything still holding the old
     * WeakReference no longer reaches the previous Activity.
     */
    private void updateCurrentActivity(Activity activity) {
        if (mCurrentActivityWr != null) {
            mCurrentActivityWr.clear();
        }
        mCurrentActivityWr = new WeakReference<>(activity);
    }

    private void setAdLoadListener(ValretixInterstitialAd.AdLoadListener listener) {
        hasLoadListener = null != listener;
        this.mAdLoadListener = listener;
    }

    /**
     * Config-level event with no block id; reportEvent below adds the block.
     */
    private void reportConfigEvent(String eventId) {
        ReportHelper.Builder reportBuilder = new ReportHelper.Builder()
                .setEventType(eventId);
        ReportHelper.getInstance().reportInterstitial(reportBuilder);
    }

    private void reportEvent(String eventId, String blockId) {
        ReportHelper.Builder reportBuilder = new ReportHelper.Builder()
                .setBlockId(blockId)
                .setEventType(eventId);
        ReportHelper.getInstance().reportInterstitial(reportBuilder);
    }

    /**
     * A sync already in flight is left alone, so repeated triggers during loading do not start a
     * second sync. Otherwise either the config is reloaded, in which case onComplete preloads
     * afterwards, or a still-valid config leads straight to preloading.
     */
    private void preloadAllBlock() {
        if (statusLoadConfig == STATUS_CODE_CONFIG_LOADING) {
            LogUtil.d(TAG, "Insert ads config are loading, do nothing.");
        } else {
            if (this.needRefreshConfig()) {
                this.loadConfig();
            } else {
                LogUtil.i(TAG, "聚合配置已装载，且有效，下载广告资源...");
                scheduleBlockPreload();
            }
        }
    }

    /**
     * True when no usable config is held: the status is idle or failed, the manager is missing,
     * any of the three config maps is null or empty, or the global config is missing or has timed
     * out. Any single condition forces loadConfig.
     */
    private boolean needRefreshConfig() {
        return STATUS_CODE_IDLE == statusLoadConfig
                || STATUS_CODE_CONFIG_LOAD_FAILED == statusLoadConfig
                || null == mInsertConfigManager
                || null == mInsertConfigManager.getAppBlockInfo()
                || mInsertConfigManager.getAppBlockInfo().isEmpty()
                || null == mInsertConfigManager.getThirdPartyBlockInfos()
                || mInsertConfigManager.getThirdPartyBlockInfos().isEmpty()
                || null == mInsertConfigManager.getThirdPartyAppInfo()
                || mInsertConfigManager.getThirdPartyAppInfo().isEmpty()
                || null == mInsertConfigManager.getGlobalConfig()
                || mInsertConfigManager.getGlobalConfig().isTimeout();
    }

    /**
     * Synchronized so that status writes from the config callbacks and from platform callbacks are
     * serialized.
     */
    private synchronized void setLoadConfigStatus(int status) {
        statusLoadConfig = status;
    }

    /**
     * Marks loading before the sync starts, so preloadAllBlock will not start another one. The
     * result arrives asynchronously at onComplete or onError of this object.
     */
    private void loadConfig() {
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOADING);
        reportConfigEvent("01");
        AdConfigManager.getInstance().syncAggregationConfig(AdData.AD_TYPE_INTERSTITIAL, mInsertAdsList, this);
    }

    @Override
    public void onComplete(Object... objs) {
        // Reads the freshly synced processor for interstitials; a null result counts as a failed
        // load, with a failure callback that has an empty block id.
        mInsertConfigManager = (InterstitialConfigManager) AdConfigManager.getInstance()
                .getConfigProcessor(AdData.AD_TYPE_INTERSTITIAL, null);
        if (mInsertConfigManager != null) {
            Log.d("tag_valretix", "Load insert ad config successfully.");
            reportConfigEvent("02");
            // Filtering sets the status to COMPLETED or FAILED itself; preloading starts only when
            // filtering succeeded.
            boolean result = platformDataFiltering();
            if (result) {
                scheduleBlockPreload();
            }
        } else {
            Log.e("tag_valretix", "Load insert ad config failure.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
        }
    }

    @Override
    public void onError(int code, String msg) {
        Log.e("tag_valretix", "Load insert ad config failure. code=" + code);
        // FAILED makes needRefreshConfig true, so the next preloadAllBlock retries the sync.
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
        if (hasLoadListener) {
            mAdLoadListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
        }
    }

    /**
     * 聚合配置的数据筛选，第一步：根据所配置的第三方广告
     * 平台信息过滤对每个广告位的针对该广告平台的配置
     *
     * @return true : 筛选完成，通知该脚本 预加载该广告平台的广告
     * false : 没有可用的第三方广告平台
     */
    private boolean platformDataFiltering() {
        // Third-party AD info
        Map<String, ThirdPartyAppInfo> appMap = mInsertConfigManager.getThirdPartyAppInfo();
        // Without app info no wrapper can be built, so the whole config counts as failed and the
        // listener gets one failure with an empty block id.
        if (null == appMap || appMap.isEmpty()) {
            LogUtil.i(TAG, "[PRELOAD_ERROR] Config error, no third-party ad info.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
            return false;
        }

        // All AD block info
        Map<String, ThirdPartyBlockInfo> configMap = mInsertConfigManager.getThirdPartyBlockInfos();
        if (null == configMap || configMap.isEmpty()) {
            LogUtil.e(TAG, "[PRELOAD_ERROR] Config error, no ad block configs.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
            return false;
        }

        // Rebuilt from scratch on every successful sync, so wrappers and their load state from an
        // earlier config are dropped.
        mBlockPlatformTable.clear();
        mPriorPlatformPool.clear();
        mGenericPlatformPool.clear();
        // filtering for each block
        for (String blockId : configMap.keySet()) {
            ThirdPartyBlockInfo blockInfo = configMap.get(blockId);
            if (null == blockInfo) {
                LogUtil.w(TAG, "No configs to use for block " + blockId);
                continue;
            }
            // 首先，每个广告位准备好广告平台缓存列表
            HashSet<String> platformSet = mBlockPlatformTable.get(blockId);
            if (null == platformSet) {
                platformSet = new HashSet<>();
            }
            mBlockPlatformTable.put(blockId, platformSet);

            // 然后，遍历第三方广告平台配置，如果符合要求则加入缓存池
            // A：优先配置
            List<ThirdPartyBlockInfo.PriorBlockConfig> priorConfig = blockInfo.getPrioritConfig();
            if (null != priorConfig && !priorConfig.isEmpty()) {
                // Prior entries go only to mPriorPlatformPool and generic entries only to
                // mGenericPlatformPool. The same platform key may appear in both pools, and
                // findPlatformById then returns both wrappers.
                this.handlePriorBlockConfig(blockId, appMap, priorConfig, platformSet);
            }

            // B：普通配置
            List<ThirdPartyBlockInfo.BlockConfig> genericConfig = blockInfo.getConfigs();
            if (null != genericConfig && !genericConfig.isEmpty()) {
                this.handleGenericBlockConfig(blockId, appMap, genericConfig, platformSet);
            }
        }

        StringBuilder report = new StringBuilder();
        report.append("The all insert ads block size is : ").append(mBlockPlatformTable.size()).append('\n');
        // Empty only when every block info in configMap was null.
        if (mBlockPlatformTable.isEmpty()) {
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
            return false;
        }
        for (String blockId : mBlockPlatformTable.keySet()) {
            HashSet<String> platformSet = mBlockPlatformTable.get(blockId);
            report.append("The block(")
                    .append(blockId)
                    .append(") platform config size is : ")
                    .append(platformSet.size())
                    .append('\n');
            // Locks are created once and kept across reloads. A new lock starts true so the
            // block's first onAdLoaded is delivered; an existing lock keeps whatever state it has.
            if (!blockCallbackLockMap.containsKey(blockId)) {
                blockCallbackLockMap.put(blockId, new AtomicBoolean(true));
            }
            // A block whose configs produced no keys gets its own failure here, while filtering
            // can still succeed when other blocks have wrappers.
            if (platformSet.isEmpty() && hasLoadListener) {
                mAdLoadListener.onAdLoadFailed(blockId, AdError.ERROR_CODE_NO_AVAILABLE_PLATFORM, "No available platform.");
            }
        }
        // Block sets can name keys for which no wrapper was built because app info was missing, so
        // this checks the pools themselves; when both are empty, each block gets an invalid-config
        // failure.
        if (mPriorPlatformPool.isEmpty() && mGenericPlatformPool.isEmpty()) {
            Log.e("tag_valretix", "Config error, no platform to use.");
            setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_FAILED);
            for (String blockId : mBlockPlatformTable.keySet()) {
                if (hasLoadListener) {
                    mAdLoadListener.onAdLoadFailed(blockId, AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
                }
            }
            return false;
        }
        LogUtil.d(TAG, report.toString());
        LogUtil.d(TAG, "block callback lock map : " + blockCallbackLockMap.toString());
        setLoadConfigStatus(STATUS_CODE_CONFIG_LOAD_COMPLETED);
        return true;
    }

    /**
     * Adds each prior entry's key to the block's set, then builds a wrapper only when the pool has
     * none for that key and the platform's app info has both a name and an app key. The pool is
     * keyed only by platform key, so blocks that list the same platform and third-party block id
     * share one wrapper, which is created with the first block's id.
     */
    private void handlePriorBlockConfig(String blockId, Map<String, ThirdPartyAppInfo> appMap, List<ThirdPartyBlockInfo.PriorBlockConfig> priorConfig, HashSet<String> platformSet) {
        for (ThirdPartyBlockInfo.PriorBlockConfig config : priorConfig) {
            if (null == config) {
                continue;
            }
            String platformName = config.getThirdPartyName();
            String platformKey = Utils.generateUniquePlatformKey(platformName, config.getThirdPartyBlockId());
            // Added before the app-info check, so the set can name a key with no wrapper;
            // preloading and readiness checks skip such keys.
            platformSet.add(platformKey);

            if (mPriorPlatformPool.containsKey(platformKey)) {
                continue;
            }
            ThirdPartyAppInfo appInfo = appMap.get(platformName);
            if (null != appInfo
                    && !TextUtils.isEmpty(appInfo.getThirdPartyName())
                    && !TextUtils.isEmpty(appInfo.getThirdPartyAppkey())) {
                PlatformWrapper wrapper = new PlatformWrapper(
                        blockId,
                        appInfo.getThirdPartyAppkey(),
                        appInfo.getThirdPartyAppsecret(),
                        config);
                // Routes this wrapper's events to onReceive.
                wrapper.setResultReceiver(this);
                mPriorPlatformPool.put(platformKey, wrapper);
            } else {
                LogUtil.w(TAG, "Can not find the platform " + platformName + "'s ad info.");
            }
        }
    }

    /**
     * Follows the same steps as handlePriorBlockConfig for generic entries, but reads
     * getThirdBlockId and fills mGenericPlatformPool with wrappers that carry a rate instead of an
     * index.
     */
    private void handleGenericBlockConfig(String blockId, Map<String, ThirdPartyAppInfo> appMap, List<ThirdPartyBlockInfo.BlockConfig> genericConfig, HashSet<String> platformSet) {
        for (ThirdPartyBlockInfo.BlockConfig config : genericConfig) {
            if (null == config) {
                continue;
            }
            String platformName = config.getThirdPartyName();
            String platformKey = Utils.generateUniquePlatformKey(platformName, config.getThirdBlockId());
            platformSet.add(platformKey);

            if (mGenericPlatformPool.containsKey(platformKey)) {
                continue;
            }
            ThirdPartyAppInfo appInfo = appMap.get(platformName);
            if (null != appInfo
                    && !TextUtils.isEmpty(appInfo.getThirdPartyName())
                    && !TextUtils.isEmpty(appInfo.getThirdPartyAppkey())) {
                PlatformWrapper wrapper = new PlatformWrapper(
                        blockId,
                        appInfo.getThirdPartyAppkey(),
                        appInfo.getThirdPartyAppsecret(),
                        config);
                wrapper.setResultReceiver(this);
                mGenericPlatformPool.put(platformKey, wrapper);
            } else {
                LogUtil.w(TAG, "Can not find the platform " + platformName + "'s ad info.");
            }
        }
    }

    /**
     * Needs a non-null config manager, which every caller has already made sure of. Returns false
     * with no callback when the global config is missing; otherwise it reports a failure with an
     * empty block id when there is no connection, or when only WIFI is allowed and the network is
     * something else.
     */
    private boolean isNetworkSupported() {
        boolean isSupport = false;
        GlobalConfig mGlobalConfig = mInsertConfigManager.getGlobalConfig();
        if (null != mGlobalConfig) {
            if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                // 0 means only WIFI is supported
                if (mGlobalConfig.getSupportNetworkType() != 0
                        || NetworkUtil.NetworkType.NETWORK_WIFI == NetworkUtil.getNetworkType(ClientProperties.sApplicationContext)) {
                    isSupport = true;
                } else {
                    LogUtil.w(TAG, "[PRELOAD_ERROR] Network type mismatch.");
                    if (hasLoadListener) {
                        mAdLoadListener.onAdLoadFailed("", AdError.ERROR_CODE_NETWORK_TYPE_MISMATCH, "Network type mismatch.");
                    }
                }
            } else {
                LogUtil.w(TAG, "[PRELOAD_ERROR] No network connection.");
                if (hasLoadListener) {
                    mAdLoadListener.onAdLoadFailed("", AdError.ERROR_CODE_NETWORK_DISCONNECT, "Network disconnect");
                }
            }
        }
        return isSupport;
    }

    /**
     * 根据配置下载所有广告位的广告，优先加载有优先配置的广告平台
     */
    private void scheduleBlockPreload() {
        // isNetworkSupported has already reported any network failure, so the pass just stops
        // here.
        if (!isNetworkSupported()) {
            LogUtil.w(TAG, "Insert AD download failed. [The isNetworkSupported return false]");
            return;
        }
        for (String blockKey : mBlockPlatformTable.keySet()) {
            HashSet<String> platformSet = mBlockPlatformTable.get(blockKey);
            // Each key yields at most two wrappers, the prior one first, in the order
            // findPlatformById adds them.
            for (String platformKey : platformSet) {
                List<PlatformWrapper> wrapperList = findPlatformById(platformKey);
                if (null == wrapperList || wrapperList.isEmpty()) {
                    LogUtil.w(TAG, "[PRELOAD] Can not find the third-party platform which id is " + platformKey);
                    continue;
                }
                List<PlatformWrapper> expirePlatformList = new ArrayList<>();
                // A copy, so that removing over-limit wrappers does not disturb the loop over
                // wrapperList.
                List<PlatformWrapper> readyPlatformList = new ArrayList<>(wrapperList);
                for (PlatformWrapper wrapper : wrapperList) {
                    if (null == wrapper) {
                        LogUtil.w(TAG, "[PRELOAD] platformWrapper from findPlatformById() is null");
                        continue;
                    }
                    if (isOverShowLimit(wrapper)) {
                        expirePlatformList.add(wrapper);
                        readyPlatformList.remove(wrapper);
                    }
                }
                // Preload one wrapper within its show limit, prior first
                if (!readyPlatformList.isEmpty()) {
                    boolean isFoundPriorPlatform = false;
                    for (PlatformWrapper wrapper : readyPlatformList) {
                        if (wrapper.prior) {
                            isFoundPriorPlatform = true;
                            platformPreload(blockKey, wrapper);
                            break;
                        }
                    }
                    if (!isFoundPriorPlatform) {
                        for (PlatformWrapper wrapper : readyPlatformList) {
                            if (!wrapper.prior) {
                                platformPreload(blockKey, wrapper);
                                break;
                            }
                        }
                    }
                }
                // Over-limit wrappers are failed through their own onAdFailed, which marks them
                // FAILED and sends LOAD_FAILED to onReceive; that lets the block's failure
                // callback fire once nothing else under the block is loading.
                for (PlatformWrapper wrapper : expirePlatformList) {
                    String suffix = wrapper.prior ? "-prior" : "-generic";
                    wrapper.onAdFailed(blockKey, ValretixAdsError.OUT_OF_SHOW_LIMIT, "Impression is out of limits.");
                    LogUtil.d(TAG, "[PRELOAD] Platform " + wrapper.thirdPartyName + suffix + "'s impressions are out of limits.");
                }
            } // endfor platformSet
        } // endfor block
    }

    /**
     * A showNumber of 0 or less means no limit. The counter name matches the one onAdShow
     * increments, so prior and generic impressions of one platform are counted apart, and all
     * wrappers of the same platform and kind share one counter. Example: showNumber 5 with 5
     * recorded impressions returns true.
     */
    private boolean isOverShowLimit(PlatformWrapper wrapper) {
        if (wrapper.showNumber > 0) {
            String name = "interstitial" + wrapper.thirdPartyName;
            if (wrapper.prior) {
                name += "priorit";
            }
            return ShowLimitHelper.getShowLimit(name).getImpression() >= wrapper.showNumber;
        }
        return false;
    }

    /**
     * 检查该广告位下是否有缓存可用
     * @return true : 有可用缓存
     */
    private boolean hasReadyPlatform(String blockId, HashSet<String> platformSet) {
        // Returns true at the first key whose prior or generic wrapper is within its limit and
        // ready. When none is ready and every generic wrapper found was over its limit, a
        // block-level report is sent; prior wrappers do not count toward that check. Example: two
        // generic wrappers, both over their limit, give counts of 2 and 2, so the report is sent.
        if (platformSet == null || platformSet.size() <= 0) {
            Log.e("tag_valretix", "Block id does not exist or error.");
            return false;
        }
        int overShowLimitGenericPlatformSize = 0;
        int genericPlatformPoolSize = 0;
        for (String id : platformSet) {
            // A：has prior configuration under the block
            PlatformWrapper priorWrapper = mPriorPlatformPool.get(id);
            if (null != priorWrapper && !isOverShowLimit(priorWrapper) && priorWrapper.isReady()) {
                return true;
            }
            // B：has generic configuration under the block
            PlatformWrapper genericWrapper = mGenericPlatformPool.get(id);
            if (null != genericWrapper) {
                genericPlatformPoolSize++;
                boolean isOverShowLimit = isOverShowLimit(genericWrapper);
                if (!isOverShowLimit && genericWrapper.isReady()) {
                    return true;
                }
                if (isOverShowLimit) {
                    overShowLimitGenericPlatformSize++;
                }
            }
        }
        // 如果所有普通配置广告超出最大展示上限
        if (overShowLimitGenericPlatformSize > 0 && overShowLimitGenericPlatformSize == genericPlatformPoolSize) {
            reportEvent("1706", blockId);
        }
        return false;
    }

    /**
     * Creates a platform instance through the factory on every pass and attaches it to the
     * wrapper, replacing any earlier instance. It then asks that instance for the block's status
     * before deciding to load.
     */
    private void platformPreload(String blockId, PlatformWrapper wrapper) {
        String appAppSecret = wrapper.appSecret;
        String thirdPartyId = wrapper.thirdPartyBlockId;
        String platformName = wrapper.thirdPartyName;
        BasePlatform platform = InterstitialFactory.getInstance().createPlatform(
                platformName,
                wrapper.appKey,
                appAppSecret,
                thirdPartyId);
        if (null == platform) {
            LogUtil.w(TAG, "[PRELOAD] Can not find the third-party platform " + platformName + ".");
            wrapper.onAdFailed(blockId, ValretixAdsError.THIRD_PARTY_ERROR, "No platform be found.");
            return;
        }
        wrapper.setPlatform(platform);
        int status = platform.getStatusCode(blockId);
        if (1 == status || 2 == status) {
            // Platform is loading or already loaded
            return;
        }
        // Preloading needs a live Activity; if the Activity has been collected, the wrapper fails
        // instead, which feeds the load-failure counting in onReceive.
        if (null != mCurrentActivityWr && null != mCurrentActivityWr.get()) {
            // _YS platforms require a global configuration -- templateTime, templateUrl and appSecret
            if (platformName.endsWith("_YS")) {
                appAppSecret = createYsGlobalConfigString(appAppSecret);
            }
            // The wrapper keeps the raw appSecret; only this call's config argument carries the
            // JSON form.
            wrapper.preload(mCurrentActivityWr.get(), blockId, appAppSecret);
        } else {
            LogUtil.w(TAG, "[PRELOAD] Activity is destroyed, the platform " + platformName + " preloading interrupt.");
            wrapper.onAdFailed(blockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is destroyed.");
        }
    }

    /**
     * Combines the secret with the global template show time and template URL into a JSON string
     * with the keys appSecret, time and htmlUrl. A missing global config or a JSON error yields an
     * empty string, which is then passed on as the platform config.
     */
    private String createYsGlobalConfigString(String appSecret) {
        GlobalConfig globalConfig = mInsertConfigManager.getGlobalConfig();
        if (null != globalConfig) {
            try {
                JSONObject json = new JSONObject();
                json.put("appSecret",appSecret);
                json.put("time",globalConfig.getTemplateShowTime());
                json.put("htmlUrl",globalConfig.getTemplateUrl());
                appSecret = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                appSecret = "";
            }
        } else {
            LogUtil.e(TAG, "[PRELOAD] The third-party insert ads platform is xxx_YS, but global config is null.");
            appSecret = "";
        }
        return appSecret;
    }
    
    /**
     * Checks in order: context, connection, a completed and complete config, the block's
     * impression limit and, optionally, the block's probability. Any of these failing returns
     * false without preloading. Only when all pass and no wrapper is ready does it record a miss
     * and start a preload pass.
     */
    public boolean isReady(String blockId, boolean checkProbability) {
        if (null == ClientProperties.sApplicationContext) {
            Log.w("tag_valretix", "Unknown error: The global context is null.");
            return false;
        }
        if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            Log.w("tag_valretix", "Network disconnect!");
            return false;
        }
        // Unlike needRefreshConfig, this check does not fail when the global config has timed out.
        if (statusLoadConfig != STATUS_CODE_CONFIG_LOAD_COMPLETED
                || null == mInsertConfigManager
                || null == mInsertConfigManager.getAppBlockInfo()
                || mInsertConfigManager.getAppBlockInfo().isEmpty()
                || null == mInsertConfigManager.getThirdPartyAppInfo()
                || mInsertConfigManager.getThirdPartyAppInfo().isEmpty()
                || null == mInsertConfigManager.getThirdPartyBlockInfos()
                || mInsertConfigManager.getThirdPartyBlockInfos().isEmpty()
                || null == mInsertConfigManager.getGlobalConfig()) {
            Log.w("tag_valretix", "The configuration has not been initialize!");
            return false;
        }

        if (!mInsertConfigManager.impressionLimit(blockId)) {
            Log.w("tag_valretix", "This block's impressions is out of limits.");
            return false;
        }

        // do the probability check to see if the block is allowed to show ads
        // 当外部调用isReady时需要执行频次检测
        if (checkProbability) {
            // showAd calls isReady with checkProbability false, so this probability gate runs only
            // on external readiness checks.
            boolean isBlockAllowToShowAd = mInsertConfigManager.judgeBlockIsAllow(blockId);
            if (!isBlockAllowToShowAd) {
                Log.w("tag_valretix", "The block probability check does not pass.");
                return false;
            }
        }
        
        HashSet<String> platformSet = mBlockPlatformTable.get(blockId);
        boolean ready = this.hasReadyPlatform(blockId, platformSet);
        if (ready) {
            mPriorRetryCount = 0;
            ReportHelper.Builder reportBuilder = new ReportHelper.Builder()
                    .setBlockId(blockId)
                    .setEventType("1700");
            ReportHelper.getInstance().reportInterstitial(reportBuilder);
        } else {
            Log.w("tag_valretix", "No ad or loading is not done yet.");
            // Do preload
            LogUtil.d(TAG, "This block do not cache ready, start to preload again.");
            mPriorRetryCount += 1;
            reportEvent("1702", blockId);
            // Still returns false right away; the preload result arrives later through onReceive
            // and the load listener.
            preloadAllBlock();
        }
        // showAd reads this entry to decide whether it must check readiness itself.
        hashMap.put(blockId, ready);
        LogUtil.d(TAG, "[IS_READY] Is the block(" + blockId + ") ready? " + ready);
        return ready;
    }

    /**
     * Drops the call without a callback if the last accepted call was 2000 ms or less ago.
     * Example: accepted at 10000 ms, a call at 11500 ms gives 1500 ≤ 2000 and returns, while a
     * call at 12100 ms passes. After that it checks the connection, the config, the cached
     * readiness and the impression limit, and each failure goes to the listener's onAdError.
     */
    public void showAd(Activity context, String blockId, ValretixInterstitialAd.AdInteractionListener listener) {
        long currentTimeMillis = System.currentTimeMillis();
        if ((currentTimeMillis - lastShowingTime) <= THRESHOLD_TIME_WRONG_TOUCH) {
            return;
        }
        // Updated before any other check, so a call that later fails still starts a new 2000 ms
        // window.
        lastShowingTime = currentTimeMillis;

        updateCurrentActivity(context);
        mShowingBlockId = blockId;
        // Replaces the listener that onReceive uses for all interaction events.
        mAdInteractionListener = listener;
        mUserInteractionListenerMap.put(blockId, listener);
        if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) { // 网络连接状态判断
            Log.e("tag_valretix", "Network disconnect!");
            callbackShowError(listener, AdError.ERROR_CODE_NETWORK_DISCONNECT, "Network disconnect");
            return;
        }

        if (statusLoadConfig != STATUS_CODE_CONFIG_LOAD_COMPLETED
                || null == mInsertConfigManager
                || null == mInsertConfigManager.getAppBlockInfo()
                || mInsertConfigManager.getAppBlockInfo().isEmpty()
                || null == mInsertConfigManager.getThirdPartyAppInfo()
                || mInsertConfigManager.getThirdPartyAppInfo().isEmpty()
                || null == mInsertConfigManager.getThirdPartyBlockInfos()
                || mInsertConfigManager.getThirdPartyBlockInfos().isEmpty()
                || null == mInsertConfigManager.getGlobalConfig()) {
            Log.e("tag_valretix", "The configuration has not been initialize!");
            callbackShowError(listener, AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            return;
        }

        // A cached true skips isReady, so choosePlatform makes the decision; if it finds nothing,
        // the entry is reset to false below.
        if (!hashMap.containsKey(blockId) || !hashMap.get(blockId)) {
            LogUtil.w(TAG, "We strongly recommend calling the getCacheReady method before the show method!");

            // 在show方法中不做频次检测
            boolean ready = isReady(blockId, false);
            if (!ready) {
                callbackShowError(listener, AdError.ERROR_CODE_NO_AD, "No AD ready.");
                return;
            }
        }

        if (!mInsertConfigManager.impressionLimit(blockId)) {
            Log.e("tag_valretix", "This block's impressions is out of limits.");
            callbackShowError(listener, AdError.ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS, "The impressions is out of limits.");
            return;
        }

        // Ready prior wrappers win, sorted by index; otherwise a generic wrapper is picked at
        // random, weighted by rate.
        PlatformWrapper platformWrapper = choosePlatform(blockId);
        if (null != platformWrapper) {
            
            final PlatformWrapper chosen = platformWrapper;
            final String insertBlockId = blockId;
            final Activity act = context;
            LifecycleManager.get().registerInsertActivity(context);
            
            // Re-arms the block's load-callback lock so that the next successful load is reported
            // again.
            lockShowingPlatform(blockId, chosen);
            // Posting to the main-looper handler runs show on the main thread after showAd
            // returns.
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chosen.show(act, insertBlockId);
                }
            }, 0);
        } else {
            Log.e("tag_valretix", "Unknown error: No platform to show.");
            callbackShowError(listener, AdError.ERROR_CODE_UNKNOWN_ERROR, "Unknown error!");
            hashMap.put(blockId,false);
        }
    }

    /**
     * Synchronized with the load callbacks, so re-arming the lock cannot interleave with
     * handleLoadReadyCallback.
     */
    private synchronized void lockShowingPlatform(String blockId, PlatformWrapper wrapper) {
        mShowingPlatform = wrapper;
        if (!blockCallbackLockMap.containsKey(blockId)) {
            LogUtil.w(TAG, "No callback lock for block " + blockId + ", please check your code carefully!!");
            blockCallbackLockMap.put(blockId, new AtomicBoolean(true));
        } else {
            AtomicBoolean mutex = blockCallbackLockMap.get(blockId);
            mutex.set(true);
        }
    }

    private synchronized void unlockShowingPlatform() {
        if (mShowingPlatform != null) {
            mShowingPlatform = null;
        }
    }

    /**
     * A null or empty key set gives empty lists from both helpers, so this returns null and showAd
     * reports an unknown error.
     */
    private PlatformWrapper choosePlatform(String blockId) {
        HashSet<String> idSet = mBlockPlatformTable.get(blockId);

        List<PlatformWrapper> priorList = getReadyPriorPlatform(idSet);
        PlatformWrapper choose = null;
        if (priorList.isEmpty()) {
            List<PlatformWrapper> genericList = getReadyGenericPlatforms(idSet);
            choose = pickGenericPlatform(blockId, genericList);
        } else {
            choose = priorList.get(0);
        }
        return choose;
    }

    /**
     * Keeps prior wrappers under the block that are within their limit and ready, then sorts them
     * by ascending index; choosePlatform shows the first one.
     */
    private List<PlatformWrapper> getReadyPriorPlatform(HashSet<String> idSet) {
        if (null == idSet || idSet.size() <= 0) {
            return Collections.emptyList();
        }

        List<PlatformWrapper> resultList = new ArrayList<>();
        for (String id : idSet) {
            PlatformWrapper wrapper = mPriorPlatformPool.get(id);
            if (null == wrapper) {
                continue;
            }
            if (wrapper.prior && !isOverShowLimit(wrapper) && wrapper.isReady()) {
                resultList.add(wrapper);
            }
        }
        // 因优先配置设置优先级index，需要在此对其进行排序
        Collections.sort(resultList, mPriorityComparator);
        return resultList;
    }

    /**
     * Same filter for generic wrappers, kept in the key set's iteration order, which fixes each
     * wrapper's range in the cumulative rates of pickGenericPlatform.
     */
    private List<PlatformWrapper> getReadyGenericPlatforms(HashSet<String> idSet) {
        if (null == idSet || idSet.size() <= 0) {
            return Collections.emptyList();
        }

        List<PlatformWrapper> resultList = new ArrayList<>();
        for (String id : idSet) {
            PlatformWrapper wrapper = mGenericPlatformPool.get(id);
            if (null == wrapper) {
                continue;
            }
            if (!wrapper.prior && !isOverShowLimit(wrapper) && wrapper.isReady()) {
                resultList.add(wrapper);
            }
        }
        return resultList;
    }

    /**
     * Randomly select a platform from generic configuration.
     * Probability is calculated as the rate configured.
     *
     * @param blockId Ad block
     * @param genericPlatformList Platform list
     * @return one of platform list according to rate
     */
    private PlatformWrapper pickGenericPlatform(String blockId, List<PlatformWrapper> genericPlatformList) {
        if (TextUtils.isEmpty(blockId) || null == genericPlatformList || genericPlatformList.isEmpty()) {
            LogUtil.d(TAG, "Block id is empty or ready platform set is empty.");
            return null;
        }
        // A single ready platform is returned whatever its rate.
        if (genericPlatformList.size() == 1) {
            return genericPlatformList.get(0);
        }

        // Builds cumulative rates scaled by 100 and truncated to int, draws a value in [0, total)
        // and returns the first platform whose cumulative bound exceeds it. Example: rates 0.25,
        // 0.25 and 0.5 give bounds 25, 50 and 100; a draw of 30 fails 30 < 25 and passes 30 < 50,
        // so the second platform is chosen.
        try {
            double rateTotal = 0.0d;
            int size = genericPlatformList.size();
            int[] rateArray = new int[size];
            for (int i = 0; i < size; i++) {
                rateTotal += genericPlatformList.get(i).rate;
                rateArray[i] = (int) (rateTotal * 100.0d);
            }
            int probability = rateArray[size - 1];
            LogUtil.d(TAG, "The random seed：" + probability);
            // If the scaled total truncates to 0 or less, for example when the rates add up to
            // less than 0.01, nextInt throws IllegalArgumentException; the catch below handles it
            // and the method returns null.
            int randomValue = new Random().nextInt(probability);
            LogUtil.d(TAG, "The random value：" + randomValue);
            for (int i = 0; i < rateArray.length; i++) {
                if (randomValue < rateArray[i]) {
                    return genericPlatformList.get(i);
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void callbackShowError(ValretixInterstitialAd.AdInteractionListener listener, int code, String msg) {
        if (null != listener) {
            listener.onAdError(code, msg);
        }
    }

    /**
     * Find platform wrapper by platform id
     * @param platformId Platform id
     * @return list of platform wrapper
     */
    private List<PlatformWrapper> findPlatformById(String platformId) {
        // Adds the prior wrapper first, then the generic one; the list never contains null and may
        // be empty.
        List<PlatformWrapper> wrapperList = new ArrayList<>();
        PlatformWrapper wrapper = mPriorPlatformPool.get(platformId);
        if (null != wrapper) {
            wrapperList.add(wrapper);
        }
        wrapper = mGenericPlatformPool.get(platformId);
        if (null != wrapper) {
            wrapperList.add(wrapper);
        }
        return wrapperList;
    }

    /**
     * Reports a failure only while the block's lock is still true, that is, before the first
     * successful load since the lock was last armed. The lock is left unchanged, so several
     * failures can be reported. Expects a lock entry for the block, which platformDataFiltering or
     * lockShowingPlatform creates.
     */
    private synchronized void handleLoadFailureCallback(String blockKey, int errCode, String errMsg) {
        AtomicBoolean mutex = blockCallbackLockMap.get(blockKey);
        if (mutex.get()) {
            if (hasLoadListener) {
                mAdLoadListener.onAdLoadFailed(blockKey, errCode, errMsg);
            }
        }
    }

    /**
     * The first success sets the lock to false, so later successes and failures for the block stay
     * silent until showAd re-arms it.
     */
    private synchronized void handleLoadReadyCallback(String blockKey) {
        AtomicBoolean mutex = blockCallbackLockMap.get(blockKey);
        if (mutex.get()) {
            mutex.set(false);
            blockCallbackLockMap.put(blockKey, mutex);
            if (hasLoadListener) {
                mAdLoadListener.onAdLoaded(blockKey);
            }
        }
    }

    /**
     * Only a connectivity-change action while connected starts a preload pass; nothing happens
     * before the SDK is ready or before init has run.
     */
    public void onMessageReceived(String action) {
        if (!ValretixAds.isSdkReady()) {
            LogUtil.d(TAG, "ValretixAds onMessageReceived is not initialized");
            return;
        }
        if (!isInitInvoked) {
            LogUtil.d(TAG,"ValretixInterstitialAd onMessageReceived is not initialized");
            return;
        }
        if (null != action) {
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
                    ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)){
                preloadAllBlock();
            }
        }else {
            LogUtil.w(TAG,"onMessageReceived params error!!!");
        }
    }

    @Override
    public void onReceive(PlatformStatus status) {
        LogUtil.d(TAG, "New callback: EventId=" + status.getStatus() + ", platformId=" + status.getPlatformId());
        // Load events drive the load listener for each block; display, click and error events go
        // to the latest show listener; both kinds of dismiss clear the showing platform and start
        // a new preload pass.
        switch (status.getStatus()) {
            case PlatformStatus.LOAD_SUCCESSFUL: // cache ready
                handleLoadReadyCallback(status.getBlockId());
                break;
            case PlatformStatus.LOAD_FAILED: // cache failed
                // Synchronized so that the wrapper statuses are counted as one snapshot against
                // other callbacks that take this lock.
                synchronized (this) {
                    HashSet<String> platformSet = mBlockPlatformTable.get(status.getBlockId());
                    if (null == platformSet || platformSet.isEmpty()) {
                        LogUtil.e(TAG, "Platform already return result, but this platform did not be cached.");
                        handleLoadFailureCallback(
                                status.getBlockId(),
                                AdError.ERROR_CODE_NO_AVAILABLE_PLATFORM,
                                "No available platform.");
                        break;
                    }
                    // Counts wrappers under the block that may still produce a result: any that is
                    // not marked FAILED and has not timed out, including idle or ready ones. The
                    // failure is reported only when the count is zero, so one platform failing
                    // while another still loads stays silent.
                    int loadingCount = 0;
                    for (String platformId : platformSet) {
                        List<PlatformWrapper> wrapperList = findPlatformById(platformId);
                        if (null == wrapperList || wrapperList.isEmpty()) {
                            continue;
                        }
                        for (PlatformWrapper wrapper : wrapperList) {
                            if (null == wrapper) {
                                continue;
                            }
                            if (wrapper.status != PlatformWrapper.STATUS_CODE_FAILED && !wrapper.isTimeout()) {
                                loadingCount++;
                            }
                        }
                    }
                    if (loadingCount == 0) {
                        handleLoadFailureCallback(status.getBlockId(), AdError.ERROR_CODE_NO_AD, "No AD ready.");
                    }
                    // Every path inside the synchronized block ends with break, so control never
                    // falls through into the display case.
                    break;
                }

            case PlatformStatus.DISPLAY_SUCCESSFUL: // shown
                if (null != mAdInteractionListener) {
                    mAdInteractionListener.onAdDisplayed();
                }
                break;
            case PlatformStatus.DISPLAY_FAILED: // show failed
                unlockShowingPlatform();
                if (null != mAdInteractionListener) {
                    mAdInteractionListener.onAdError(status.getErrorCode(), status.getErrorMsg());
                }
                break;
            case PlatformStatus.CLICK: // clicked
                if (null != mAdInteractionListener) {
                    mAdInteractionListener.onAdClicked();
                }
                break;
            case PlatformStatus.DISMISS_REWARD:
            case PlatformStatus.DISMISS_SKIPPED:
                // The preload pass starts before onAdDismissed, so loading is already under way
                // when the app is told the ad has closed.
                unlockShowingPlatform();
                // preload after show completed or closed
                preloadAllBlock();
                if (null != mAdInteractionListener) {
                    mAdInteractionListener.onAdDismissed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds one third-party placement's config and the BasePlatform that loads it, tracks its load
     * state, and turns the platform's InterstitialAdEventListener calls into PlatformStatus events
     * for the receiver. Every block that lists the same platform key shares one wrapper.
     */
    static class PlatformWrapper implements InterstitialAdEventListener {
        /**
         * 3 × 60 × 1000 = 180000 ms; a preload still LOADING after this counts as timed out in
         * onReceive.
         */
        private static final long TIMEOUT_MS = 3 * 60 * 1000;
        private static final int STATUS_CODE_IDLE = 0;
        private static final int STATUS_CODE_LOADING = 11;
        private static final int STATUS_CODE_READY = 12;
        private static final int STATUS_CODE_FAILED = 13;
        /**
         * Written from platform callbacks and read by the strategy; volatile makes each update
         * visible across threads.
         */
        private volatile int status = STATUS_CODE_IDLE;
        /** Flag the platform is configured as prior or generic */
        private boolean prior;
        /** The configured impression limit */
        private int showNumber;
        /**
         * Built from the platform name and the third-party block id with the same function as the
         * pool key, and sent with every status event.
         */
        private String platformKey;
        private BasePlatform platform;
        private PlatformStatusReceiver resultReceiver;
        /** The configured third-party block id */
        private String thirdPartyBlockId;
        /** The configured block id of valretix */
        private String insertBlockId;
        /** The configured third-party platform name */
        private String thirdPartyName;
        /** The configured third-party platform appkey */
        private String appKey;
        /** The configured third-party platform appsecret */
        private String appSecret;
        /** The random rate configured in generic */
        private double rate;
        /** The priority configured in prior */
        private int index;
        /** Preload start time */
        private long preloadTime;
        private int retryCount;

        /**
         * Used when configured as prior
         * @param insertBlockId The block configured by developer
         * @param appKey App key
         * @param appSecret App secret
         * @param config Config of prior
         */
        public PlatformWrapper(String insertBlockId, String appKey, String appSecret, ThirdPartyBlockInfo.PriorBlockConfig config) {
            this.insertBlockId = insertBlockId;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.thirdPartyName = config.getThirdPartyName();
            this.thirdPartyBlockId = config.getThirdPartyBlockId();
            this.index = config.getIndex();
            this.showNumber = config.getShowNumber();
            // Same key function that the pools use, so each event's platform id matches a pool
            // entry.
            this.platformKey = Utils.generateUniquePlatformKey(thirdPartyName, thirdPartyBlockId);
            this.prior = true;
        }

        /**
         * Used when configured as generic (not prior)
         * @param insertBlockId The block id configured by developer
         * @param appKey App key
         * @param appSecret App secret
         * @param config Config of generic (not prior)
         */
        public PlatformWrapper(String insertBlockId, String appKey, String appSecret, ThirdPartyBlockInfo.BlockConfig config) {
            this.insertBlockId = insertBlockId;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.thirdPartyName = config.getThirdPartyName();
            this.thirdPartyBlockId = config.getThirdBlockId();
            // Generic wrappers get a rate and leave index at 0; prior wrappers get an index and
            // leave rate at 0.
            this.rate = config.getRate();
            this.showNumber = config.getShowNumber();
            this.platformKey = Utils.generateUniquePlatformKey(thirdPartyName, thirdPartyBlockId);
            this.prior = false;
        }

        public void setResultReceiver(PlatformStatusReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        public void setPlatform(BasePlatform platform) {
            this.platform = platform;
        }

        /**
         * Records the block, marks LOADING with a start time for isTimeout, and passes this
         * wrapper to the platform as its listener. Without a platform it marks FAILED and sends
         * LOAD_FAILED directly, so the block's failure counting still moves forward.
         */
        public void preload(Activity context, String blockId, String thirdPartyConfig) {
            this.insertBlockId = blockId;
            if (null != platform) {
                CheckPlugin.get().reportCache(platform, "加载");
                status = STATUS_CODE_LOADING;
                preloadTime = System.currentTimeMillis();
                platform.preload(context, appKey, thirdPartyBlockId, thirdPartyConfig, blockId, this);
            } else {
                status = STATUS_CODE_FAILED;
                LogUtil.e(TAG, "Are you forget to set BasePlatform?");
                CheckPlugin.get().reportCache(platform, "失败", "The platform " + thirdPartyName + "'s instance is null.");
                if (null != resultReceiver) {
                    resultReceiver.onReceive(new PlatformStatus(
                            blockId,
                            PlatformStatus.LOAD_FAILED,
                            platformKey));
                }
            }
        }

        /**
         * Also polls the platform: a status code of 2 for the block promotes the wrapper to READY
         * even if onCacheReady never arrived.
         */
        public boolean isReady() {
            boolean result = (status == STATUS_CODE_READY);
            if(null != platform){
                int tmpStatus = platform.getStatusCode(insertBlockId);
                if(2 == tmpStatus){
                    result = true;
                    status = STATUS_CODE_READY;
                }
            }
            return result;
        }

        /**
         * Only LOADING wrappers can time out. Example: a preload started at 0 ms and checked at
         * 180000 ms or later returns true.
         */
        public boolean isTimeout() {
            return status == STATUS_CODE_LOADING && System.currentTimeMillis() - preloadTime >= TIMEOUT_MS;
        }

        public void show(Activity context, String blockId) {
            this.insertBlockId = blockId;
            if (null != platform) {
                // After the reset to IDLE the wrapper's own status no longer says ready; isReady
                // can still report ready when the platform's status code is 2.
                status = STATUS_CODE_IDLE;
                platform.show(context, thirdPartyBlockId, blockId);
            } else {
                // Goes through onAdFailed with SHOW_ERROR, which becomes a DISPLAY_FAILED event.
                onAdFailed(
                        blockId,
                        ValretixAdsError.SHOW_ERROR,
                        "Platform instance is null.");
            }
        }

        @Override
        public void onCacheReady(String blockId) {
            // Set to READY before notifying, so isReady and the failure count in onReceive already
            // see the wrapper as available.
            status = STATUS_CODE_READY;
            LogUtil.d(TAG, "onCacheReady:" + blockId);
            CheckPlugin.get().reportCache(platform, "就绪");
            if (null != resultReceiver) {
                resultReceiver.onReceive(new PlatformStatus(
                        blockId,
                        PlatformStatus.LOAD_SUCCESSFUL,
                        platformKey));
            }
        }

        @Override
        public void onAdClick(String blockId) {
            LogUtil.d(TAG, "onAdClick:" + blockId);
            if (null != resultReceiver) {
                resultReceiver.onReceive(new PlatformStatus(
                        blockId,
                        PlatformStatus.CLICK,
                        platformKey));
            }
        }

        @Override
        public void onAdShow(String blockId,String creativeId) {
            LogUtil.d(TAG, "onAdShow:" + blockId);
            // Counts the impression under the block id and under the per-platform name that
            // isOverShowLimit reads.
            ShowLimitHelper.updateShowLimit(blockId);

            //优先配置的展示统计单独统计
            if(prior){
                ShowLimitHelper.updateShowLimit("interstitial"+thirdPartyName+"priorit");
            }else {
                ShowLimitHelper.updateShowLimit("interstitial"+thirdPartyName);
            }

            if (null != resultReceiver) {
                resultReceiver.onReceive(new PlatformStatus(
                        blockId,
                        PlatformStatus.DISPLAY_SUCCESSFUL,
                        platformKey));
            }
        }

        @Override
        public void onAdFailed(String blockId, ValretixAdsError errCode, String errMsg) {
            LogUtil.d(TAG, "onAdFailed:" + blockId + "   " + errCode + "   " + errMsg);
            // A show error leaves the load status untouched and becomes DISPLAY_FAILED with a
            // fixed code and message. Every other error marks the wrapper FAILED and reports
            // LOAD_FAILED, which feeds the block's failure count.
            if (errCode == ValretixAdsError.SHOW_ERROR) {
                Log.e("tag_valretix", "Show error: p=" + thirdPartyName + ", reason:" + errMsg);
                if (null != resultReceiver) {
                    resultReceiver.onReceive(new PlatformStatus(
                            blockId,
                            PlatformStatus.DISPLAY_FAILED,
                            platformKey,
                            AdError.ERROR_CODE_AD_SHOW_FAILED,
                            "Ad show failed."));
                }
            } else {
                status = STATUS_CODE_FAILED;
                CheckPlugin.get().reportCache(platform, "失败", errMsg);
                if (null != resultReceiver) {
                    resultReceiver.onReceive(new PlatformStatus(
                            blockId,
                            PlatformStatus.LOAD_FAILED,
                            platformKey));
                }
            }
        }

        @Override
        public void onAdClose(String blockId) {
            LogUtil.d(TAG, "onAdClose:" + blockId);
            // For this one platform name, closing the ad sets a global flag in ValretixAdsConfig.
            if("Adview".equals(thirdPartyName)){
                ValretixAdsConfig.adviewStatus=true;
            }
            // A close is always reported as DISMISS_REWARD, which onReceive handles the same way
            // as DISMISS_SKIPPED.
            if (null != resultReceiver) {
                resultReceiver.onReceive(new PlatformStatus(
                        blockId,
                        PlatformStatus.DISMISS_REWARD,
                        platformKey));
            }
        }
    }

    /**
     * Orders prior wrappers by ascending index, so index 1 sorts before index 3. Null, identical
     * or equal-index pairs compare as 0, and because Collections.sort is stable they keep their
     * key-set order.
     */
    static class PriorityComparator implements Comparator<PlatformWrapper> {

        @Override
        public int compare(PlatformWrapper lhs, PlatformWrapper rhs) {
            if (null == lhs
                    || null == rhs
                    || lhs.equals(rhs)
                    || lhs.index == rhs.index) {
                return 0;
            }
            return lhs.index > rhs.index ? 1 : -1;
        }
    }
}
