/*
 * Decides, for interstitial ads, which blocks in a server-supplied RealConfig may load, and
 * reports each refusal through an optional load listener. The constructor checks the config once
 * and stores the result in configValid. loadAds then checks that flag, then connectivity, then the
 * Wi-Fi-only rule, and stops at the first check that fails with one failure callback whose block
 * id is empty. For every configured block that passes, it finds the matching AppBlockConfig and
 * enforces the cached show limit. Blocks with at least one priority or general platform entry go
 * to loadBlock, which turns to general platforms only when loadPriorPlatforms returns false.
 */
package com.valretix.core.strategy;

import android.text.TextUtils;

import com.valretix.ValretixInterstitialAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.bean.AggregationConfigBean.AppBlockConfig;
import com.valretix.core.bean.AggregationConfigBean.AppBlockInfo;
import com.valretix.core.bean.AggregationConfigBean.BlockConfig;
import com.valretix.core.bean.AggregationConfigBean.RealConfig;
import com.valretix.core.bean.AggregationConfigBean.ThirdPartyAppInfo;
import com.valretix.core.cache.CacheManager;

/**
 * 聚合SDK的调度器
 * 全屏广告
 */
final class InsertAdDispatcher {

    private static final String TAG = "ValretixAds_InsertAdDispatcher";
    private ValretixInterstitialAd.AdLoadListener loadListener;
    private ValretixInterstitialAd.AdInteractionListener interactionListener;
    private RealConfig config;
    /**
     * Set once in the constructor and never recomputed, so later edits to the config's lists are
     * not re-checked. When it is false, config may be null, which is why loadAds tests it before
     * anything reads config.
     */
    private boolean configValid;

    public InsertAdDispatcher(RealConfig config) {
        this.config = config;
        // Any null or empty required part rejects the whole config. For example, a config with
        // blocks but an empty thirdPartyAppInfo list is invalid even if no block refers to a
        // platform.
        configValid = !(config == null
                || config.appBlockIdList == null || config.appBlockIdList.isEmpty()
                || config.thirdBlockList == null || config.thirdBlockList.isEmpty()
                || config.thirdPartyAppInfo == null || config.thirdPartyAppInfo.isEmpty()
                || config.globalConfig == null
                || config.serverInfo == null);
    }


    public void setLoadListener(ValretixInterstitialAd.AdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setInteractionListener(ValretixInterstitialAd.AdInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * 检测广告网络下载能力
     *
     * @return boolean true-网络正确，false-网络不能加载广告
     */
    private boolean checkNetworkType() {
        // 仅支持WiFi时才检测网络类型
        boolean wifiOnly = config.globalConfig.supportNetworkType == 0;
        // Only a supportNetworkType of 0 restricts loading to Wi-Fi; every other value, including
        // unknown ones, accepts any connected network.
        if (!wifiOnly) {
            // 任何网络都可以加载
            return true;
        }

        NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType(ClientProperties.sApplicationContext);
        // Any type other than NETWORK_WIFI fails here, so loadAds reports a type mismatch rather
        // than a disconnect.
        if (networkType != NetworkUtil.NetworkType.NETWORK_WIFI) {
            LogUtil.w(TAG, "Network type no match.");
            return false;
        }
        return true;
    }


    /**
     * 通过广告块ID，查找到对应的广告块配置信息
     *
     * @param blockId 我方平台上的广告块ID
     * @return com.valretix.core.bean.AggregationConfigBean.AppBlockConfig
     */
    private AppBlockConfig findBlockConfig(String blockId) {
        if (!TextUtils.isEmpty(blockId)) {
            // Linear scan that returns the first match, so when two entries share a blockId the
            // earlier one wins. thirdBlockList is non-null and non-empty because loadAds only gets
            // here after configValid passed.
            for (AppBlockConfig appBlockConfig : config.thirdBlockList) {
                if (blockId.equals(appBlockConfig.blockId)) {
                    return appBlockConfig;
                }
            }
        }
        return null;
    }

    /**
     * 加载第三方聚合平台的广告，包括网络检测，配置检测，
     */
    public void loadAds() {
        // 是否可用
        if (!configValid) {
            // 返回失败
            if (loadListener != null) {
                // Config-level failures pass an empty block id because no block has been picked
                // yet.
                loadListener.onAdLoadFailed("", AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
            }
            return;
        }
        // 检测网络
        if (!NetworkUtil.isConnected(ClientProperties.sApplicationContext)) {
            // 网络异常
            if (loadListener != null) {
                loadListener.onAdLoadFailed("", AdError.ERROR_CODE_NETWORK_DISCONNECT, "Network disconnect");
            }
            return;
        }
        // 检测网络类型
        boolean checkType = checkNetworkType();
        // The three global checks run before the block loop, so a failure there sends exactly one
        // callback and no per-block callbacks.
        if (!checkType) {
            if (loadListener != null) {
                loadListener.onAdLoadFailed("", AdError.ERROR_CODE_NETWORK_TYPE_MISMATCH, "Network type mismatch.");
            }
            return;
        }

        // 找到对应的数据，加载出来即可
        for (AppBlockInfo info : config.appBlockIdList) {
            // A block with an empty id is skipped with only a log line and no listener callback,
            // unlike the other per-block failures below.
            if (TextUtils.isEmpty(info.ourBlockId)) {
                LogUtil.w(TAG, "The block id is empty, skip, config may be wrong.");
                continue;
            }
            LogUtil.d(TAG, "Start loading third-party platform AD resources, block id is " + info.ourBlockId);

            AppBlockConfig blockConfig = findBlockConfig(info.ourBlockId);
            if (blockConfig == null) {
                LogUtil.w(TAG, "The third-party ad config is empty, please check again.");
                if (loadListener != null) {
                    // Reports our block id, so the listener can tell which block has no
                    // third-party entry.
                    loadListener.onAdLoadFailed(info.ourBlockId, AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
                }
                continue;
            }

            // 检测广告是否超出展示次数
            int showLimitLocal = -1;
            // isDigitsOnly rejects signs and spaces, so "-1" or " 3" leave the limit at -1
            // (unlimited). A digit string too large for an int makes Integer.valueOf throw
            // NumberFormatException.
            if (!TextUtils.isEmpty(info.showLimit) && TextUtils.isDigitsOnly(info.showLimit)) {
                showLimitLocal = Integer.valueOf(info.showLimit);
            }
            int blockShowNum = CacheManager.get().getBlockShowNum(info.ourBlockId);
            // 0 or an unparsed limit (-1) means no limit. Otherwise the block is refused once its
            // shows reach the limit, e.g. "3" with 3 shows is refused and with 2 shows it loads.
            if (showLimitLocal > 0 && blockShowNum >= showLimitLocal) {
                // 出现了 曝光数超过 Valretix AppBlockInfo配置数
                ReportHelper.Builder builder = new ReportHelper.Builder()
                        .setBlockId(info.ourBlockId)
                        .setEventType("1704");
                // The exceeded limit is reported with the block id and this event type before the
                // listener hears of it; the loop then moves on to the next block.
                ReportHelper.getInstance().reportInterstitial(builder);

                if (loadListener != null) {
                    loadListener.onAdLoadFailed(info.ourBlockId, AdError.ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS, "The impressions is out of limits.");
                }
                continue;
            }

            // 真实的第三方平台配置
            boolean isValidConfig = blockConfig.prioritConfig != null
                    && !blockConfig.prioritConfig.isEmpty()
                    || blockConfig.generalConfigs != null
                    && !blockConfig.generalConfigs.isEmpty();
            // && binds tighter than ||, so this reads as (priority list non-empty) || (general
            // list non-empty), and one non-empty list is enough.
            if (isValidConfig) {
                // 加载
                loadBlock(blockConfig);
            } else {
                // A block whose lists are both null or empty gets the same invalid-config code as
                // a block with no matching config.
                if (loadListener != null) {
                    loadListener.onAdLoadFailed(info.ourBlockId, AdError.ERROR_CODE_INVALID_CONFIG, "Invalid config.");
                }
            }

        }

    }


    /**
     * 加载配置
     *
     * @param blockConfig 我们的全屏广告块配置
     */
    private void loadBlock(AppBlockConfig blockConfig) {
        // 如果优先权全部加载失败，那么才开始加载普通的优先权
        boolean loadPriority = loadPriorPlatforms(blockConfig);
        // General platforms are tried only when loadPriorPlatforms reports that it did not handle
        // the block.
        if (!loadPriority) {
            loadGeneralPlatforms(blockConfig);
        }
    }

    private ThirdPartyAppInfo findThirdPartyAppInfo(String platformName) {

        return null;
    }

    /**
     * 按照优先权加载
     *
     * @param blockConfig 我们的真实广告块配置
     * @return 是否开始加载，true-当前加载任务已被处理, false-当前加载任务没有处理
     */
    private boolean loadPriorPlatforms(AppBlockConfig blockConfig) {
        LogUtil.d(TAG, "Loading prior AD platforms, block id is " + blockConfig.blockId);
        // 只有普通配置时优先权配置可能为空
        if (blockConfig.prioritConfig != null) {
            for (BlockConfig priconfig : blockConfig.prioritConfig) {
            }
        }
        return true;
    }


    /**
     * 加载普通配置模式的广告块
     *
     * @param blockConfig 我们的真实广告块配置
     */
    private void loadGeneralPlatforms(AppBlockConfig blockConfig) {
        LogUtil.d(TAG, "Loading generic AD platforms, block id is " + blockConfig.blockId);

    }


    /**
     * 全屏广告
     *
     * @param blockId 原始广告块id
     * @return boolean-true 可以展示, false-不可以展示
     */
    public boolean isAvailable(String blockId) {

        return false;
    }

    public void destroyBlock(String blockId) {

    }
}
