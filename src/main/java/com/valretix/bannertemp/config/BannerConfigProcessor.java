/*
 * Loads and reads the banner aggregation config and turns a block's entries into sets of
 * BannerPlatformBean for the prior or normal strategy. The BannerConfigContainer is looked up from
 * AdConfigManager on first use and cached. needRefreshConfig says whether the config is missing or
 * timed out, and refreshBannerConfig checks the network before asking AdConfigManager to sync,
 * passing the result on to a RefreshCallback. isOverLimit hands the impression check to the
 * container, and failures are reported as event codes through ReportHelper.
 */
package com.valretix.bannertemp.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.bannertemp.bean.BannerPlatformBean;
import com.valretix.bannertemp.strategy.BannerChooseStrategy;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigProcessor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerConfigProcessor {
    private static final String TAG = "ValretixAds_" + BannerConfigProcessor.class.getSimpleName();
    /**
     * Cached after the first successful lookup; while the lookup fails it stays null and is
     * retried on the next call.
     */
    private BannerConfigContainer mConfigContainer;

    /**
     * The config needs a refresh when there is no config container,
     * no global config, or the global config has timed out.
     *
     * @return true Requires the refresh config list
     */
    public boolean needRefreshConfig() {
        BannerConfigContainer configManager = getConfigContainer();
        if (configManager == null) {
            return true;
        }

        GlobalConfig globalConfig = configManager.getGlobalConfig();
        if (null == globalConfig) {
            return true;
        }
        // With a container and a global config present, only the config's own timeout check
        // decides.
        return globalConfig.isTimeout();
    }

    /**
     * Get a banner configuration manager
     *
     * @return {@link BannerConfigContainer}
     */
    private BannerConfigContainer getConfigContainer() {
        if (null == mConfigContainer) {
            try {
                // If the banner processor is not a BannerConfigContainer, the cast throws, the
                // catch leaves the field null, and callers treat that as no config.
                mConfigContainer = (BannerConfigContainer) AdConfigManager.getInstance().
                        getConfigProcessor(AdData.AD_TYPE_BANNER, null);
            } catch (Exception e) {
                mConfigContainer = null;
                e.printStackTrace();
            }
        }
        return mConfigContainer;
    }

    /**
     * Refresh the banner AD remote configuration
     */
    public void refreshBannerConfig(String adList, @NonNull final RefreshCallback callback) {
        // Without a network the sync is never started; the callback gets code 0, and event 1703
        // has already been reported inside isNetworkNormal.
        if (!isNetworkNormal()) { // 网络是否正常
            callback.onError(0, "Network unavailable");
            return;
        }

        AdConfigManager.getInstance().syncAggregationConfig(AdData.AD_TYPE_BANNER,
                adList,
                new RequestCallback() {
                    @Override
                    public void onComplete(Object... results) {
                        // Any results from the sync are ignored; the caller only learns that it
                        // finished.
                        callback.onComplete();
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        String errorMsg = "Failed to load banner AD configuration. [errorCode=" + errorCode
                                + ", errorMsg=" + msg + "]";
                        LogUtil.w(TAG, errorMsg);
                        callback.onError(errorCode, msg);
                    }
                });
    }

    /**
     * 判断网络是否良好
     *
     * @return true：良好，false：差
     */
    private boolean isNetworkNormal() {
        // A missing application context counts as a bad network, but unlike a lost connection it
        // reports no event.
        if (null == ClientProperties.sApplicationContext) {
            LogUtil.e(TAG, "ClientProperties.sApplicationContext is null!!");
            return false;
        }
        if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            LogUtil.w(TAG, "Network connection failed");
            // The empty block id makes reportEvent leave the block id unset.
            reportEvent("1703", "");
            return false;
        }
        return true;
    }

    /**
     * Report the event
     *
     * @param eventType event type code
     */
    private void reportEvent(String eventType, @Nullable String adBlockId) {
        final ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType);
        // A null or empty id leaves the builder without a block id, so the report carries only the
        // event type.
        if (!TextUtils.isEmpty(adBlockId)) {
            builder.setBlockId(adBlockId);
        }
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * 获取聚合配置
     *
     * @param blockId 广告id
     * @param type    极速or普通
     */
    public Set<BannerPlatformBean> getConfigs(String blockId, BannerChooseStrategy.Type type) {
        // Every path returns a set, never null: an empty one when the container is missing or the
        // type is unmatched.
        ConfigProcessor configProcessor = getConfigContainer();
        if (null == configProcessor) {
            LogUtil.e(TAG, "The config processor is null");
            return new HashSet<BannerPlatformBean>();
        }

        switch (type) {
            case Prior:
                return getPriorConfig(blockId, configProcessor);
            case Normal:
                return getNormalConfig(blockId, configProcessor);
            default:
                return new HashSet<BannerPlatformBean>();
        }
    }

    /**
     * 获取极速配置
     *
     * @param blockId         广告id
     * @param configProcessor 聚合配置
     */
    private Set<BannerPlatformBean> getPriorConfig(String blockId, ConfigProcessor configProcessor) {
        Map<String, ThirdPartyAppInfo> thirdPartyAppInfo = configProcessor.getThirdPartyAppInfo();  //第三方平台的应用信息
        Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfo = configProcessor.getThirdPartyBlockInfos();  //第三方平台的广告具体信息表
        GlobalConfig globalConfig = configProcessor.getGlobalConfig();  //全局配置信息
        Set<BannerPlatformBean> resultSet = new HashSet<>();
        // A missing block map or no entry for this id yields an empty set.
        ThirdPartyBlockInfo info = thirdPartyBlockInfo == null ? null : thirdPartyBlockInfo.get(blockId); //根据广告id 获取极速的广告信息
        if (info != null) {
            List<ThirdPartyBlockInfo.PriorBlockConfig> blockConfigs = info.getPrioritConfig();
            // A null prior list returns the empty set; an empty list skips the loop and also ends
            // empty.
            if (blockConfigs == null) {
                LogUtil.d(TAG, "getPriorConfig():blockConfigs is null");
                return resultSet;
            }
            LogUtil.d(TAG, "getPriorConfig() --> config is empty : " + blockConfigs.isEmpty());
            // Each entry with app info becomes one bean. The switch interval comes from the global config, so it
            // is the same for every platform.
            for (ThirdPartyBlockInfo.PriorBlockConfig blockConfig : blockConfigs) {
                String thirdName = blockConfig.getThirdPartyName();
                // A bean needs the platform in both tables: its name must also key the app-info
                // map, or the entry is skipped.
                ThirdPartyAppInfo appInfo = thirdPartyAppInfo == null ? null : thirdPartyAppInfo.get(thirdName);
                if (appInfo == null) {
                    LogUtil.w(TAG, "getPriorConfig(): no app info for " + thirdName);
                    continue;
                }
                String thirdAppKey = appInfo.getThirdPartyAppkey();  //第三方的广告key
                String thirdSecret = appInfo.getThirdPartyAppsecret();  //第三方的广告secret
                String thirdPartyBlockId = blockConfig.getThirdPartyBlockId(); //第三方的广告ID
                int showLimit = blockConfig.getShowNumber();
                int prior = blockConfig.getIndex();  //广告优先级
                int interval = globalConfig.getInterval(); //切换间隔
                BannerPlatformBean platformBean = new BannerPlatformBean()  //创建极速广告配置封装类
                        .setType(BannerChooseStrategy.Type.Prior)
                        .setThirdName(thirdName)
                        .setThirdAppKey(thirdAppKey)
                        .setThirdAppSecret(thirdSecret)
                        .setThirdBlockId(thirdPartyBlockId)
                        .setShowLimit(showLimit)
                        .setInterval(interval);
                // Prior beans carry the config index as their priority; normal beans carry a
                // probability instead.
                platformBean.setPriority(prior);
                resultSet.add(platformBean);
            }
        }
        return resultSet;
    }

    /**
     * 获取普通配置
     *
     * @param blockId         广告id
     * @param configProcessor 聚合配置
     */
    private Set<BannerPlatformBean> getNormalConfig(String blockId, ConfigProcessor configProcessor) {
        // Reads the same three tables as getPriorConfig, but from the normal configs of the block.
        Map<String, ThirdPartyAppInfo> thirdPartyAppInfo = configProcessor.getThirdPartyAppInfo();
        Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfo = configProcessor.getThirdPartyBlockInfos();
        GlobalConfig globalConfig = configProcessor.getGlobalConfig();
        Set<BannerPlatformBean> resultSet = new HashSet<>();
        ThirdPartyBlockInfo info = thirdPartyBlockInfo == null ? null : thirdPartyBlockInfo.get(blockId);
        if (info != null) {
            List<ThirdPartyBlockInfo.BlockConfig> blockConfigs = info.getConfigs();
            if (blockConfigs == null) {
                LogUtil.d(TAG, "getNormalConfig():blockConfigs is null");
                return resultSet;
            }
            LogUtil.d(TAG, "getNormalConfig() --> config is empty : " + blockConfigs.isEmpty());
            for (ThirdPartyBlockInfo.BlockConfig blockConfig : blockConfigs) {
                String thirdName = blockConfig.getThirdPartyName();
                ThirdPartyAppInfo appInfo = thirdPartyAppInfo == null ? null : thirdPartyAppInfo.get(thirdName);
                if (appInfo == null) {
                    LogUtil.w(TAG, "getNormalConfig(): no app info for " + thirdName);
                    continue;
                }
                String thirdSecret = appInfo.getThirdPartyAppsecret();
                String thirdAppKey = appInfo.getThirdPartyAppkey();
                // Normal entries read the third-party block id through getThirdBlockId, not
                // getThirdPartyBlockId as prior entries do.
                String thirdPartyBlockId = blockConfig.getThirdBlockId();
                double rate = blockConfig.getRate();
                int showLimit = blockConfig.getShowNumber();
                int interval = globalConfig.getInterval();
                // The rate must lie in (0, 1]: 0.3 is kept, while 0 or 1.5 is skipped and reports
                // 1705 for our block id, once for each bad entry.
                if (rate <= 0 || rate > 1) {
                    String message = "Config isn't pass rate judge : [rate=" + rate + ", name=" + thirdName + "]";
                    LogUtil.w(TAG, message);
                    reportEvent("1705", blockId);// 流量分配概率异常
                    continue;
                }
                BannerPlatformBean platformBean = new BannerPlatformBean()
                        .setType(BannerChooseStrategy.Type.Normal)
                        .setThirdName(thirdName)
                        .setThirdAppKey(thirdAppKey)
                        .setThirdAppSecret(thirdSecret)
                        .setThirdBlockId(thirdPartyBlockId)
                        .setShowLimit(showLimit)
                        .setInterval(interval);
                // The checked rate becomes the bean's probability.
                platformBean.setProbability(rate);
                resultSet.add(platformBean);
            }
        }
        return resultSet;
    }

    /**
     * Check if the ad exceeded the limit today
     *
     * @param currentBlockId Our ad ID
     * @return true：Exceeded，false：Not exceeded
     */
    public boolean isOverLimit(String currentBlockId) {
        BannerConfigContainer container = getConfigContainer();
        // Any false from impressionLimitNew counts as over the limit, so a missing container,
        // empty id, unknown block or unparsable limit all block display.
        return container == null || !container.impressionLimitNew(currentBlockId);
    }

    /**
     * onError gets code 0 with "Network unavailable" when there is no connection, and otherwise
     * the code and message from the failed sync.
     */
    public interface RefreshCallback {
        void onComplete();

        void onError(int errorCode, String errorMsg);
    }
}
