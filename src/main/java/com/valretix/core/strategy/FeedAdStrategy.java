package com.valretix.core.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AdRequest;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.factory.FeedAdFactory;
import com.valretix.platform.feed.BaseFeedAdAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Process-wide entry point for feed ads. It syncs the feed aggregation config (ad type 8), picks
 * the block's platform (prior configs by index first, otherwise a pick weighted by rate) and has
 * its adapter, from FeedAdFactory, load the ads; the adapter answers the caller's listener.
 */
public final class FeedAdStrategy implements RequestCallback {

    private static final String TAG = "ValretixAds_FeedAdStrategy";

    private static final int AD_TYPE_FEED = 8;

    private static final int STATUS_CODE_IDLE = 0;
    private static final int STATUS_CODE_CONFIG_LOADING = 11;
    private static final int STATUS_CODE_CONFIG_LOAD_COMPLETED = 12;
    private static final int STATUS_CODE_CONFIG_LOAD_FAILED = 13;

    private static volatile FeedAdStrategy sInstance;

    private final String mFeedAdsList;
    private Context mContext;
    private boolean invokedInit;
    private volatile int mConfigStatus = STATUS_CODE_IDLE;
    private ConfigProcessor mConfigProcessor;
    /**
     * Loads asked for while the config is being fetched; they go on when it arrives.
     */
    private final List<PendingLoad> mPendingLoads = new ArrayList<>();
    private final Random mRandom = new Random();

    public static FeedAdStrategy getInstance() {
        if (sInstance == null) {
            synchronized (FeedAdStrategy.class) {
                if (sInstance == null) {
                    sInstance = new FeedAdStrategy();
                }
            }
        }
        return sInstance;
    }

    private FeedAdStrategy() {
        mFeedAdsList = FeedAdFactory.getInstance().getPlatformList();
    }

    /**
     * Keeps the context for the adapters and fetches the config if it is missing or stale. Event
     * 15 is reported on the first call only.
     */
    public void init(Context context) {
        LogUtil.i(TAG, "Feed ads platform list : " + mFeedAdsList);
        mContext = context;
        if (!invokedInit) {
            invokedInit = true;
            reportEvent("15");
        }
        synchronized (this) {
            if (mConfigStatus != STATUS_CODE_CONFIG_LOADING && needRefreshConfig()) {
                loadConfig();
            }
        }
    }

    /**
     * Loads the feed ads of params' block. With a valid config the block's platform is asked at
     * once; otherwise the request waits for the config.
     */
    public void loadAd(FeedAdParams params, FeedAdLoadListener listener) {
        synchronized (this) {
            if (mConfigStatus == STATUS_CODE_CONFIG_LOADING || needRefreshConfig()) {
                mPendingLoads.add(new PendingLoad(params, listener));
                if (mConfigStatus != STATUS_CODE_CONFIG_LOADING) {
                    loadConfig();
                }
                return;
            }
        }
        dispatch(params, listener);
    }

    /**
     * True if the config was never loaded, the last load failed, a part is missing or empty, or
     * the global config has timed out.
     */
    private boolean needRefreshConfig() {
        GlobalConfig globalConfig;
        return mConfigStatus == STATUS_CODE_IDLE
                || mConfigStatus == STATUS_CODE_CONFIG_LOAD_FAILED
                || null == mConfigProcessor
                || null == mConfigProcessor.getThirdPartyBlockInfos()
                || mConfigProcessor.getThirdPartyBlockInfos().isEmpty()
                || null == mConfigProcessor.getThirdPartyAppInfo()
                || mConfigProcessor.getThirdPartyAppInfo().isEmpty()
                || null == (globalConfig = mConfigProcessor.getGlobalConfig())
                || globalConfig.isTimeout();
    }

    private void loadConfig() {
        mConfigStatus = STATUS_CODE_CONFIG_LOADING;
        reportEvent("01");
        AdConfigManager.getInstance().syncAggregationConfig(AD_TYPE_FEED, mFeedAdsList, this);
    }

    @Override
    public void onComplete(Object... objs) {
        List<PendingLoad> pendingLoads;
        boolean failed;
        synchronized (this) {
            mConfigProcessor = AdConfigManager.getInstance().getConfigProcessor(AD_TYPE_FEED, null);
            mConfigStatus = STATUS_CODE_CONFIG_LOAD_COMPLETED;
            // A config without blocks, platform infos or a valid global config counts as failed.
            failed = needRefreshConfig();
            if (failed) {
                mConfigStatus = STATUS_CODE_CONFIG_LOAD_FAILED;
            }
            pendingLoads = takePendingLoads();
        }
        if (failed) {
            LogUtil.e(TAG, "Load feed ad config failure, the config is empty.");
            failPendingLoads(pendingLoads);
            return;
        }
        LogUtil.d(TAG, "Load feed ad config successfully.");
        reportEvent("02");
        for (PendingLoad pendingLoad : pendingLoads) {
            dispatch(pendingLoad.params, pendingLoad.listener);
        }
    }

    @Override
    public void onError(int code, String msg) {
        LogUtil.e(TAG, "Load feed ad config failure. code=" + code + ", msg=" + msg);
        List<PendingLoad> pendingLoads;
        synchronized (this) {
            mConfigStatus = STATUS_CODE_CONFIG_LOAD_FAILED;
            pendingLoads = takePendingLoads();
        }
        failPendingLoads(pendingLoads);
    }

    private List<PendingLoad> takePendingLoads() {
        List<PendingLoad> pendingLoads = new ArrayList<>(mPendingLoads);
        mPendingLoads.clear();
        return pendingLoads;
    }

    private void failPendingLoads(List<PendingLoad> pendingLoads) {
        for (PendingLoad pendingLoad : pendingLoads) {
            callbackError(pendingLoad.listener, AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
        }
    }

    /**
     * Finds the block's config, picks its platform and has the adapter load the ads.
     */
    private void dispatch(FeedAdParams params, FeedAdLoadListener listener) {
        String blockId = params.getBlockId();
        ThirdPartyBlockInfo blockInfo = mConfigProcessor.getThirdPartyBlockInfos().get(blockId);
        if (blockInfo == null) {
            LogUtil.w(TAG, "The block " + blockId + " is not in the feed ad config.");
            callbackError(listener, AdError.ERROR_CODE_NO_AVAILABLE_PLATFORM, "No available platform.");
            return;
        }
        BaseFeedAdAdapter adapter = pickPlatform(blockInfo, mConfigProcessor.getThirdPartyAppInfo());
        if (adapter == null) {
            LogUtil.w(TAG, "No platform can serve the block " + blockId);
            callbackError(listener, AdError.ERROR_CODE_NO_AVAILABLE_PLATFORM, "No available platform.");
            return;
        }
        LogUtil.i(TAG, "Load feed ads of block " + blockId + " from " + adapter.getId());
        Context context = mContext != null ? mContext : ClientProperties.sApplicationContext;
        adapter.preload(context, new AdRequest(blockId, params), listener);
    }

    /**
     * The prior config with the lowest index whose adapter can be created; without one, a pick
     * weighted by rate among the generic configs whose adapter can be created.
     */
    private BaseFeedAdAdapter pickPlatform(ThirdPartyBlockInfo blockInfo, Map<String, ThirdPartyAppInfo> appInfoMap) {
        List<ThirdPartyBlockInfo.PriorBlockConfig> priorConfigs = new ArrayList<>();
        if (blockInfo.getPrioritConfig() != null) {
            for (ThirdPartyBlockInfo.PriorBlockConfig config : blockInfo.getPrioritConfig()) {
                if (config != null) {
                    priorConfigs.add(config);
                }
            }
        }
        Collections.sort(priorConfigs, new Comparator<ThirdPartyBlockInfo.PriorBlockConfig>() {
            @Override
            public int compare(ThirdPartyBlockInfo.PriorBlockConfig c1, ThirdPartyBlockInfo.PriorBlockConfig c2) {
                return c1.getIndex() < c2.getIndex() ? -1 : (c1.getIndex() == c2.getIndex() ? 0 : 1);
            }
        });
        for (ThirdPartyBlockInfo.PriorBlockConfig config : priorConfigs) {
            BaseFeedAdAdapter adapter = createAdapter(config.getThirdPartyName(), config.getThirdPartyBlockId(), appInfoMap);
            if (adapter != null) {
                return adapter;
            }
        }

        List<BaseFeedAdAdapter> adapters = new ArrayList<>();
        List<Double> rates = new ArrayList<>();
        double total = 0;
        if (blockInfo.getConfigs() != null) {
            for (ThirdPartyBlockInfo.BlockConfig config : blockInfo.getConfigs()) {
                if (config == null || config.getRate() <= 0) {
                    continue;
                }
                BaseFeedAdAdapter adapter = createAdapter(config.getThirdPartyName(), config.getThirdBlockId(), appInfoMap);
                if (adapter != null) {
                    adapters.add(adapter);
                    rates.add(config.getRate());
                    total += config.getRate();
                }
            }
        }
        if (adapters.isEmpty()) {
            return null;
        }
        double value = mRandom.nextDouble() * total;
        for (int i = 0; i < adapters.size(); i++) {
            value -= rates.get(i);
            if (value < 0) {
                return adapters.get(i);
            }
        }
        return adapters.get(adapters.size() - 1);
    }

    /**
     * FeedAdFactory's adapter for the platform, given the platform's app key and secret from the
     * config; null when the config lacks them or the platform is not built in.
     */
    private BaseFeedAdAdapter createAdapter(String thirdPartyName, String thirdBlockId,
                                            Map<String, ThirdPartyAppInfo> appInfoMap) {
        ThirdPartyAppInfo appInfo = appInfoMap.get(thirdPartyName);
        if (appInfo == null || TextUtils.isEmpty(appInfo.getThirdPartyAppkey())) {
            LogUtil.w(TAG, "Can not find the platform " + thirdPartyName + "'s ad info.");
            return null;
        }
        BaseFeedAdAdapter adapter = FeedAdFactory.getInstance().getPlatform(thirdPartyName,
                appInfo.getThirdPartyAppkey(), appInfo.getThirdPartyAppsecret(), thirdBlockId);
        if (adapter == null) {
            LogUtil.w(TAG, "The platform " + thirdPartyName + " is not available.");
        }
        return adapter;
    }

    private void callbackError(FeedAdLoadListener listener, int code, String msg) {
        if (listener != null) {
            listener.onAdError(code, msg);
        }
    }

    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType);
        ReportHelper.getInstance().reportFeedAd(builder);
    }

    private static class PendingLoad {
        private final FeedAdParams params;
        private final FeedAdLoadListener listener;

        PendingLoad(FeedAdParams params, FeedAdLoadListener listener) {
            this.params = params;
            this.listener = listener;
        }
    }
}
