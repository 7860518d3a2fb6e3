/*
 * Picks one third-party splash ad platform for a block and drives its preload, show and callbacks.
 * showSplash runs its checks in order (block ID, network, show limit, third-party app info), each
 * failure reporting to the listener once. dispatch then looks up the block's third-party config
 * and tries the priority list; it falls back to weighted random choice over the general list only
 * when no priority list exists. loadPlatform builds the platform, starts a 3-second timeout and
 * preloads. The resultReported flag, guarded by synchronizing on the dispatcher, lets the ready,
 * failure and timeout paths settle the first result between them.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.bean.AggregationConfigBean;
import com.valretix.core.cache.CacheManager;
import com.valretix.core.helper.TimeoutCountDownTimer;
import com.valretix.factory.SplashFactory;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.splash.BaseSplashPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The Splash Ad Dispatcher
 */
class SplashAdDispatcher {

    private static final String TAG = "ValretixAds_SplashAdDispatcher";
    private static final String PRIOR_AD_KEY_PREFIX = "__sp_prior_ad_";
    /**
     * Length of the preload window in milliseconds, given to TimeoutCountDownTimer by
     * startPreloadCountdown.
     */
    private static final long TIMEOUT_MS = 3000;

    /**
     * Held weakly, so get() returns null once the activity or container has been collected;
     * loadPlatform and the ready callback read them at use time.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<ViewGroup> containerRef;
    /**
     * Server-side aggregation config; every check and selection step reads its lists, and it is
     * fixed for the dispatcher's lifetime.
     */
    private AggregationConfigBean.RealConfig config;
    private SplashAdListener listener;
    private String blockId;

    /**
     * Set by whichever of ready, platform failure or timeout settles the result first; later ready
     * or timeout events are then ignored. showSplash clears it for each new request.
     */
    private AtomicBoolean resultReported = new AtomicBoolean();
    /**
     * Replaced on each preload and nulled by cancelCountdown; it is written on the main thread and
     * cleared from platform callbacks.
     */
    private TimeoutCountDownTimer countDownTimer;
    /**
     * Posts timer creation to the main looper whatever thread showSplash is called from.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both fields are reset at the start of each showSplash and set only after SplashFactory
     * returns a platform, so they stay null and empty when selection fails.
     */
    private String platformName;
    private BaseSplashPlatform platform;

    SplashAdDispatcher(AggregationConfigBean.RealConfig config) {
        this.config = config;
    }

    public BaseSplashPlatform getPlatform() {
        return platform;
    }

    public String getPlatformName() {
        return platformName;
    }

    /**
     * Entry point for a request. It stores the references and listener, resets per-request state,
     * then runs the checks. Each check calls the listener itself on failure, so this method
     * returns quietly. dispatch runs only when every check passes.
     */
    public void showSplash(Activity activity, ViewGroup container,
            String blockId, SplashAdListener listener) {
        LogUtil.d(TAG, "Choose AD platform and show.");
        activityRef = new WeakReference<>(activity);
        containerRef = new WeakReference<>(container);
        this.blockId = blockId;
        this.listener = listener;

        // Clearing these first keeps getPlatform and getPlatformName from returning the previous
        // request's platform.
        platform = null;
        platformName = "";
        resultReported.set(false);

        // This must come first. TextUtils.isEmpty also rejects null, and checkBlockShowLimit later
        // calls blockId.equals, which needs a non-null ID.
        if (TextUtils.isEmpty(blockId)) {
            LogUtil.e(TAG, "The blockId is empty.");
            if (this.listener != null) {
                this.listener.onAdsFailure("", ValretixAdsError.INVALID_ARGUMENT, "The blockId is empty.");
            }
            return;
        }
        if (!checkNetwork()) {
            Log.e("tag_valretix","Network error.");
            return;
        }
        if (!checkBlockShowLimit()) {
            return;
        }
        if (!checkThirdPartyAppInfo()) {
            return;
        }
        dispatch();
    }

    /**
     * loadPlatform loops over thirdPartyAppInfo with no null check. This gate makes sure the list
     * exists and is non-empty before any selection happens.
     */
    private boolean checkThirdPartyAppInfo() {
        List<AggregationConfigBean.ThirdPartyAppInfo> appInfoList = config.thirdPartyAppInfo;
        if (appInfoList == null || appInfoList.isEmpty()) {
            LogUtil.w(TAG, "The third-party AD's app info is empty.");
            if (null != listener) {
                listener.onAdsFailure(blockId, ValretixAdsError.CONFIG_ERROR,
                        "The third-party AD's app info is empty.");
            }
            return false;
        }
        return true;
    }

    /**
     * Fails with NETWORK_ERROR when there is no connection. It fails with NETWORK_TYPE_NO_MATCH
     * when the config allows only Wi-Fi and the device is on another type. Any exception,
     * including one from a null globalConfig, is reported as NETWORK_ERROR with the text "Internal
     * error".
     */
    private boolean checkNetwork() {
        try {
            final AggregationConfigBean.GlobalConfig globalConfig = config.globalConfig;
            boolean connected = NetworkUtil.isConnected(ClientProperties.sApplicationContext);
            if (!connected) {
                LogUtil.w(TAG, "Network disconnect!");
                if (null != listener) {
                    listener.onAdsFailure(blockId, ValretixAdsError.NETWORK_ERROR,
                            "Network disconnect!");
                }
                return false;
            }

            // Any other supportNetworkType value skips the type check, so any connected network is
            // accepted.
            if (globalConfig.supportNetworkType == 0) {      // Only supporting WIFI
                NetworkUtil.NetworkType netWorkType
                        = NetworkUtil.getNetworkType(ClientProperties.sApplicationContext);
                if (netWorkType != NetworkUtil.NetworkType.NETWORK_WIFI) {
                    LogUtil.w(TAG, "Network type mismatch.");
                    if (null != listener) {
                        listener.onAdsFailure(blockId, ValretixAdsError.NETWORK_TYPE_NO_MATCH,
                                "Network type mismatch.");
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "Failed to check network type, error message is " + e);
            if (null != listener) {
                listener.onAdsFailure(blockId, ValretixAdsError.NETWORK_ERROR, "Internal error");
            }
            return false;
        }
        return true;
    }

    /**
     * Finds the AppBlockInfo whose ourBlockId equals the requested block; the first match in list
     * order wins. It then compares the stored show count against the parsed showLimit. An empty
     * config list and a missing match both fail before any limit is read.
     */
    private boolean checkBlockShowLimit() {
        List<AggregationConfigBean.AppBlockInfo> appBlockIdList = config.appBlockIdList;
        if (appBlockIdList == null || appBlockIdList.isEmpty()) {
            LogUtil.w(TAG, "The aggregation block config is empty.");
            if (listener != null) {
                listener.onAdsFailure(blockId, ValretixAdsError.CONFIG_ERROR,
                        "The aggregation block config is empty.");
            }
            return false;
        } else {
            AggregationConfigBean.AppBlockInfo appBlockInfo = null;
            for (AggregationConfigBean.AppBlockInfo _appBlockInfo : appBlockIdList) {
                if (blockId.equals(_appBlockInfo.ourBlockId)) {
                    appBlockInfo = _appBlockInfo;
                    break;
                }
            }

            if (appBlockInfo == null) {
                LogUtil.w(TAG, "The aggregation blockId does not match.");
                if (null != listener) {
                    listener.onAdsFailure(blockId, ValretixAdsError.INVALID_ARGUMENT,
                            "The aggregation blockId does not match.");
                }
                return false;
            } else {
                // -1 stands for no limit. An empty, non-numeric or non-positive showLimit leaves
                // the block unlimited, because the comparison below needs a value above zero.
                int blockShowLimit = -1;
                try {
                    if (!TextUtils.isEmpty(appBlockInfo.showLimit)) {
                        blockShowLimit = Integer.valueOf(appBlockInfo.showLimit);
                    }
                } catch (Exception e) {
                    LogUtil.w(TAG, "The block show limit parse error, error message is " + e);
                }
                // Example: showLimit "3" with getBlockShowNum returning 3 gives 3 >= 3, so the
                // request fails. A count of 2 passes. The count is raised in onAdsPresent.
                if (blockShowLimit > 0 && CacheManager.get().getBlockShowNum(blockId) >= blockShowLimit) {
                    LogUtil.w(TAG, "Display times reached the display limit.");
                    // Sends event type "1704" through ReportHelper before the listener hears
                    // SHOW_ERROR.
                    final ReportHelper.Builder reportBuider = new ReportHelper.Builder()
                            .setBlockId(blockId)
                            .setEventType("1704");
                    ReportHelper.getInstance().reportSplash(reportBuider);
                    Log.e("tag_valretix","The impressions is out of limits.");
                    if (listener != null) {
                        listener.onAdsFailure(blockId, ValretixAdsError.SHOW_ERROR,
                                "The impressions is out of limits.");
                    }
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns the third-party block config whose blockId equals the request's, or null after
     * notifying the listener. Null entries and null IDs are skipped. An empty list reports
     * INTERNAL_ERROR, while no match reports INVALID_ARGUMENT.
     */
    private AggregationConfigBean.AppBlockConfig findThirdBlockConfig() {
        List<AggregationConfigBean.AppBlockConfig> thirdBlockList = config.thirdBlockList;
        if (thirdBlockList != null && !thirdBlockList.isEmpty()) {
            AggregationConfigBean.AppBlockConfig _appBlockConfig = null;
            // There is no break, so when several entries share the block ID the last one in the
            // list is returned.
            for (AggregationConfigBean.AppBlockConfig appBlockConfig : thirdBlockList) {
                if (appBlockConfig != null && appBlockConfig.blockId != null
                        && appBlockConfig.blockId.equals(blockId)) {
                    _appBlockConfig = appBlockConfig;
                }
            }

            if (_appBlockConfig == null) {
                LogUtil.w(TAG, "The aggregation blockId does not match.");
                if (null != listener) {
                    listener.onAdsFailure(blockId, ValretixAdsError.INVALID_ARGUMENT,
                            "The aggregation blockId does not match.");
                }
            } else {
                return _appBlockConfig;
            }

        } else {
            LogUtil.w(TAG, "The third-party block config is empty.");
            if (null != listener) {
                listener.onAdsFailure(blockId, ValretixAdsError.INTERNAL_ERROR,
                        "The the third-party block config is empty.");
            }
        }
        return null;
    }

    /**
     * Takes the chosen BlockConfig, finds the app info with the same thirdPartyName, builds the
     * platform through SplashFactory and preloads it. Its callbacks always forward the
     * dispatcher's blockId to the caller's listener, not the ID the platform passes back. A null
     * config, which is how both selectors signal no choice, ends in CONFIG_ERROR.
     */
    private void loadPlatform(final String blockId, final AggregationConfigBean.BlockConfig blockConfig,
            final SplashAdListener listener) {
        if (blockConfig == null || TextUtils.isEmpty(blockConfig.thirdPartyName)) {
            Log.e("tag_valretix","No platform to show.");
            LogUtil.e(TAG, "The selected platform of the splash AD is null.");
            if (listener != null) {
                listener.onAdsFailure(blockId, ValretixAdsError.CONFIG_ERROR,
                        "The selected platform of the splash AD is null.");
            }
            return;
        }

        LogUtil.d(TAG, "The selected platform of the splash AD is " + blockConfig.thirdPartyName);

        String thirdPartyAppSecret = "";
        AggregationConfigBean.ThirdPartyAppInfo platformAppInfo = null;
        List<AggregationConfigBean.ThirdPartyAppInfo> thirdPartyAppInfo = config.thirdPartyAppInfo;
        // There is no break, so the last app info with a matching name wins. The secret is taken
        // from that entry.
        for (AggregationConfigBean.ThirdPartyAppInfo appInfo : thirdPartyAppInfo) {
            if (blockConfig.thirdPartyName.equals(appInfo.thirdPartyName)) {
                platformAppInfo = appInfo;
                thirdPartyAppSecret = appInfo.thirdPartyAppsecret;

                // "_YS" platforms receive the secret wrapped in JSON with the template settings
                if (blockConfig.thirdPartyName.endsWith("_YS")) {
                    // If building the JSON fails, the listener gets INTERNAL_ERROR, but loading
                    // still goes ahead with the unwrapped secret.
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("appSecret", thirdPartyAppSecret);
                        obj.put("time", config.globalConfig.templateShowTime);
                        obj.put("htmlUrl", config.globalConfig.templateUrl);
                        thirdPartyAppSecret = obj.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onAdsFailure(blockId, ValretixAdsError.INTERNAL_ERROR,
                                    "JSON Parse exception.");
                        }
                    }
                }
            }
        }

        if (null != platformAppInfo) {
            // The factory receives the raw app secret, while preload below receives
            // thirdPartyAppSecret, which holds the JSON form for "_YS" names.
            final BaseSplashPlatform splashPlatform = SplashFactory.getInstance().createPlatform(
                    blockConfig.thirdPartyName,
                    platformAppInfo.thirdPartyAppkey,
                    platformAppInfo.thirdPartyAppsecret,
                    blockConfig.thirdPartyBlockId);

            if (splashPlatform != null) {
                platform = splashPlatform;
                platformName = blockConfig.thirdPartyName;
                LogUtil.i(TAG, "Splash ad choose platform " + platformName);

                // The timer starts before preload, so a platform that never calls back is failed
                // after TIMEOUT_MS.
                startPreloadCountdown(blockId, blockConfig, listener);

                CheckPlugin.get().reportCache(splashPlatform, "加载");
                splashPlatform.preload(activityRef.get(), platformAppInfo.thirdPartyAppkey,
                        thirdPartyAppSecret, blockConfig.thirdPartyBlockId,
                        blockId, new SplashAdListener() {
                            // On a ready event the countdown is stopped and, if nothing was
                            // reported yet, the listener gets onAdsReady. The ad is shown in the
                            // container only when getStatusCode returns 2 for the block. Any other
                            // code is followed at once by an INTERNAL_ERROR "not ready" failure.
                            @Override
                            public void onAdsReady(String adBlockId) {
                                CheckPlugin.get().reportCache(splashPlatform, "就绪");
                                LogUtil.d(TAG, "The third-party platform preload successfully."+resultReported);
                                // The countdown is cancelled outside the lock. If the posted timer
                                // runnable has not run yet, the timer still starts later, and the
                                // resultReported check in its timeout keeps it from reporting.
                                cancelCountdown();
                                synchronized (SplashAdDispatcher.this) {
                                    if (!resultReported.get()) {
                                        resultReported.set(true);
                                        if (null != listener) {
                                            listener.onAdsReady(blockId);
                                        }
                                        if (platform.getStatusCode(blockId) == 2) {
                                            platform.show(containerRef.get(), blockConfig.thirdPartyBlockId, blockId);
                                        } else {
                                            if (null != listener) {
                                                listener.onAdsFailure(blockId,
                                                        ValretixAdsError.INTERNAL_ERROR, "not ready");
                                            }
                                        }
                                    }
                                }
                            }

                            // Each impression raises the stored count for the block and the count
                            // for this block and platform pair. These are the numbers read by
                            // checkBlockShowLimit and by the showNumber filters in both selectors.
                            // The lock keeps each read-then-save pair together within this
                            // dispatcher.
                            @Override
                            public void onAdsPresent(String adBlockId) {
                                synchronized (SplashAdDispatcher.this) {
                                    int showNum = CacheManager.get().getBlockShowNum(blockId);
                                    CacheManager.get().saveBlockShowNum(blockId, ++showNum);
                                    showNum = CacheManager.get().getPlatformShowNum(blockId,
                                            platformName);
                                    CacheManager.get().savePlatformShowNum(blockId,
                                            platformName, ++showNum);
                                }
                                if (null != listener) {
                                    listener.onAdsPresent(blockId);
                                }
                            }

                            // Click, dismiss and skip events are passed straight through; they do
                            // not touch resultReported or the timer.
                            @Override
                            public void onAdsClick(String adBlockId) {
                                if (null != listener) {
                                    listener.onAdsClick(blockId);
                                }
                            }

                            @Override
                            public void onAdsDismissed(String adBlockId, ValretixAds.FinishState type) {
                                if (null != listener) {
                                    listener.onAdsDismissed(blockId, type);
                                }

                            }

                            // Stops the countdown and marks the result as reported so a later
                            // timeout stays silent, then forwards the platform's error and detail
                            // message to the listener.
                            @Override
                            public void onAdsFailure(String adBlockId, ValretixAdsError error, String detailMsg) {
                                CheckPlugin.get().reportCache(splashPlatform, "失败", detailMsg);
                                cancelCountdown();
                                synchronized (SplashAdDispatcher.this) {
                                    if (!resultReported.get()) {
                                        resultReported.set(true);
                                    }
                                    if (null != listener) {
                                        listener.onAdsFailure(blockId,
                                                error, detailMsg);
                                    }
                                }
                            }

                            // Forwards the platform's skip tick value unchanged.
                            @Override
                            public void onAdSkip(long tick) {
                                if (null != listener) {
                                    listener.onAdSkip(tick);
                                }
                            }
                        });
            } else {
                LogUtil.e(TAG, "Can not find splash AD platform " + blockConfig.thirdPartyName);
                if (listener != null) {
                    listener.onAdsFailure(blockId, ValretixAdsError.CONFIG_ERROR,
                            "Can not find splash AD platform " + blockConfig.thirdPartyName);
                }
            }
        } else {
            LogUtil.e(TAG, "The third-party AD app info is null.");
            if (null != listener) {
                listener.onAdsFailure(blockId, ValretixAdsError.INTERNAL_ERROR,
                        "The third-party AD app info is null.");
            }
        }
    }

    /**
     * Cancel preload count down.
     */
    private void cancelCountdown() {
        // Nulling the field lets a second call do nothing. startPreloadCountdown relies on this
        // when it cancels before replacing the timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Start preload count down.
     */
    private void startPreloadCountdown(final String blockId, final AggregationConfigBean.BlockConfig blockConfig,
            final SplashAdListener listener) {
        // Any earlier timer is cancelled at once, but the new one is created and started inside a
        // Runnable posted to the main looper. The timeout fails the request with INTERNAL_ERROR
        // only if ready, failure or an earlier timeout has not already set resultReported.
        LogUtil.v(TAG, "Start preloading countdown ...");
        cancelCountdown();
        // Create and start the timer on the main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The start time is taken when the runnable runs, not when it is posted, so the
                // logged duration covers only the timer's own window.
                final long startTime = System.currentTimeMillis();
                countDownTimer = new TimeoutCountDownTimer(TIMEOUT_MS,
                        new TimeoutCountDownTimer.OnTimeOutListener() {
                            @Override
                            public void onTimeOut() {
                                synchronized (SplashAdDispatcher.this) {
                                    if (!resultReported.get()) {
                                        long end = System.currentTimeMillis();
                                        LogUtil.v(TAG, "Third-party ads preload duration time is " + (end - startTime));
                                        resultReported.set(true);
                                        if (null != listener) {
                                            listener.onAdsFailure(blockId, ValretixAdsError.INTERNAL_ERROR,
                                                    "The third-party AD platform preload time out.");
                                        }
                                    }
                                }
                            }
                        });
                // The timer is started from within the posted runnable, so this happens only after
                // the main looper runs it.
                countDownTimer.start();
            }
        });

    }

    /**
     * Find prior platform and load it.
     *
     * @param blockConfig the block config of the current block
     * @return true if a prior config list exists
     */
    private boolean selectPriorityPlatform(AggregationConfigBean.AppBlockConfig blockConfig) {
        // Sorts the priority list in place with NewPriorityComparator, then takes the first valid
        // entry still under its per-platform show cap. A showNumber of zero or less counts as
        // uncapped, and a negative value is also logged. Entries that are null or have no name are
        // skipped with a warning.
        LogUtil.d(TAG, "Call find prior platform method.");
        boolean hasPriorAdsConfig = false;
        List<AggregationConfigBean.BlockConfig> priorAdsConfig = blockConfig.prioritConfig;
        if (priorAdsConfig != null && !priorAdsConfig.isEmpty()) {
            hasPriorAdsConfig = true;
            // The sort changes config.prioritConfig itself, so the stored list keeps the new order
            // for later requests.
            Collections.sort(priorAdsConfig, new NewPriorityComparator());
            AggregationConfigBean.BlockConfig _config = null;
            for (AggregationConfigBean.BlockConfig config : priorAdsConfig) {
                if (config != null && !TextUtils.isEmpty(config.thirdPartyName)) {
                    // Example: showNumber 5 with a stored platform count of 5 skips the entry; a
                    // count of 4 selects it.
                    if (config.showNumber > 0) {
                        int platformShowNum = CacheManager.get().getPlatformShowNum(blockConfig.blockId,
                                config.thirdPartyName);
                        if (platformShowNum < config.showNumber) {
                            _config = config;
                            break;
                        }
                    } else {
                        if (config.showNumber < 0) {
                            LogUtil.w(TAG, "Config error, the platform show number limit is null.");
                        }
                        _config = config;
                        break;
                    }
                } else {
                    LogUtil.w(TAG, "There is a prior config error occurred, our block ID is "
                            + blockConfig.blockId + ".");
                }
            }
            // This runs even when no entry qualified. loadPlatform then gets null and reports
            // CONFIG_ERROR, and because the method still returns true, dispatch does not try the
            // general list.
            loadPlatform(blockConfig.blockId, _config, listener);
        }
        return hasPriorAdsConfig;
    }

    /**
     * Find general platform by weighted random choice and load it.
     *
     * @param blockConfig the block config of the current block
     */
    private void selectGeneralPlatform(AggregationConfigBean.AppBlockConfig blockConfig) {
        // Used only when the block has no priority list. It filters the general configs with the
        // same cap rule as the priority path, then picks one survivor at random in proportion to
        // its rate. It fails with CONFIG_ERROR when the general list is empty and with
        // INTERNAL_ERROR when every entry is capped or invalid.
        LogUtil.d(TAG, "Call find general platform method.");
        List<AggregationConfigBean.BlockConfig> generalConfigs = blockConfig.generalConfigs;

        if (generalConfigs == null || generalConfigs.isEmpty()) {
            LogUtil.e(TAG, "The third-party ads config is empty, our block id is " + blockId + ".");
            if (null != listener) {
                listener.onAdsFailure(blockId, ValretixAdsError.CONFIG_ERROR,
                        "The third-party ads config is empty.");
            }
        } else {
            List<AggregationConfigBean.BlockConfig> randomList = new ArrayList<>();
            for (AggregationConfigBean.BlockConfig config : generalConfigs) {
                if (config != null && !TextUtils.isEmpty(config.thirdPartyName)) {
                    // An entry enters the draw only if it has no cap (showNumber of zero or less)
                    // or its platform count is still below the cap.
                    if (config.showNumber > 0) {
                        int platformShowNum = CacheManager.get().getPlatformShowNum(blockConfig.blockId,
                                config.thirdPartyName);
                        if (platformShowNum < config.showNumber) {
                            randomList.add(config);
                        }
                    } else {
                        if (config.showNumber < 0) {
                            LogUtil.w(TAG, "Config error, showNumber is null.");
                        }
                        randomList.add(config);
                    }
                } else {
                    LogUtil.w(TAG, "There is a general config error occurred, our block ID is "
                            + blockConfig.blockId + ".");
                }
            }

            // Execute only when there is no currently displayable ads configuration
            if (randomList.isEmpty()) {
                LogUtil.e(TAG, "The third-party platform list is empty(preferred list and general list).");
                if (null != listener) {
                    listener.onAdsFailure(blockId, ValretixAdsError.INTERNAL_ERROR,
                            "The third-party platform list is empty(preferred list and general list).");
                }
            } else {
                int random = 0;
                double sumRate = 0.0D;
                int length = randomList.size();
                AggregationConfigBean.BlockConfig _config = null;
                // A single candidate is chosen directly without weighting
                if (length != 1) {
                    // Each slot holds the running total of rates times 100, truncated to int.
                    // Example: rates 0.25, 0.5 and 0.25 give 25, 75 and 100, and random ends as
                    // 100, the last total.
                    int[] startRange = new int[length];
                    for (int i = 0; i < length; i++) {
                        AggregationConfigBean.BlockConfig blockConfig1 = randomList.get(i);
                        sumRate += blockConfig1.rate;
                        startRange[i] = (int) (sumRate * 100);
                        random = startRange[i];
                    }
                    // The draw is uniform in [0, random). With the totals 25, 75 and 100, a draw
                    // of 40 falls in the second band. A total of zero, for example when every rate
                    // is 0, gives a draw of 0 that matches no band.
                    int randomRate = random > 0 ? new Random().nextInt(random) : 0;
                    // The first slot whose running total exceeds the draw wins, so each band's
                    // width equals that entry's share of the total.
                    for (int i = 0; i < startRange.length; i++) {
                        int rate = startRange[i];
                        if (randomRate < rate) {
                            _config = randomList.get(i);
                            break;
                        }
                    }
                }else {
                    // A single candidate is taken whatever its rate, even zero.
                    _config = randomList.get(0);
                }
                // The draw missed every band, which happens when the totals are zero. The null
                // config then goes to loadPlatform, which reports CONFIG_ERROR.
                if (_config == null) {
                    Log.e("tag_valretix" , "Random selection missed.");
                }
                // The block ID passed here comes from the matched third-party config; it equals
                // the requested blockId, because findThirdBlockConfig matched on it.
                loadPlatform(blockConfig.blockId, _config, listener);
            }
        }
    }

    /**
     * Loading process
     */
    private void dispatch() {
        // Runs only after every showSplash check has passed. Exactly one of the two selectors ends
        // in loadPlatform or in a listener failure.
        AggregationConfigBean.AppBlockConfig blockConfig = findThirdBlockConfig();
        if (blockConfig == null) {
            return;
        }
        // A non-empty priority list decides the platform alone, even when none of its entries
        // qualifies.
        boolean hasPriorConfig = selectPriorityPlatform(blockConfig);
        if (!hasPriorConfig) {
            selectGeneralPlatform(blockConfig);
        }

    }
}
