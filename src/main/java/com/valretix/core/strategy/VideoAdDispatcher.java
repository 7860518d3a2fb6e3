/*
 * Turns a RealConfig into lookup maps and preloads video ads from third-party platforms for each
 * of our ad blocks. setConfig must be called first: parseConfig clears and refills maps keyed by
 * our block id, by platform name and by a generated platform key, and drops entries with missing
 * ids, names or app keys. loadBlocks walks the block infos in config order and skips blocks whose
 * cached show count has reached their limit. For each remaining block, it creates a platform
 * instance through VideoFactory for every priority entry and then every general entry, and calls
 * preload with a PlatformVideoListener that holds this dispatcher. The load state is shared
 * between setState and loadBlocks under the dispatcher's lock.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.IValretixAdsLenovoListener;
import com.valretix.IValretixAdsListener;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixVideoAd;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.AggregationConfigBean.AppBlockConfig;
import com.valretix.core.bean.AggregationConfigBean.AppBlockInfo;
import com.valretix.core.bean.AggregationConfigBean.BlockConfig;
import com.valretix.core.bean.AggregationConfigBean.RealConfig;
import com.valretix.core.bean.AggregationConfigBean.ThirdPartyAppInfo;
import com.valretix.core.bean.ThirdPartyBlockConfigBean;
import com.valretix.core.cache.CacheManager;
import com.valretix.factory.Utils;
import com.valretix.factory.VideoFactory;
import com.valretix.listener.LenovoVideoListener;
import com.valretix.platform.video.BaseVideoPlatform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 视频广告的调度器
 */
class VideoAdDispatcher implements LenovoVideoListener {

    private static final String TAG = "ValretixAds_VideoAdDispatcher";
    /**
     * 我方的应用广告位信息
     */
    private HashMap<String, AppBlockInfo> appBlockInfos = new LinkedHashMap<>();

    /**
     * 我方的广告块配置
     */
    private HashMap<String, AppBlockConfig> blockConfigs = new HashMap<>();

    /**
     * 我方协助的第三方平台信息
     */
    private HashMap<String, ThirdPartyAppInfo> thirdPartyAppInfos = new HashMap<>();

    /**
     * 我方广告块对应的三方平台列表
     */
    private HashMap<String, Set<String>> blockPlatformKeys = new HashMap<>();


    /**
     * 第三方平台的广告块配置
     */
    private HashMap<String, ThirdPartyBlockConfigBean> platformBlockConfigs = new HashMap<>();
    private IValretixAdsListener adsListener;
    private IValretixAdsLenovoListener lenovoListener;
    private ValretixVideoAd.AdListener adListener;
    private RealConfig realConfig;
    /**
     * Bound to the main looper when the dispatcher is built, so anything posted to it runs on the
     * UI thread whatever thread posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled = true;

    /**
     * 视频加载的状态
     */
    private static final int STATE_IDLE = 0;
    /**
     * Active states start at 11, which keeps them apart from STATE_IDLE (0). loadBlocks compares
     * only against STATE_LOADING.
     */
    private static final int STATE_LOADING = 11;
    private static final int STATE_LOADED = 12;
    private static final int STATE_PLAYING = 13;
    private static final int STATE_FAILED = 14;
    /**
     * Starts idle; the shown code writes it only through setState.
     */
    private int state = STATE_IDLE;

    /**
     * 保存配置
     * 设置当前平台的广告配置
     *
     * @param config 当前平台的广告配置信息
     */
    void setConfig(RealConfig config) {
        // Each new config rebuilds every lookup map. A null config leaves all the maps empty, so
        // loadBlocks then finds no blocks to load.
        realConfig = config;
        // 解析配置
        parseConfig();
    }

    /**
     * 将服务端的配置解析，映射到内部的配置，方便管理
     */
    private void parseConfig() {

        // Clearing first means nothing from a previous config survives, even when the new config
        // leaves a whole section out.
        appBlockInfos.clear();
        blockConfigs.clear();
        thirdPartyAppInfos.clear();
        blockPlatformKeys.clear();
        platformBlockConfigs.clear();

        if (realConfig == null) {
            return;
        }
        // appBlockInfos is a LinkedHashMap, so loadBlocks visits blocks in config order. A
        // repeated ourBlockId keeps the later entry's value but the first entry's position.
        if (realConfig.appBlockIdList != null && !realConfig.appBlockIdList.isEmpty()) {
            for (AppBlockInfo appBlockInfo : realConfig.appBlockIdList) {
                if (appBlockInfo == null || TextUtils.isEmpty(appBlockInfo.ourBlockId)) {
                    LogUtil.w(TAG, "Please check ads config , the ads block info is invalid.");
                    continue;
                }
                appBlockInfos.put(appBlockInfo.ourBlockId, appBlockInfo);
            }
        }
        // 第三方平台的应用信息及密钥
        if (realConfig.thirdPartyAppInfo != null && !realConfig.thirdPartyAppInfo.isEmpty()) {
            for (ThirdPartyAppInfo appInfo : realConfig.thirdPartyAppInfo) {
                if (appInfo == null || TextUtils.isEmpty(appInfo.thirdPartyName)) {
                    LogUtil.w(TAG, "Please check ads config , the third-party app info is invalid.");
                    continue;
                }
                // A platform that has a name but no app key is left out of the map.
                // addPlatformBlocks then drops its entries, and preloadPlatform refuses it as
                // having no app info.
                if (TextUtils.isEmpty(appInfo.thirdPartyAppkey)) {
                    LogUtil.w(TAG, "Please check ads config , the platform " + appInfo.thirdPartyName + " has no app key.");
                    continue;
                }
                // A repeated platform name keeps the last entry.
                thirdPartyAppInfos.put(appInfo.thirdPartyName, appInfo);
            }
        }

        // 第三方平台对应的广告配置信息
        if (realConfig.thirdBlockList != null && !realConfig.thirdBlockList.isEmpty()) {
            // This section must be parsed after thirdPartyAppInfo, because addPlatformBlocks looks
            // platforms up in thirdPartyAppInfos and drops any that are not already there.
            for (AppBlockConfig blockConfig : realConfig.thirdBlockList) {
                if (blockConfig == null || TextUtils.isEmpty(blockConfig.blockId)) {
                    LogUtil.w(TAG, "Please check ads config , the ads block config is invalid.");
                    continue;
                }
                // 检测是否有平台配置
                boolean hasPri = blockConfig.prioritConfig != null && !blockConfig.prioritConfig.isEmpty();
                boolean hasGen = blockConfig.generalConfigs != null && !blockConfig.generalConfigs.isEmpty();
                // A block with neither list is not stored, so loadBlock later logs that no
                // third-party platform is configured for it.
                if (!hasPri && !hasGen) {
                    LogUtil.w(TAG, "Please check ads config , no third-party block config, our block id is " + blockConfig.blockId);
                    continue;
                }

                // 解析
                blockConfigs.put(blockConfig.blockId, blockConfig);
                // Priority entries are added before general ones, and both go into the same key
                // set. A platform key in both lists appears once in the set, and
                // platformBlockConfigs keeps the bean built from the general entry because that
                // put runs last.
                if (hasPri) {
                    addPlatformBlocks(blockConfig.blockId, blockConfig.prioritConfig);
                }

                if (hasGen) {
                    addPlatformBlocks(blockConfig.blockId, blockConfig.generalConfigs);
                }

            }
        }

    }

    /**
     * 将三方平台的广告块配置添加到我方广告块下
     *
     * @param blockId    当前的mobgi广告id
     * @param configList 要添加的配置信息
     */
    private void addPlatformBlocks(String blockId, List<BlockConfig> configList) {
        // 如果没有创建过，则创建
        Set<String> blockPlatformKey = blockPlatformKeys.get(blockId);
        // Created lazily so the priority call and the general call for one block share the same
        // set. The set exists even if every entry below is skipped, which leaves an empty set for
        // that block.
        if (blockPlatformKey == null) {
            blockPlatformKey = new HashSet<>();
            blockPlatformKeys.put(blockId, blockPlatformKey);
        }

        // 将策略配置，映射到平台块配置上面
        for (BlockConfig blockConfig : configList) {
            if (blockConfig == null || TextUtils.isEmpty(blockConfig.thirdPartyName)) {
                continue;
            }
            ThirdPartyAppInfo appInfo = thirdPartyAppInfos.get(blockConfig.thirdPartyName);
            // Entries whose platform was not kept by parseConfig are dropped, so every bean in
            // platformBlockConfigs carries a non-empty app key.
            if (appInfo == null || TextUtils.isEmpty(appInfo.thirdPartyAppkey)) {
                continue;
            }
            // The key is built from both the platform name and the third-party block id, and the
            // block's key set and the bean map share it.
            String platformKey = Utils.generateUniquePlatformKey(blockConfig.thirdPartyName, blockConfig.thirdPartyBlockId);
            blockPlatformKey.add(platformKey);
            ThirdPartyBlockConfigBean blockConfigBean = new ThirdPartyBlockConfigBean(
                    appInfo.thirdPartyAppkey,
                    appInfo.thirdPartyAppsecret,
                    blockConfig);
            platformBlockConfigs.put(platformKey, blockConfigBean);
        }

    }


    /**
     * 设置监听
     *
     * @param adsListener        视频广告控制监听
     * @param lenovoVideoListener 三方内部接口
     * @param adListener         暴露在外面的广告API回调接口
     */
    public void setListeners(IValretixAdsListener adsListener, IValretixAdsLenovoListener lenovoVideoListener, ValretixVideoAd.AdListener adListener) {
        this.adsListener = adsListener;
        this.lenovoListener = lenovoVideoListener;
        this.adListener = adListener;
    }

    /**
     * Synchronized so this write takes the same lock as the read in loadBlocks.
     */
    private synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * 加载三方平台的广告块
     *
     * @param activity
     */
    synchronized void loadBlocks(Activity activity) {

        // Returns at once while state is STATE_LOADING. Every other state, including loaded or
        // failed, allows a new pass.
        if (state == STATE_LOADING) {
            LogUtil.d(TAG, "The video ad is loading, ");
            // 已经在加载了
            return;
        }

        // A null activity ends the call without any callback, since every platform preload is
        // given the activity.
        if (activity == null) {
            return;
        }

        // 加载块配置
        for (Map.Entry<String, AppBlockInfo> entry : appBlockInfos.entrySet()) {
            String adBlockId = entry.getKey();
            AppBlockInfo appBlockInfo = entry.getValue();
            // 检测当前广告块的展示次数是否超出限制
            int blockShowNumber = CacheManager.get().getBlockShowNum(adBlockId);
            boolean shouldLoad = false;
            // A showLimitNumber of 0 means unlimited. A positive limit loads only while the cached
            // show count is below it: limit 3 loads at 2 shows and is skipped at 3. A negative
            // limit never loads.
            if (appBlockInfo.showLimitNumber == 0) {
                shouldLoad = true;
            } else if (appBlockInfo.showLimitNumber > 0 &&
                    appBlockInfo.showLimitNumber > blockShowNumber) {
                shouldLoad = true;
            }

            // Skipped blocks produce no log line and no callback.
            if (shouldLoad) {
                // 通过广告块ID查找到对应配置，并加载广告块
                loadBlock(activity, adBlockId, appBlockInfo);
            }
        }
    }


    /**
     * 获取到广告块，及其配置，并加载对应的广告块
     *
     * @param blockId      我们的广告块信息
     * @param appBlockInfo 我们的广告块信息
     */
    private void loadBlock(Activity activity, String blockId, AppBlockInfo appBlockInfo) {

        // Blocks dropped during parsing, or absent from thirdBlockList, stop here with only a
        // warning.
        if (!blockConfigs.containsKey(blockId)) {
            LogUtil.w(TAG, "No third-party platform is configured on the AD block " + blockId);
            return;
        }

        // 加载每一个广告块
        AppBlockConfig appBlockConfig = blockConfigs.get(blockId);
        // 加载优先权策略块
        if (appBlockConfig.prioritConfig != null && !appBlockConfig.prioritConfig.isEmpty()) {
            // Priority entries are preloaded first and general ones after them, all in one pass
            // that does not wait for any load result.
            for (BlockConfig priBlockConfig : appBlockConfig.prioritConfig) {
                // 加载三方平台
                preloadPlatform(activity, priBlockConfig);
            }
        } else {
            LogUtil.d(TAG, "No prior block config.");
        }

        // 加载普通策略块
        if (appBlockConfig.generalConfigs != null && !appBlockConfig.generalConfigs.isEmpty()) {
            for (BlockConfig genConfig : appBlockConfig.generalConfigs) {
                // 加载三方平台
                preloadPlatform(activity, genConfig);
            }
        } else {
            LogUtil.d(TAG, "No generic block config.");
        }
    }


    /**
     * Takes the platform's key and secret from thirdPartyAppInfos, asks VideoFactory for an
     * instance, and starts its preload with a new listener on each call.
     */
    private void preloadPlatform(Activity activity, BlockConfig blockConfig) {
        String platformName = blockConfig.thirdPartyName;
        if (TextUtils.isEmpty(platformName)) {
            return;
        }

        ThirdPartyAppInfo appInfo = thirdPartyAppInfos.get(blockConfig.thirdPartyName);
        if (appInfo == null) {
            LogUtil.w(TAG, "No app info for the platform " + platformName);
            return;
        }

        // 获取对应的实例
        BaseVideoPlatform instance = VideoFactory.getInstance().createPlatform(platformName,
                appInfo.thirdPartyAppkey, appInfo.thirdPartyAppsecret, blockConfig.thirdPartyBlockId);
        // A null instance from the factory is only logged, and no failure callback is sent.
        if (instance != null) {
            // 检测当前的广告块的状态
            CheckPlugin.get().reportCache(instance, "加载");
            // 加载平台的广告块
            PlatformVideoListener listener = new PlatformVideoListener(platformName, blockConfig.thirdPartyBlockId, this);
            // Each preload gets its own listener carrying the platform name and third-party block
            // id, with this dispatcher as the listener it holds.
            instance.preload(activity, appInfo.thirdPartyAppkey, blockConfig.thirdPartyBlockId, appInfo.thirdPartyAppsecret, listener);
        } else {
            LogUtil.w(TAG, "Can not find the platform " + platformName);
        }
    }

    @Override
    public void onAdLoaded(String blockId) {
    }

    @Override
    public void onAdLoadFailed(String blockId, ValretixAdsError error, String platform) {
    }

    @Override
    public void onLenovoVideoStart(String blockId) {
    }

    @Override
    public void onVideoStarted(String blockId, String platform) {
    }

    @Override
    public void onVideoClicked(String blockId) {
    }

    @Override
    public void onVideoFinished(String blockId, boolean success) {
    }

    @Override
    public void onPlayFailed(String blockId) {
    }

    /**
     * Mobgi视频广告控制监听
     */
    static class PlatformVideoListener implements LenovoVideoListener {

        private String blockId;
        private String platformName;
        /**
         * The dispatcher that created this wrapper in preloadPlatform.
         */
        private LenovoVideoListener listener;

        /**
         * preloadPlatform passes the third-party block id here, so blockId holds the platform's
         * block id, not our block id.
         */
        public PlatformVideoListener(String platformName, String blockId, LenovoVideoListener listener) {
            this.platformName = platformName;
            this.blockId = blockId;
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(String thirdPartyBlockId) {
        }

        @Override
        public void onAdLoadFailed(String thirdPartyBlockId, ValretixAdsError error, String platform) {
        }

        @Override
        public void onLenovoVideoStart(String blockId) {
        }

        @Override
        public void onVideoStarted(String thirdPartyBlockId, String platform) {
        }

        @Override
        public void onVideoClicked(String thirdPartyBlockId) {
        }

        @Override
        public void onVideoFinished(String thirdPartyBlockId, boolean isCompleted) {
        }

        @Override
        public void onPlayFailed(String thirdPartyBlockId) {
        }
    }

}
