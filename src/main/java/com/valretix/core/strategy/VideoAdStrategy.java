/*
 * Loads the video-ad aggregation config, turns it into two pools of third-party platform wrappers
 * (prior and generic), preloads their ads, picks one wrapper per show request and passes platform
 * events on to the caller's listeners. Control runs init → preloadAllBlock → loadConfig →
 * onComplete → platformDataFiltering → scheduleBlockPreload → downloadAdResource →
 * PlatformWrapper.preload. Each wrapper calls back twice: through this class's LenovoVideoListener
 * methods, which serve the two legacy listeners, and through onReceive, which serves
 * ValretixVideoAd.AdListener. Several pieces of state are shared across these paths:
 * statusLoadConfig, the pools, mShowingPlatform and callbackLock, which limits load-success
 * reports to one per show. The order show → choosePlatform → lockShowingPlatform →
 * showPlatformVideoAd reserves a wrapper, and every dismiss or display failure releases it and
 * preloads again.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.IValretixAdsLenovoListener;
import com.valretix.IValretixAdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixVideoAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.VideoConfigManager;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.factory.Utils;
import com.valretix.factory.VideoFactory;
import com.valretix.listener.LenovoVideoListener;
import com.valretix.platform.video.BaseVideoPlatform;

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
 * 类说明：视频广告的竞价策略
 */
public final class VideoAdStrategy implements RequestCallback, PlatformStatusReceiver, LenovoVideoListener {

    // Tag
    private static final String TAG = "ValretixAds_VideoAdStrategy";

    // 两次误触时间间隔
    private static final long THRESHOLD_TIME_WRONG_TOUCH = 2 * 1000;



    /**
     * 配置加载状态
     */
    // 默认
    private static final int CODE_IDLE = 0;
    // 加载中
    private static final int CODE_CONFIG_LOADING = 11;
    // 加载完成
    private static final int CODE_CONFIG_LOAD_COMPLETED = 12;
    // 加载失败
    private static final int CODE_CONFIG_LOAD_FAILED = 13;

    // 标记Init是否已经被调用过，避免调用顺序错误
    private volatile boolean isInitInvoked = false;

    /**
     * Holds one of the CODE_* values. preloadAllBlock does nothing while it is
     * CODE_CONFIG_LOADING, needRefreshConfig forces a reload on CODE_IDLE or
     * CODE_CONFIG_LOAD_FAILED, and show only proceeds when it is CODE_CONFIG_LOAD_COMPLETED.
     */
    private volatile int statusLoadConfig = CODE_IDLE;

    /**
     * Starts true. While true, the next load success reaches mUserAdListener.onAdLoaded, and
     * handleLoadSuccessCallback then sets it false. lockShowingPlatform sets it true again, so
     * each show re-arms exactly one success report. Failure reports read it but never clear it.
     */
    private AtomicBoolean callbackLock;

    /**
     * Weak reference to the Activity last passed to init or show. downloadAdResource needs it to
     * still be alive, otherwise the preload is reported as ACTIVITY_ERROR.
     */
    private WeakReference<Activity> mCurrActivityWr;

    /**
     * Platform list from VideoFactory. It is logged on init and sent with every config request so
     * the server can match the platforms this build supports.
     */
    private String mVideoAdPlatformList;
    /**
     * Null until the first successful onComplete. needRefreshConfig, isReady and show check it for
     * null before reading config parts.
     */
    private VideoConfigManager mVideoConfigManager;

    // Block ready表，key为我方Block id, 值为是否有广告或加载是否完成
    private Map<String, Boolean> mBlockReadyMap;

    // ourBlockId => platformKeys
    private Map<String, HashSet<String>> mBlockPlatformTable;
    // platformKey => PlatformWrapper
    private Map<String, PlatformWrapper> mPriorPlatformPool;
    // platformKey => PlatformWrapper
    private Map<String, PlatformWrapper> mGenericPlatformPool;

    /**
     * Only one of these two legacy fields is set per call of the deprecated init. A later call
     * with the other listener type leaves the earlier field in place, so both can end up receiving
     * callbacks.
     */
    private IValretixAdsListener mUserAdsListener;
    private IValretixAdsLenovoListener mUserAdsLenovoListener;
    /**
     * Set by the non-deprecated init. Receives load, display, click, dismiss and error events
     * through onReceive and the handleLoad*Callback methods, not through the LenovoVideoListener
     * overrides.
     */
    private ValretixVideoAd.AdListener mUserAdListener;

    // 最后一次广告开始播放的时间戳
    private long lastShowingTime = 0;
    /**
     * The wrapper reserved for the current show. hasReadyPlatform skips it so its ad is not
     * counted as unconsumed. It is cleared by unlockShowingPlatform on dismiss or display failure.
     */
    private PlatformWrapper mShowingPlatform;

    // 处理内部消息回调
    private Handler mUIHandler;
    // 优先级比较器
    private PriorityComparator mPriorityComparator;

    /**
     * 接收网络变化广播消息
     *
     */
    public void onMessageReceived(String action) {
        // Connectivity events are ignored until both the SDK and this module have been
        // initialised, so preloadAllBlock never runs before init has set the handler, activity and
        // listeners.
        if (!ValretixAds.isSdkReady()) {
            LogUtil.d(TAG, "ValretixAds onMessageReceived is not initialized");
            return;
        }
        if (!isInitInvoked) {
            LogUtil.d(TAG, "ValretixVideoAd onMessageReceived is not initialized");
            return;
        }

        if (null != action) {
            // Only a connectivity change that leaves the device connected starts a preload. A
            // disconnect is ignored here because scheduleBlockPreload would just report a network
            // error.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                if (NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                    preloadAllBlock();
                }
            }
        } else {
            LogUtil.w(TAG, "onMessageReceived params error!!!");
        }
    }

    public void release() {

    }

    /**
     * Holder idiom: INSTANCE is created when Inner is first touched by get(), and JVM class
     * initialisation guarantees a single instance without explicit locking.
     */
    private static final class Inner {
        private static final VideoAdStrategy INSTANCE = new VideoAdStrategy();
    }

    private VideoAdStrategy() {
        mPriorityComparator = new PriorityComparator();
        callbackLock = new AtomicBoolean(true);
        mVideoAdPlatformList = VideoFactory.getInstance().getPlatformList();

        // Each map call is synchronized individually. LinkedHashMap keeps config insertion order,
        // so pool iteration, preload order and the order of generic candidates follow the order in
        // the server config.
        mBlockReadyMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
        mBlockPlatformTable = Collections.synchronizedMap(new LinkedHashMap<String, HashSet<String>>());
        mPriorPlatformPool = Collections.synchronizedMap(new LinkedHashMap<String, PlatformWrapper>());
        mGenericPlatformPool = Collections.synchronizedMap(new LinkedHashMap<String, PlatformWrapper>());
    }

    public static VideoAdStrategy get() {
        return Inner.INSTANCE;
    }

    /**
     * 初始化视频广告模块
     *
     * @param activity
     *            活动的Activity
     * @param userAdsListener
     *            用户监听广告各个状态的接口
     */
    @Deprecated
    public void init(Activity activity, IValretixAdsListener userAdsListener) {

        LogUtil.i(TAG, "Video ads platform List : " + mVideoAdPlatformList);
        initHandler();

        updateCurrentActivity(activity);

        // An IValretixAdsLenovoListener is stored only in the Lenovo field, never in both, so each
        // legacy event reaches it once.
        if (userAdsListener instanceof IValretixAdsLenovoListener) {
            mUserAdsLenovoListener = (IValretixAdsLenovoListener) userAdsListener;
        } else {
            mUserAdsListener = userAdsListener;
        }

        // isInitInvoked is shared by both init overloads, so event "15" is reported once per
        // process however often either overload is called. The flag is set only after
        // preloadAllBlock has been started.
        if (!isInitInvoked) {
            // 首次初始化模块时上报初始化事件
            reportEvent("15", "");
        }
        // 加载配置资源
        preloadAllBlock();

        if (!isInitInvoked) {
            isInitInvoked = true;
        }
    }

    /**
     * The Handler is bound to the main Looper once and reused. showPlatformVideoAd posts
     * platform.show through it so the third-party show call runs on the UI thread.
     */
    private void initHandler() {
        if (mUIHandler == null) {
            mUIHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * 初始化视频广告模块
     * @param activity 活动的Activity
     * @param adListener 接口回调
     */
    public void init(Activity activity, ValretixVideoAd.AdListener adListener) {

        LogUtil.i(TAG, "Video ads platform List : " + mVideoAdPlatformList);
        initHandler();

        updateCurrentActivity(activity);
        this.mUserAdListener = adListener;

        if (!isInitInvoked) {
            // 首次初始化模块时上报初始化事件
            reportEvent("15", "");
        }
        // 加载配置资源
        preloadAllBlock();

        if (!isInitInvoked) {
            isInitInvoked = true;
        }
    }

    /**
     * The old reference is cleared before it is replaced, so only the newest Activity is reachable
     * through this field.
     */
    private void updateCurrentActivity(Activity activity) {
        if (mCurrActivityWr != null) {
            mCurrActivityWr.clear();
        }
        mCurrActivityWr = new WeakReference<>(activity);
    }

    private void reportEvent(String eventChannel, String blockId) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventChannel);
        // A block id is attached only when non-empty. Module-level events such as init or config
        // load pass "" and carry no block.
        if (!TextUtils.isEmpty(blockId)) {
            builder.setBlockId(blockId);
        }
        ReportHelper.getInstance().reportVideo(builder);
    }

    /**
     * Legacy listeners get the failure with an empty block id because it concerns the whole
     * module. The AdListener path goes through handleLoadFailureCallback, which reports only while
     * callbackLock is true.
     */
    private void notifyConfigInvalidError() {
        if (mUserAdsListener != null) {
            mUserAdsListener.onAdsFailure("", ValretixAdsError.CONFIG_ERROR, "Invalid config.");
        }
        if (mUserAdsLenovoListener != null) {
            mUserAdsLenovoListener.onAdsFailure("", ValretixAdsError.CONFIG_ERROR, "Invalid config.");
        }
        handleLoadFailureCallback(AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
    }

    /**
     * Raised by isNetworkSupported when the config allows Wi-Fi only and the device is on another
     * network type.
     */
    private void notifyNetworkMismatch() {
        if (mUserAdsListener != null) {
            mUserAdsListener.onAdsFailure("", ValretixAdsError.NETWORK_TYPE_NO_MATCH, "Network type mismatch.");
        }
        if (mUserAdsLenovoListener != null) {
            mUserAdsLenovoListener.onAdsFailure("", ValretixAdsError.NETWORK_TYPE_NO_MATCH, "Network type mismatch.");
        }
        handleLoadFailureCallback(AdError.ERROR_CODE_NETWORK_TYPE_MISMATCH, "Network type mismatch.");
    }

    /**
     * Raised by isNetworkSupported when no connection exists. Unlike show, it reports
     * onAdsFailure, not onAdsDismissed.
     */
    private void notifyNoNetwork() {
        if (mUserAdsListener != null) {
            mUserAdsListener.onAdsFailure("", ValretixAdsError.NETWORK_ERROR, "Network disconnect");
        }
        if (mUserAdsLenovoListener != null) {
            mUserAdsLenovoListener.onAdsFailure("", ValretixAdsError.NETWORK_ERROR, "Network disconnect");
        }
        handleLoadFailureCallback(AdError.ERROR_CODE_NETWORK_DISCONNECT, "Network disconnect");
    }

    /**
     * 预加载所配置的Block
     */
    private synchronized void preloadAllBlock() {
        // There are three outcomes. If a load is already running, nothing happens. If the config
        // is stale or missing but some wrapper still holds an unshown ad, success is reported
        // without reloading, so cached ads are not thrown away by the pool rebuild. Otherwise the
        // config is fetched, or, when it is still valid, only the ad resources are preloaded. The
        // method is synchronized with setLoadConfigStatus so two callers cannot both start
        // loadConfig.
        if (statusLoadConfig != CODE_CONFIG_LOADING) {
            if (needRefreshConfig()) {
                if (hasReadyPlatform()) {
                    LogUtil.d(TAG, "There are ads that are not consumed, skip load config.");
                    handleLoadSuccessCallback("Anyone");
                } else {
                    loadConfig();
                }
            } else {
                LogUtil.i(TAG, "聚合配置已装载，且有效，下载广告资源...");
                scheduleBlockPreload();
            }
        } else {
            LogUtil.d(TAG, "Video ads config are loading, do nothing.");
        }
    }

    /**
     * 是否需要刷新配置
     * @return true：需要刷新 false：不需要
     */
    private boolean needRefreshConfig() {
        // Returns true when the status is idle or failed, when any of the four config parts is
        // null or empty, or when the global config reports a timeout. The assignment inside the
        // expression captures the global config so isTimeout is called on the same object that was
        // null-checked.
        GlobalConfig globalConfig;
        return statusLoadConfig == CODE_IDLE || statusLoadConfig == CODE_CONFIG_LOAD_FAILED || null == mVideoConfigManager
                || null == mVideoConfigManager.getAppBlockInfo() || mVideoConfigManager.getAppBlockInfo().isEmpty()
                || null == mVideoConfigManager.getThirdPartyBlockInfos()
                || mVideoConfigManager.getThirdPartyBlockInfos().isEmpty()
                || null == mVideoConfigManager.getThirdPartyAppInfo()
                || mVideoConfigManager.getThirdPartyAppInfo().isEmpty()
                || null == (globalConfig = mVideoConfigManager.getGlobalConfig()) || globalConfig.isTimeout();
    }

    /**
     * 判断是否已缓存广告
     * @return true:已缓存 false:没有
     */
    private boolean hasReadyPlatform() {
        // A wrapper counts only when it has a platform instance and isReady passes. isReady may
        // also promote its loadState to loaded as a side effect. The wrapper currently being shown
        // is matched by platformKey and skipped.
        if (mPriorPlatformPool.size() > 0) {
            for (PlatformWrapper prior : mPriorPlatformPool.values()) {
                if (mShowingPlatform != null && mShowingPlatform.platformKey.equals(prior.platformKey)) {
                    continue;
                }
                if (null != prior.videoPlatform && prior.isReady()) {
                    return true;
                }
            }
        }

        if (mGenericPlatformPool.size() > 0) {
            for (PlatformWrapper generic : mGenericPlatformPool.values()) {
                if (mShowingPlatform != null && mShowingPlatform.platformKey.equals(generic.platformKey)) {
                    continue;
                }
                if (null != generic.videoPlatform && generic.isReady()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 网络请求，从服务器端拉取配置文件(聚合API接口)
     */
    private void loadConfig() {
        // The status is set to loading before the asynchronous request, so repeated
        // preloadAllBlock calls during the fetch are no-ops. The result arrives through onComplete
        // or onError, since this object is passed as the RequestCallback.
        LogUtil.d(TAG, "[type=1] Start a new load config process...");
        reportEvent("01", "");
        setLoadConfigStatus(CODE_CONFIG_LOADING);
        AdConfigManager.getInstance().syncAggregationConfig(AdData.AD_TYPE_VIDEO, mVideoAdPlatformList, this);
    }

    @Override
    public void onComplete(Object... objects) {
        // The callback arguments are not used. The parsed config is read back from
        // AdConfigManager, and a null processor is treated the same as a network error.
        mVideoConfigManager = (VideoConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_VIDEO, null);
        if (mVideoConfigManager != null) {
            Log.d("tag_valretix", "Load video ad config successfully.");
            reportEvent("02", "");

            // platformDataFiltering sets the final status itself: completed when at least one
            // wrapper was built, failed with an invalid-config notice otherwise.
            if (platformDataFiltering()) {
                scheduleBlockPreload();
            }
        } else {
            Log.e("tag_valretix", "Load video ad config failure.");
            setLoadConfigStatus(CODE_CONFIG_LOAD_FAILED);
            notifyConfigInvalidError();
        }
    }

    @Override
    public void onError(int code, String msg) {
        // Setting the failed status lets the next preloadAllBlock, for example from a connectivity
        // change or isReady, try the fetch again.
        Log.e("tag_valretix", "Load video ad config failure. code=" + code);
        setLoadConfigStatus(CODE_CONFIG_LOAD_FAILED);
        notifyConfigInvalidError();
    }

    /**
     * Rebuilds the block table and both pools from scratch on every successful config load,
     * dropping the previous wrappers and their load states. Platform instances from VideoFactory
     * that are still loading or loaded are re-attached later in downloadAdResource.
     */
    private boolean platformDataFiltering() {
        /* ThirdPartyAppInfo */
        Map<String, ThirdPartyAppInfo> appInfoMap = mVideoConfigManager.getThirdPartyAppInfo();
        if (null == appInfoMap || appInfoMap.isEmpty()) {
            LogUtil.i(TAG, "[PRELOAD] Config error, no third-party ad info.");
            setLoadConfigStatus(CODE_CONFIG_LOAD_FAILED);
            notifyConfigInvalidError();
            return false;
        }

        Map<String, ThirdPartyBlockInfo> blockInfoMap = mVideoConfigManager.getThirdPartyBlockInfos();
        if (null == blockInfoMap || blockInfoMap.isEmpty()) {
            LogUtil.e(TAG, "[PRELOAD] Config error, no ad block configs.");
            setLoadConfigStatus(CODE_CONFIG_LOAD_FAILED);
            notifyConfigInvalidError();
            return false;
        }

        mBlockPlatformTable.clear();
        mPriorPlatformPool.clear();
        mGenericPlatformPool.clear();

        HashSet<String> platformKeys;
        ThirdPartyBlockInfo blockInfo;
        // Every block key gets a platform-key set, even when its block info is null; in that case
        // the set stays empty.
        for (String blockKey : blockInfoMap.keySet()) {
            blockInfo = blockInfoMap.get(blockKey);
            platformKeys = mBlockPlatformTable.get(blockKey);
            if (platformKeys == null) {
                platformKeys = new HashSet<>();
                mBlockPlatformTable.put(blockKey, platformKeys);
            }
            if (null != blockInfo) {
                // 处理prior配置信息
                List<ThirdPartyBlockInfo.PriorBlockConfig> priorList = blockInfo.getPrioritConfig();
                // Prior configs are processed before generic ones. A platform key listed in both
                // becomes two separate wrappers, one in each pool, each with its own impression
                // counter.
                if (priorList != null && !priorList.isEmpty()) {
                    handlePriorBlockConfig(appInfoMap, priorList, platformKeys);
                }

                // 处理generic配置信息
                List<ThirdPartyBlockInfo.BlockConfig> genericList = blockInfo.getConfigs();
                if (genericList != null && !genericList.isEmpty()) {
                    handleGenericBlockConfig(appInfoMap, genericList, platformKeys);
                }
            }
        }
        LogUtil.d(TAG, "All prior video platform pool size is : " + mPriorPlatformPool.size());
        LogUtil.d(TAG, "All generic video platform pool size is : " + mGenericPlatformPool.size());

        // Fails only when both pools are empty. One usable platform of either kind is enough to
        // mark the config as completed.
        if (mPriorPlatformPool.isEmpty() && mGenericPlatformPool.isEmpty()) {
            Log.e("tag_valretix", "Config error, no platform to use.");
            setLoadConfigStatus(CODE_CONFIG_LOAD_FAILED);
            notifyConfigInvalidError();
            return false;
        }

        setLoadConfigStatus(CODE_CONFIG_LOAD_COMPLETED);
        return true;
    }

    /**
     * The platform key, built from the third-party name and block id, is added to the block's set
     * before the app-info check, so the set can hold keys that have no wrapper. A key already in
     * the pool is reused, so several blocks share one wrapper and one loaded ad. A wrapper is
     * built only when app info exists with a non-empty name and app key.
     */
    private void handlePriorBlockConfig(Map<String, ThirdPartyAppInfo> appInfoMap,
                                        List<ThirdPartyBlockInfo.PriorBlockConfig> priorList,
                                        HashSet<String> platformKeys) {
        for (ThirdPartyBlockInfo.PriorBlockConfig priorBlock : priorList) {
            if (null == priorBlock) {
                continue;
            }

            String name = priorBlock.getThirdPartyName();
            String platformKey = Utils.generateUniquePlatformKey(name, priorBlock.getThirdPartyBlockId());
            platformKeys.add(platformKey);

            if (mPriorPlatformPool.containsKey(platformKey)) {
                continue;
            }

            ThirdPartyAppInfo platformInfo = appInfoMap.get(name);
            if (platformInfo == null || TextUtils.isEmpty(platformInfo.getThirdPartyName())
                    || TextUtils.isEmpty(platformInfo.getThirdPartyAppkey())) {
                LogUtil.w(TAG, "Can not find the platform " + name + "'s ad info.");
                continue;
            }

            // 放入Prior池中
            PlatformWrapper wrapper = new PlatformWrapper(platformInfo.getThirdPartyAppkey(),
                    platformInfo.getThirdPartyAppsecret(), priorBlock);
            // The strategy is wired in twice: as video listener, for the legacy-listener
            // callbacks, and as result receiver, for onReceive and the AdListener path.
            wrapper.setVideoListener(this);
            wrapper.setResultReceiver(this);
            mPriorPlatformPool.put(platformKey, wrapper);
        }
    }

    /**
     * Same rules as handlePriorBlockConfig, but against the generic pool. The wrapper takes its
     * random weight (rate) from the config instead of a priority index.
     */
    private void handleGenericBlockConfig(Map<String, ThirdPartyAppInfo> appInfoMap,
                                          List<ThirdPartyBlockInfo.BlockConfig> genericList,
                                          HashSet<String> platformKeys) {
        for (ThirdPartyBlockInfo.BlockConfig blockConfig : genericList) {
            if (null == blockConfig) {
                continue;
            }

            String name = blockConfig.getThirdPartyName();
            String platformKey = Utils.generateUniquePlatformKey(name, blockConfig.getThirdBlockId());
            platformKeys.add(platformKey);

            if (mGenericPlatformPool.containsKey(platformKey)) {
                continue;
            }

            ThirdPartyAppInfo platformInfo = appInfoMap.get(name);
            if (platformInfo == null || TextUtils.isEmpty(platformInfo.getThirdPartyName())
                    || TextUtils.isEmpty(platformInfo.getThirdPartyAppkey())) {
                LogUtil.w(TAG, "Can not find the platform " + name + "'s ad info.");
                continue;
            }

            // 放入Generic池中
            PlatformWrapper wrapper = new PlatformWrapper(platformInfo.getThirdPartyAppkey(),
                    platformInfo.getThirdPartyAppsecret(), blockConfig);
            wrapper.setVideoListener(this);
            wrapper.setResultReceiver(this);
            mGenericPlatformPool.put(platformKey, wrapper);
        }
    }

    /**
     * Shares the instance monitor with preloadAllBlock, so a status change cannot interleave with
     * that method's check-then-load sequence.
     */
    private synchronized void setLoadConfigStatus(int code) {
        statusLoadConfig = code;
    }



    /**
     * 判断网络是否符合要求
     * @return true:满足 false:不满足
     */
    private boolean isNetworkSupported(GlobalConfig globalConfig ) {
        // Disconnected means notifyNoNetwork and false. A supportNetworkType of 0 allows only
        // Wi-Fi. Any other value accepts any connected network.
        if (!NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
            // 无网络
            Log.e("tag_valretix", "Network disconnect!");
            notifyNoNetwork();
            return false;
        }

        // 当网络限制为0时，仅在wifi状态下可以下载
        if (globalConfig.getSupportNetworkType() == 0 &&
                NetworkUtil.NetworkType.NETWORK_WIFI != NetworkUtil.getNetworkType(ClientProperties.sApplicationContext)) {
            Log.e("tag_valretix", "Network type mismatch.");
            notifyNetworkMismatch();
            return false;
        }

        return true;
    }

    /**
     * 下载资源
     */
    private void scheduleBlockPreload() {

        // Success is reported as soon as some wrapper is ready, but preloading of the others still
        // continues. callbackLock keeps any later load successes from producing a second
        // onAdLoaded.
        if (hasReadyPlatform()) {
            handleLoadSuccessCallback("Anyone");
        }

        // mVideoConfigManager is non-null here because both callers reach this point only after it
        // was checked (needRefreshConfig) or just assigned (onComplete).
        GlobalConfig globalConfig = mVideoConfigManager.getGlobalConfig();
        if (globalConfig == null) {
            LogUtil.d(TAG, "[PRELOAD] Config error, the global config is null.");
            setLoadConfigStatus(CODE_CONFIG_LOAD_FAILED);
            notifyConfigInvalidError();
            return;
        }

        // 检查网络类型是否满足要求
        if (!isNetworkSupported(globalConfig)) {
            return;
        }

        ShowLimit showLimit;
        BaseVideoPlatform videoPlatform;
        // A wrapper reserved for a show (lockedBlockId set) is not reloaded, so its ad is not
        // replaced while it plays.
        for (PlatformWrapper prior : mPriorPlatformPool.values()) {
            // 排除已被预约用了的
            if (!TextUtils.isEmpty(prior.lockedBlockId)) {
                continue;
            }

            // A showNumber of 0 means no per-platform cap. Otherwise the stored impression count
            // for the key "video"+name+"priorit" is compared. Example: showNumber 3 and 3
            // impressions gives 3 <= 3, so the wrapper is skipped and marked failed through
            // onAdLoadFailed, which also posts LOAD_FAILED to onReceive.
            if (prior.showNumber > 0) {
                showLimit = ShowLimitHelper.getShowLimit("video" + prior.platformName + "priorit");
                if (prior.showNumber <= showLimit.getImpression()) {
                    LogUtil.d(TAG, "[PRELOAD] Platform " + prior.platformName +
                            "'s impressions are out of limits, skip preload.");
                    prior.onAdLoadFailed("", ValretixAdsError.OUT_OF_SHOW_LIMIT, "Impression is out of limits.");
                    continue;
                }
            }

            videoPlatform = prior.videoPlatform;
            if (null != videoPlatform) {
                // Platform status codes 1 and 2 mean loading and loaded, as the existing comment
                // says. These are the instance's own codes, not the wrapper's 11–13 loadState
                // values.
                int statusCode = videoPlatform.getStatusCode();
                // 当平台加载中或加载成功时，不能重复加载
                if (statusCode == 1 || statusCode == 2) {
                    LogUtil.d(TAG, "[PRELOAD] Platform " + prior.platformName +
                            " is loading or loaded, skip preload.");
                    continue;
                }
            }

            downloadAdResource(prior);
        }

        for (PlatformWrapper generic : mGenericPlatformPool.values()) {
            // 排除已被预约用了的
            if (!TextUtils.isEmpty(generic.lockedBlockId)) {
                continue;
            }

            if (generic.showNumber > 0) {
                // Generic counters use the key "video"+name without the "priorit" suffix, so a
                // platform in both pools counts its prior and generic impressions separately.
                showLimit = ShowLimitHelper.getShowLimit("video" + generic.platformName);
                if (generic.showNumber <= showLimit.getImpression()) {
                    LogUtil.d(TAG, "[PRELOAD] Platform " + generic.platformName +
                            "'s impressions are out of limits, skip preload.");
                    generic.onAdLoadFailed("", ValretixAdsError.OUT_OF_SHOW_LIMIT, "Impression is out of limits.");
                    continue;
                }
            }

            videoPlatform = generic.videoPlatform;
            if (null != videoPlatform) {
                int statusCode = videoPlatform.getStatusCode();
                // 当平台加载中或加载成功时，不能重复加载
                if (statusCode == 1 || statusCode == 2) {
                    LogUtil.d(TAG, "[PRELOAD] Platform " + generic.platformName +
                            " is loading or loaded, skip preload.");
                    continue;
                }
            }

            downloadAdResource(generic);
        }
    }

    /**
     * Gets or creates the factory's instance for this name, credentials and block id, attaches it
     * to the wrapper and starts the preload. A null instance means the platform is not supported
     * by this build, and the wrapper is left untouched.
     */
    private void downloadAdResource(PlatformWrapper wrapper) {
        String platformName = wrapper.platformName;
        String platformAppKey = wrapper.appKey;
        String platformAppSecret = wrapper.appSecret;


        String platformBlockId = wrapper.platformBlockId;

        // 获取第三方平台视频广告实例
        BaseVideoPlatform videoPlatform = VideoFactory.getInstance().createPlatform(platformName,
                platformAppKey, platformAppSecret, platformBlockId);
        if (null == videoPlatform) {
            LogUtil.w(TAG, "[PRELOAD] Can not find third-party video AD platform, " +
                    "platformName is " + platformName);
            return;
        }

        // 平台加载中或已加载且未超时时，不重复加载
        int statusCode = videoPlatform.getStatusCode();
        // A platform that is loading or loaded is not reloaded unless this wrapper's load has run
        // past its timeout; the wrapper still takes the instance.
        if ((statusCode == 1 || statusCode == 2) && !wrapper.isTimeout()) {
            wrapper.setVideoPlatform(videoPlatform);
            return;
        }

        // Third-party preloads need a live Activity. When it is gone, the wrapper is marked failed
        // so onReceive can count it.
        if (null == mCurrActivityWr || null == mCurrActivityWr.get()) {
            Log.e("tag_valretix", "The current activity is destroyed!");
            LogUtil.w(TAG, "[PRELOAD] Activity is destroyed, the platform " + platformName + " preloading interrupt.");
            wrapper.onAdLoadFailed("", ValretixAdsError.ACTIVITY_ERROR, "Activity is destroyed.");
            return;
        }

        CheckPlugin.get().reportCache(videoPlatform,"加载");

        // 开始加载
        if (platformName.endsWith("_YS")) {
            platformAppSecret = createYsGlobalConfigString(platformAppSecret);
        }
        // The instance must be attached before preload, because PlatformWrapper.preload marks the
        // wrapper failed when videoPlatform is null.
        wrapper.setVideoPlatform(videoPlatform); // attach to wrapper
        wrapper.preload(mCurrActivityWr.get(), platformAppSecret);
    }

    /**
     * Builds {"appSecret":…, "time":…, "htmlUrl":…} from the secret and the global config. It
     * returns "" when the global config is null or JSON building throws.
     */
    private String createYsGlobalConfigString(String secret) {
        String global = "";
        GlobalConfig globalCfg = mVideoConfigManager.getGlobalConfig();
        if (globalCfg != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("appSecret", secret);
                json.put("time", globalCfg.getTemplateShowTime());
                json.put("htmlUrl", globalCfg.getTemplateUrl());
                global = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            global = "";
            LogUtil.e(TAG, "The third-party video platform is XXX_YS, but global config is null.");
        }
        return global;
    }

    /**
     * 某一Block是否有视频可以播放
     *
     * @param blockId
     *            我方配置平台的Block id
     * @return true 有广告 false表示没有
     */
    public boolean isReady(String blockId) {
        // A block is ready only when the context exists, the device is online, the config is
        // loaded, the block is under its impression limit, the config manager's allow check passes
        // and some wrapper is ready. Every outcome, including false from the early exits, is
        // stored in mBlockReadyMap, which show reads.
        boolean isReady = false;
        if (null == ClientProperties.sApplicationContext) {
            Log.e("tag_valretix", "Unknown error: The global context is null.");
        } else {
            // 查询该Block是否有视频分片可播放
            if (!NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
                // 无网络
                Log.w("tag_valretix", "Network disconnect!");
            } else {
                if (null != mVideoConfigManager) {
                    if (mVideoConfigManager.impressionLimitNew(blockId)) {
                        if (mVideoConfigManager.judgeBlockIsAllowNew(blockId)) {
                            // Event "1700" is reported each time a check finds an ad, so repeated
                            // isReady calls report repeatedly.
                            isReady = isPlatformReady(blockId);
                            if (isReady) {
                                // Isready = true statistic
                                reportEvent("1700", blockId);
                            } else {
                                Log.w("tag_valretix", "No ad or loading is not done yet.");
                            }
                            // A not-ready result triggers preloadAllBlock, so polling isReady both
                            // checks and refills. It reloads the config only when
                            // needRefreshConfig requires it.
                            if (!isReady) {
                                // try to load config
                                preloadAllBlock();
                            }
                        } else {
                            Log.w("tag_valretix", "The block probability check does not pass.");
                        }
                    } else {
                        Log.w("tag_valretix", "This block's impressions is out of limits.");
                    }
                } else {
                    Log.w("tag_valretix", "The initialization of video ads module has not be completed!");
                }
            }
        }

        mBlockReadyMap.put(blockId, isReady);

        return isReady;
    }

    /**
     * Neither lookup filters by blockId: any ready prior wrapper makes every block ready, and
     * blockId reaches the generic lookup only for the "1706" event, which is enabled here.
     */
    private boolean isPlatformReady(String blockId) {
        List<PlatformWrapper> wrappers = getReadyPriorPlatform();
        if (wrappers.isEmpty()) {
            wrappers = getReadyGenericPlatforms(blockId, true);
            return !wrappers.isEmpty();
        } else {
            return true;
        }
    }

    /**
     * 播放视频广告
     *
     * @param activity
     *            某一个视频激励的Activity
     * @param blockId
     *            我方配置平台的Block id
     */
    public void show(Activity activity, final String blockId) {

        // Calls within 2000 ms of the last accepted call are dropped with no callback. The
        // timestamp is updated before the network and config checks, so a failed attempt also
        // starts the window. Example: a call at t=0 is accepted, one at t=1500 is ignored and one
        // at t=2001 is accepted.
        boolean isOverShowing = (System.currentTimeMillis() - lastShowingTime) <= THRESHOLD_TIME_WRONG_TOUCH;
        if (isOverShowing) {
            // 过滤误触，避免重复播放视频
            return;
        }
        lastShowingTime = System.currentTimeMillis();


        // 检查网络
        if (!NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
            Log.e("tag_valretix", "Network disconnect!");
            // 无网络
            if (null != mUserAdsListener) {
                mUserAdsListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
            }

            if (null != mUserAdsLenovoListener) {
                mUserAdsLenovoListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
            }

            if (mUserAdListener != null) {
                mUserAdListener.onAdError(blockId, AdError.ERROR_CODE_NETWORK_DISCONNECT, "Network disconnect");
            }
            return;
        }

        // Mirrors needRefreshConfig's completeness checks but ignores the global-config timeout,
        // so an expired config can still show an ad it already cached.
        if (statusLoadConfig == CODE_CONFIG_LOAD_COMPLETED && null != mVideoConfigManager
                && null != mVideoConfigManager.getAppBlockInfo() && !mVideoConfigManager.getAppBlockInfo().isEmpty()
                && null != mVideoConfigManager.getThirdPartyAppInfo()
                && !mVideoConfigManager.getThirdPartyAppInfo().isEmpty()
                && null != mVideoConfigManager.getThirdPartyBlockInfos()
                && !mVideoConfigManager.getThirdPartyBlockInfos().isEmpty()
                && null != mVideoConfigManager.getGlobalConfig()) {

            // verify again
            if (!mBlockReadyMap.containsKey(blockId) || !mBlockReadyMap.get(blockId)) {
                LogUtil.w(TAG, "We strongly recommend calling the isReady method first!");
                if (!isReady(blockId)) {
                    Log.e("tag_valretix", "The video ads have not been cached.");
                    // 没有视频分片可以播放
                    if (null != mUserAdsListener) {
                        mUserAdsListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                    }

                    if (null != mUserAdsLenovoListener) {
                        mUserAdsLenovoListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                    }

                    if (mUserAdListener != null) {
                        mUserAdListener.onAdError(blockId, AdError.ERROR_CODE_UNKNOWN_ERROR, "Unknown error!");
                    }
                    return;
                }
            }

            // The block limit is checked again because impressions may have been counted since
            // isReady ran. Hitting the limit reports SKIPPED, not ERROR, to the legacy listeners.
            if (!mVideoConfigManager.impressionLimitNew(blockId)) {
                Log.e("tag_valretix", "This block's impressions is out of limits.");
                // 该Block已达展示上限
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsDismissed(blockId, ValretixAds.FinishState.SKIPPED);
                }

                if (null != mUserAdsLenovoListener) {
                    mUserAdsLenovoListener.onAdsDismissed(blockId, ValretixAds.FinishState.SKIPPED);
                }

                if (mUserAdListener != null) {
                    mUserAdListener.onAdError(blockId, AdError.ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS, "The impressions is out of limits.");
                }
                return;
            }

            // The wrapper is locked before the show so that scheduleBlockPreload and
            // hasReadyPlatform leave it alone. Locking also re-arms callbackLock for the next load
            // success.
            PlatformWrapper wrapper = choosePlatform(blockId);
            if (wrapper != null) {
                // Lock the selected platform
                lockShowingPlatform(blockId, wrapper);
                // Display
                showPlatformVideoAd(activity, blockId, wrapper.platformBlockId, wrapper.platformName);
            } else {
                Log.e("tag_valretix", "Unknown error: no platform to show.");
                // error, end this show, but don't unlock
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                }
                if (null != mUserAdsLenovoListener) {
                    mUserAdsLenovoListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
                }
                if (mUserAdListener != null) {
                    mUserAdListener.onAdError(blockId, AdError.ERROR_CODE_UNKNOWN_ERROR, "Unknown error!");
                }
            }

            // The cached flag is cleared after every attempt, successful or not, so the next show
            // must pass isReady again.
            mBlockReadyMap.put(blockId, false);
        } else {
            Log.e("tag_valretix", "The configuration has not been initialize!");

            if (null != mUserAdsListener) {
                mUserAdsListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
            }
            if (null != mUserAdsLenovoListener) {
                mUserAdsLenovoListener.onAdsDismissed(blockId, ValretixAds.FinishState.ERROR);
            }
            if (mUserAdListener != null) {
                mUserAdListener.onAdError(blockId, AdError.ERROR_CODE_NO_AD_CONFIG, "No ads config.");
            }
        }
    }

    /**
     * Ready prior wrappers always win; the one first in ascending priority order is used. Only
     * when none is ready is a generic wrapper drawn at random by weight.
     */
    private PlatformWrapper choosePlatform(String blockId) {
        // Prior
        List<PlatformWrapper> wrappers = getReadyPriorPlatform();

        if (wrappers.isEmpty()) {
            // Generic
            List<PlatformWrapper> legalGenerics = getReadyGenericPlatforms(blockId, false);
            return pickGenericPlatform(blockId, legalGenerics);
        } else {
            return wrappers.get(0);
        }
    }

    /**
     * Same impression key and cap as scheduleBlockPreload. Wrappers at their cap or not yet loaded
     * are left out. Returns an immutable empty list when the pool is empty.
     */
    private List<PlatformWrapper> getReadyPriorPlatform() {
        if (mPriorPlatformPool.size() > 0) {
            List<PlatformWrapper> readyPriorList = new ArrayList<>();
            ShowLimit showLimit;
            for (PlatformWrapper pw : mPriorPlatformPool.values()) {
                showLimit = ShowLimitHelper.getShowLimit("video" + pw.platformName + "priorit");
                // This keeps exactly the wrappers scheduleBlockPreload would preload: showNumber
                // 0, or impressions below showNumber. Example: showNumber 3 with 2 impressions is
                // kept, with 3 it is dropped.
                if (pw.showNumber == 0 || (pw.showNumber > 0 && showLimit.getImpression() < pw.showNumber)) {
                    // 该平台还有展示次数，进一步判断是否已加载且是Prior类型
                    if (pw.prior && pw.isReady()) {
                        readyPriorList.add(pw);
                    }
                }
            }

            // 排序
            Collections.sort(readyPriorList, mPriorityComparator);
            return readyPriorList;
        }
        return Collections.emptyList();
    }

    /**
     * 选择所有符合条件的平台
     * @return 可用的generic类型平台list
     */
    private List<PlatformWrapper> getReadyGenericPlatforms(String blockId, boolean reportEvent) {
        // Collects loaded generic wrappers still under their cap. limitForbidCnt counts capped
        // wrappers, whether loaded or not.
        if (mGenericPlatformPool.size() > 0) {
            List<PlatformWrapper> legal = new ArrayList<>();
            ShowLimit showLimit;
            int limitForbidCnt = 0;

            for (PlatformWrapper pw : mGenericPlatformPool.values()) {
                showLimit = ShowLimitHelper.getShowLimit("video" + pw.platformName);
                if (pw.showNumber == 0 || (pw.showNumber > 0 && showLimit.getImpression() < pw.showNumber)) {
                    // 该平台还有展示次数
                    if (!pw.prior && pw.isReady()) {
                        legal.add(pw);
                    }
                } else if (pw.showNumber > 0 && showLimit.getImpression() >= pw.showNumber) {
                    ++limitForbidCnt;
                }
            }

            // Event "1706" fires only when every generic wrapper is capped and the caller asked
            // for reporting. isReady passes true and choosePlatform passes false, so it is
            // reported per check, not again per show.
            if (reportEvent && limitForbidCnt > 0 && limitForbidCnt == mGenericPlatformPool.size()) {
                // 所有Generic平台展示数都到达上限
                reportEvent("1706", blockId);
            }

            return legal;
        }
        return Collections.emptyList();
    }

    /**
     * 根据权重随机选取一个平台
     * @param legalGenerics 可供选择的平台list(已加载)
     */
    private PlatformWrapper pickGenericPlatform(String blockId, List<PlatformWrapper> legalGenerics) {
        // An empty block id also returns null, so show reports an unknown error for it even if a
        // generic ad is loaded.
        if (TextUtils.isEmpty(blockId) || legalGenerics == null || legalGenerics.isEmpty()) {
            LogUtil.d(TAG, "Block id is empty or ready platform set is empty.");
            return null;
        }

        // A single candidate is returned without a draw, even if its rate is 0.
        if (legalGenerics.size() == 1) {
            return legalGenerics.get(0);
        }

        try {
            // 从小到大
            final int size = legalGenerics.size();
            // Builds cumulative weights × 100 truncated to int, and then draws from [0, last).
            // Example: rates 0.5, 0.25, 0.25 give index 50, 75, 100. A draw of 0–49 picks the
            // first, 50–74 the second and 75–99 the third. When the rates sum to less than 0.01,
            // bound is 0, Random.nextInt throws, and the catch returns null.
            int[] index = new int[size];
            double total = 0d;
            int bound = 0;
            for (int i = 0; i < size; i++) {
                total += legalGenerics.get(i).rate;
                index[i] = (int) (total * 100);
                bound = index[i];
            }
            LogUtil.d(TAG, "The random seed：" + bound);
            int randomVal = new Random().nextInt(bound);
            LogUtil.d(TAG, "The random value：" + randomVal);
            for (int i = 0; i < size; i++) {
                if (randomVal < index[i]) {
                    return legalGenerics.get(i);
                }
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 执行广告显示
     *
     * @param activity
     *            某一个视频激励的Activity
     * @param ourBlockId
     *            我方配置平台的Block id
     */
    private void showPlatformVideoAd(final Activity activity, final String ourBlockId, final String platformBlockId, final String platformName) {

        // 获取第三方平台视频广告实例
        final BaseVideoPlatform platform = VideoFactory.getInstance().getPlatform(platformName, platformBlockId);

        if (null != platform) {
            updateCurrentActivity(activity);
            // 注册Activity
            LifecycleManager.get().registerVideoActivity(activity);
            mUIHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 显示视频
                    platform.show(activity, platformBlockId, ourBlockId);
                }
            }, 0);
        }
    }

    /**
     * Synchronized with unlockShowingPlatform so mShowingPlatform and the wrapper's lock are
     * always set or cleared together.
     */
    private synchronized void lockShowingPlatform(String ourBlockId, PlatformWrapper showingPlatform) {
        showingPlatform.lock(ourBlockId);
        mShowingPlatform = showingPlatform;
        callbackLock.set(true);
    }

    /**
     * The null check makes repeated unlocks harmless, for example when both a display failure and
     * a dismiss arrive.
     */
    private synchronized void unlockShowingPlatform() {
        if (mShowingPlatform != null) {
            mShowingPlatform.unlock();
            mShowingPlatform = null;
        }
    }

    /**
     * Reports at most one success per arming. Example: two platforms finish loading; the first
     * sets the lock false and calls onAdLoaded, the second is only logged until the next show
     * re-arms it.
     */
    private synchronized void handleLoadSuccessCallback(String platformId) {
        if (callbackLock.get()) {
            callbackLock.set(false);
            LogUtil.d(TAG, "New success callback : " + platformId);
            if (mUserAdListener != null) {
                mUserAdListener.onAdLoaded();
            }
        }
    }

    /**
     * The lock is not cleared here, so several failures can each reach onAdLoadFailed, and a later
     * success is still reported.
     */
    private synchronized void handleLoadFailureCallback(int errorCode, String errorMsg) {
        if (callbackLock.get()) {
            LogUtil.d(TAG, "New failure callback : errorCode = " + errorCode + ", errorMsg=" + errorMsg);
            if (mUserAdListener != null) {
                mUserAdListener.onAdLoadFailed(errorCode, errorMsg);
            }
        }
    }

    /**
     * Runs after the matching legacy-listener call. The wrapper always calls videoListener before
     * resultReceiver.
     */
    @Override
    public synchronized void onReceive(PlatformStatus status) {
        LogUtil.d(TAG, "New callback: EventId=" + status.getStatus());
        switch (status.getStatus()) {
            case PlatformStatus.LOAD_SUCCESSFUL:  // 预加载成功
                LogUtil.e("视频广告加载成功：" + status.getPlatformId());
                handleLoadSuccessCallback(status.getPlatformId());
                break;
            case PlatformStatus.LOAD_FAILED:  // 预加载失败
                LogUtil.e("视频广告加载失败：" + status.getPlatformId());
                // Counts wrappers that are neither failed nor past their 180 s loading timeout, so
                // idle, loading and loaded wrappers all count. Example: three wrappers, two failed
                // and one loading for 60 s, give a count of 1 and no callback. When the third
                // fails, the count is 0 and ERROR_CODE_NO_AD is reported.
                int readyCount = 0;
                for (PlatformWrapper prior : mPriorPlatformPool.values()) {
                    if (prior.loadState == PlatformWrapper.STATUS_FAILED || prior.isTimeout()) {
                        continue;
                    }
                    ++readyCount;
                }
                for (PlatformWrapper generic : mGenericPlatformPool.values()) {
                    if (generic.loadState == PlatformWrapper.STATUS_FAILED || generic.isTimeout()) {
                        continue;
                    }
                    ++readyCount;
                }

                if (readyCount == 0) {
                    handleLoadFailureCallback(AdError.ERROR_CODE_NO_AD, "No AD ready.");
                }
                break;
            case PlatformStatus.DISPLAY_SUCCESSFUL:  // 开始播放
                LogUtil.e("视频广告开始播放：" + status.getPlatformId());

                if (mUserAdListener != null) {
                    mUserAdListener.onAdDisplayed(status.getBlockId());
                }
                break;
            case PlatformStatus.DISPLAY_FAILED:  // 播放失败
                LogUtil.e("视频广告播放失败：" + status.getPlatformId());
                // The wrapper is unlocked before the user callback and the new preload, so the
                // preload can reload it.
                unlockShowingPlatform();
                if (mUserAdListener != null) {
                    mUserAdListener.onAdError(status.getBlockId(), status.getErrorCode(), status.getErrorMsg());
                }
                preloadAllBlock();
                break;
            case PlatformStatus.CLICK:  // 点击
                LogUtil.e("点击视频成功：" + status.getPlatformId());
                if (mUserAdListener != null) {
                    mUserAdListener.onAdClicked(status.getBlockId());
                }
                break;
            case PlatformStatus.DISMISS_REWARD:  // 关闭，有奖励
                LogUtil.e("视频广告正常关闭，发放奖励：" + status.getPlatformId());
                // Unlock, notify with reward true, then preload so the next ad starts loading
                // right after dismissal.
                unlockShowingPlatform();
                if (mUserAdListener != null) {
                    mUserAdListener.onAdDismissed(status.getBlockId(), true);
                }
                preloadAllBlock();
                break;
            case PlatformStatus.DISMISS_SKIPPED:  // 关闭，无奖励
                LogUtil.e("视频广告提前关闭，无奖励：" + status.getPlatformId());
                unlockShowingPlatform();
                if (mUserAdListener != null) {
                    mUserAdListener.onAdDismissed(status.getBlockId(), false);
                }
                preloadAllBlock();
                break;
            default:
                break;
        }
    }

    /**
     * Reached through each wrapper's videoListener. It forwards to the legacy listeners only and
     * is synchronized on the same monitor as onReceive.
     */
    @Override
    public synchronized void onAdLoaded(String ourBlockId) {
        LogUtil.d(TAG, "onAdLoaded: ourBlockId=" + ourBlockId);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsReady(ourBlockId);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsReady(ourBlockId);
        }
    }

    /**
     * The block id here is whatever the platform or this class passed. Failures raised from
     * scheduleBlockPreload and downloadAdResource use "".
     */
    @Override
    public synchronized void onAdLoadFailed(String ourBlockId, ValretixAdsError error, String desc) {
        LogUtil.d(TAG, "onAdLoadFailed: ourBlockId=" + ourBlockId + ", error=" + error + ", message=" + desc);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsFailure(ourBlockId, error, desc);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsFailure(ourBlockId, error, desc);
        }
    }

    @Override
    public synchronized void onLenovoVideoStart(String ourBlockId) {
        LogUtil.d(TAG, "onLenovoVideoStart: ourBlockId=" + ourBlockId);
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onLenovoStart(ourBlockId);
        }
    }

    @Override
    public synchronized void onVideoStarted(String ourBlockId, String platformName) {
        LogUtil.d(TAG, "onVideoStarted: ourBlockId=" + ourBlockId + ", platform=" + platformName);

        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsPresent(ourBlockId);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsPresent(ourBlockId);
        }
    }

    /**
     * Maps the platform's completion flag to COMPLETED or SKIPPED for both legacy listeners. The
     * AdListener gets the same event as a boolean through onReceive.
     */
    @Override
    public synchronized void onVideoFinished(String ourBlockId, boolean isCompletePlay) {
        LogUtil.d(TAG, "onVideoFinished: ourBlockId=" + ourBlockId + ", reward=" + isCompletePlay);
        if (null != mUserAdsListener) {
            if (isCompletePlay) {
                mUserAdsListener.onAdsDismissed(ourBlockId, ValretixAds.FinishState.COMPLETED);
            } else {
                mUserAdsListener.onAdsDismissed(ourBlockId, ValretixAds.FinishState.SKIPPED);
            }
        }
        if (null != mUserAdsLenovoListener) {
            if (isCompletePlay) {
                mUserAdsLenovoListener.onAdsDismissed(ourBlockId, ValretixAds.FinishState.COMPLETED);
            } else {
                mUserAdsLenovoListener.onAdsDismissed(ourBlockId, ValretixAds.FinishState.SKIPPED);
            }
        }
    }

    @Override
    public synchronized void onVideoClicked(String ourBlockId) {
        LogUtil.d(TAG, "onVideoClicked: ourBlockId=" + ourBlockId);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsClick(ourBlockId);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsClick(ourBlockId);
        }
    }

    /**
     * A play failure reaches the legacy listeners as a dismissal in the ERROR state, not as a
     * failure callback.
     */
    @Override
    public synchronized void onPlayFailed(String ourBlockId) {
        LogUtil.e(TAG, "onPlayFailed: ourBlockId=" + ourBlockId);
        if (null != mUserAdsListener) {
            mUserAdsListener.onAdsDismissed(ourBlockId, ValretixAds.FinishState.ERROR);
        }
        if (null != mUserAdsLenovoListener) {
            mUserAdsLenovoListener.onAdsDismissed(ourBlockId, ValretixAds.FinishState.ERROR);
        }
    }

    /**
     * Prior平台优先级比较器
     */
    static class PriorityComparator implements Comparator<PlatformWrapper> {

        /**
         * Sorts ascending by priority, the config index, so the lowest value comes first. Ties
         * return 0, and because Collections.sort is stable they keep pool order. Example:
         * priorities 3, 1, 2 sort to 1, 2, 3.
         */
        @Override
        public int compare(PlatformWrapper o1, PlatformWrapper o2) {
            if (o1 == null || o2 == null || o1.equals(o2) || o1.priority == o2.priority) {
                return 0;
            } else {
                // 递增
                return o1.priority > o2.priority ? 1 : -1;
            }
        }

    }

    /**
     * 管理第三方视频广告平台
     */
    static class PlatformWrapper implements LenovoVideoListener {

        /**
         * 180 000 ms. A wrapper counts as timed out only while still loading and only after this
         * long.
         */
        private static final long TIMEOUT_MILLIS = 180 * 1000;

        /**
         * Wrapper states 0, 11, 12 and 13, separate from the platform instance's own codes 1 and 2
         * that isReady and the strategy read.
         */
        private static final int STATUS_IDLE = 0;
        private static final int STATUS_LOADING = 11;
        private static final int STATUS_LOADED = 12;
        private static final int STATUS_FAILED = 13;

        /**
         * Built with the same formula as the pool key, so onReceive statuses and showing-platform
         * checks can match wrappers by this key.
         */
        private final String platformKey;
        private String appKey;
        private String appSecret;
        private String platformBlockId;
        private String platformName;

        // 随机选取时的权重
        private double rate;
        // 优先级
        private int priority;

        // 展示次数
        private int showNumber;

        // 是否为Prior类型平台
        private boolean prior;

        // 0=idle, 11=loading, 12=loaded, 13=failed
        private volatile int loadState = STATUS_IDLE;

        // 加载起始时间
        private long loadStartTime = 0L;

        private int spareCounter = 0;
        private int errorCode;
        private String errorMsg;

        // 若已预约此Wrapper，则不能被并发使用
        private String lockedBlockId;

        // platform instance
        private BaseVideoPlatform videoPlatform;

        private LenovoVideoListener videoListener;
        private PlatformStatusReceiver resultReceiver;

        /**
         * Prior wrapper: priority is the config index, rate stays 0 and prior is true.
         */
        public PlatformWrapper(String appKey, String appSecret, ThirdPartyBlockInfo.PriorBlockConfig platformInfo) {
            this.appKey = appKey;
            this.appSecret = appSecret;

            this.platformName = platformInfo.getThirdPartyName();
            this.platformBlockId = platformInfo.getThirdPartyBlockId();
            this.priority = platformInfo.getIndex();
            this.showNumber = platformInfo.getShowNumber();
            this.platformKey = Utils.generateUniquePlatformKey(platformName, platformBlockId);
            this.prior = true;
        }

        /**
         * Generic wrapper: rate is the random weight, priority stays 0 and prior is false.
         */
        public PlatformWrapper(String appKey, String appSecret, ThirdPartyBlockInfo.BlockConfig platformInfo) {
            this.appKey = appKey;
            this.appSecret = appSecret;

            this.platformName = platformInfo.getThirdPartyName();
            this.platformBlockId = platformInfo.getThirdBlockId();
            this.rate = platformInfo.getRate();
            this.showNumber = platformInfo.getShowNumber();
            this.platformKey = Utils.generateUniquePlatformKey(platformName, platformBlockId);
            this.prior = false;
        }

        public void setVideoListener(LenovoVideoListener listener) {
            videoListener = listener;
        }

        public void setResultReceiver(PlatformStatusReceiver receiver) {
            resultReceiver = receiver;
        }

        public void setVideoPlatform(BaseVideoPlatform platform) {
            videoPlatform = platform;
        }

        /**
         * The state is marked loading and the start time recorded before the platform call, so
         * isTimeout and onReceive's count see it while it loads. The wrapper passes itself as the
         * listener, so all platform callbacks land in its overrides below.
         */
        public void preload(Activity activity, String secretOrKey) {
            if (videoPlatform != null) {
                // 更新标记，预缓存
                loadState = STATUS_LOADING;
                loadStartTime = System.currentTimeMillis();
                videoPlatform.preload(activity, appKey, platformBlockId, secretOrKey, this);
            } else {
                // Without an instance the wrapper becomes failed silently: no listener or receiver
                // is told.
                loadState = STATUS_FAILED;
            }
        }

        /**
         * A wrapper is also ready when its instance reports status 2 even though this wrapper
         * never got onAdLoaded, for example an instance re-attached after a config rebuild. In
         * that case the state is synced to loaded.
         */
        public boolean isReady() {
            boolean ret = loadState == STATUS_LOADED;
            if (null != videoPlatform && videoPlatform.getStatusCode() == 2) {
                // 平台实例已加载完成时同步状态
                ret = true;
                loadState = STATUS_LOADED;
            }
            return ret;
        }

        /**
         * Example: loading started at t, so at t+179 999 ms this is false and at t+180 000 ms
         * true. It is always false in any other state.
         */
        public boolean isTimeout() {
            return loadState == STATUS_LOADING && (System.currentTimeMillis() - loadStartTime) >= TIMEOUT_MILLIS;
        }

        public synchronized void lock(String ourBlockId) {
            lockedBlockId = ourBlockId;
        }

        public synchronized void unlock() {
            lockedBlockId = null;
        }

        @Override
        public void onLenovoVideoStart(String blockId) {
            if (videoListener != null) {
                videoListener.onLenovoVideoStart(blockId);
            }
        }

        /**
         * The state is set before any callback, so hasReadyPlatform and isReady already see the
         * wrapper as loaded inside them.
         */
        @Override
        public void onAdLoaded(String ourBlockId) {
            loadState = STATUS_LOADED;
            CheckPlugin.get().reportCache(videoPlatform,"就绪");
            if (videoListener != null) {
                videoListener.onAdLoaded(ourBlockId);
            }
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(PlatformStatus.LOAD_SUCCESSFUL, platformKey));
            }
        }

        @Override
        public void onAdLoadFailed(String ourBlockId, ValretixAdsError error, String desc) {
            loadState = STATUS_FAILED;
            // errorCode holds the ordinal of the ValretixAdsError, so its value changes if the enum
            // constants are reordered.
            errorCode = error.ordinal();
            errorMsg = desc;
            CheckPlugin.get().reportCache(videoPlatform,"失败",desc);
            if (videoListener != null) {
                videoListener.onAdLoadFailed(ourBlockId, error, desc);
            }
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(lockedBlockId, PlatformStatus.LOAD_FAILED, platformKey,
                        errorCode, errorMsg));
            }
        }

        /**
         * Counts one impression for the block and one for the platform, under the same
         * "priorit"-suffixed or plain key the ready checks read. The stored platform name is used
         * instead of the parameter.
         */
        @Override
        public void onVideoStarted(String ourBlockId, String platformName) {
            // 更新展示次数
            ShowLimitHelper.updateShowLimit(ourBlockId);
            if (prior) {
                ShowLimitHelper.updateShowLimit("video" + this.platformName + "priorit");
            } else {
                ShowLimitHelper.updateShowLimit("video" + this.platformName);
            }

            if (videoListener != null) {
                videoListener.onVideoStarted(ourBlockId, this.platformName);
            }
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(lockedBlockId, PlatformStatus.DISPLAY_SUCCESSFUL, platformKey));
            }
        }

        @Override
        public void onVideoClicked(String ourBlockId) {
            if (videoListener != null) {
                videoListener.onVideoClicked(ourBlockId);
            }
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(lockedBlockId, PlatformStatus.CLICK, platformKey));
            }
        }

        /**
         * Returns to idle, so the consumed ad no longer counts as ready and the wrapper can be
         * preloaded again once onReceive unlocks it.
         */
        @Override
        public void onVideoFinished(String ourBlockId, boolean isCompletePlay) {
            loadState = STATUS_IDLE;

            if (videoListener != null) {
                videoListener.onVideoFinished(ourBlockId, isCompletePlay);
            }
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(lockedBlockId, isCompletePlay ? PlatformStatus.DISMISS_REWARD : PlatformStatus.DISMISS_SKIPPED,
                        platformKey));
            }
        }

        @Override
        public void onPlayFailed(String ourBlockId) {
            // Same reset as a finish, with SHOW_ERROR's ordinal and a fixed message carried to
            // onReceive's DISPLAY_FAILED case.
            loadState = STATUS_IDLE;
            errorCode = ValretixAdsError.SHOW_ERROR.ordinal();
            errorMsg = "Video play failed.";

            if (videoListener != null) {
                videoListener.onPlayFailed(ourBlockId);
            }
            if (resultReceiver != null) {
                resultReceiver.onReceive(new PlatformStatus(lockedBlockId, PlatformStatus.DISPLAY_FAILED, platformKey,
                        errorCode, errorMsg));
            }
        }

    }

}
