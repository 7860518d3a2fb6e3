/*
 * Stores the banner ad configuration handed in through the ConfigProcessor setters and decides
 * whether a block may still show impressions. The global config is normalized and stamped before
 * it is stored, and a copy is saved to preferences. The list setters build maps keyed by id, but
 * only on the first call with a non-empty list, because any later call finds the map already
 * created and returns. Syncing the third-party block list also syncs show-limit records for each
 * block and for each platform key, and impressionLimitNew later compares those records with the
 * block's configured limit.
 */
package com.valretix.bannertemp.config;

import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerConfigContainer extends ConfigProcessor {
    private static final String TAG = "ValretixAds_" + BannerConfigContainer.class.getSimpleName();

    /**
     * Keeps the first non-null server info it receives; setServerInfo ignores every later value.
     */
    private ServerInfo mServerInfo;
    private AdData adData;
    private GlobalConfig globalConfig;
    /**
     * Stays null until setAppBlockInfos gets a non-empty list; impressionLimitNew reads it to find
     * the per-block show limit.
     */
    private Map<String, AppBlockInfo> appBlockInfoMap;
    private Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap;
    private Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap;

    /**
     * @param data 全部广告配置信息，为空时忽略
     */
    @Override
    public void setAdData(AdData data) {
        // A null argument leaves any earlier data in place instead of clearing it.
        if (null == data) {
            return;
        }
        this.adData = data;
    }

    /**
     * @return 全部广告配置信息
     */
    @Override
    public AdData getAdData() {
        return adData;
    }

    /**
     * @param globalConfig 设置全局配置信息
     */
    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {
        if (null == globalConfig) {
            return;
        }
        // Force set the application's app key to the config
        globalConfig.setAppkey(ClientProperties.sAppKey);

        // 网络设置为常见的wifi 或者 all
        int supportNetwork = globalConfig.getSupportNetworkType();
        // Only 0 and 1 are kept; a value such as -1 or 2 is replaced by the default.
        if (supportNetwork < 0 || supportNetwork > 1) {
            globalConfig.setSupportNetworkType(ValretixAdsConfig.DEFAULT_SUPPORT_NETWORK);
        }
        // 强制将最小无下载间隔设置为30min
        long lifecycle = globalConfig.getLifeCycle();
        // Values below the minimum are raised to it, so 0 becomes the constant while a larger
        // value is kept as is.
        if (lifecycle < ValretixAdsConfig.CONFIG_LIFECYCLE) {
            globalConfig.setLifeCycle(ValretixAdsConfig.CONFIG_LIFECYCLE);
        }
        // The stamp and the adjustments above happen before encoding, so the saved copy holds the
        // normalized values.
        globalConfig.setTimeStamp(System.currentTimeMillis());
        PrefUtil.putString("banner_global_config", globalConfig.encode(null).toString());

        this.globalConfig = globalConfig;
    }

    /**
     * @return 全局配置信息
     */
    @Override
    public GlobalConfig getGlobalConfig() {
        return this.globalConfig;
    }

    /**
     * @param appBlocks 广告位信息
     */
    @Override
    public void setAppBlockInfos(List<AppBlockInfo> appBlocks) {
        if (appBlocks.isEmpty()) {
            return;
        }

        // The map is built once; a second non-empty list returns here untouched, so the first list
        // wins until this object is replaced.
        if (null == appBlockInfoMap) {
            appBlockInfoMap = new HashMap<>();
        } else {
            return;
        }

        for (AppBlockInfo appBlockInfo : appBlocks) {
            // Entries with an empty id are skipped; when two entries share an id, the later one
            // overwrites the earlier.
            if (!TextUtils.isEmpty(appBlockInfo.getOurBlockId())) {
                appBlockInfoMap.put(appBlockInfo.getOurBlockId(), appBlockInfo);
            }
        }
    }

    /**
     * @return 广告位信息
     */
    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return appBlockInfoMap;
    }

    /**
     * @param appInfos 第三方平台的应用信息表
     */
    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> appInfos) {
        if (appInfos.isEmpty()) {
            return;
        }

        // As with the block map, only the first non-empty list is stored; later lists are ignored.
        if (null == thirdPartyAppInfoMap) {
            thirdPartyAppInfoMap = new HashMap<>();
        } else {
            return;
        }

        for (ThirdPartyAppInfo appInfo : appInfos) {
            if (!TextUtils.isEmpty(appInfo.getThirdPartyName())) {
                thirdPartyAppInfoMap.put(appInfo.getThirdPartyName(), appInfo);
            }
        }
    }

    /**
     * @return 第三方信息
     */
    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return this.thirdPartyAppInfoMap;
    }

    /**
     * @param thirdPartyBlockInfos 第三方平台的广告具体信息表
     */
    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos) {
        if (thirdPartyBlockInfos.isEmpty()) {
            return;
        }

        if (null == thirdPartyBlockInfoMap) {
            thirdPartyBlockInfoMap = new HashMap<>();
        } else {
            return;
        }

        for (ThirdPartyBlockInfo thirdPartyBlockInfo : thirdPartyBlockInfos) {
            if (!TextUtils.isEmpty(thirdPartyBlockInfo.getBlockId())) {
                thirdPartyBlockInfoMap.put(thirdPartyBlockInfo.getBlockId(), thirdPartyBlockInfo);
            }

            // The show-limit sync runs for every entry, after the map step, whether or not the
            // entry was added to the map.
            ShowLimitHelper.syncShowLimit(thirdPartyBlockInfo.getBlockId());
            List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlocks = thirdPartyBlockInfo.getPrioritConfig();
            // 同步横幅优先策略的展现控制数据
            if (null != priorBlocks && !priorBlocks.isEmpty()) {
                for (ThirdPartyBlockInfo.PriorBlockConfig priorBlockConfig : priorBlocks) {
                    if (null != priorBlockConfig) {
                        // Prior and normal strategies use separate keys: a platform named "abc"
                        // syncs "bannerabcpriorit" here and "bannerabc" below.
                        ShowLimitHelper.syncShowLimit(
                                "banner" + priorBlockConfig.getThirdPartyName() + "priorit");
                    }
                }
            }
            List<ThirdPartyBlockInfo.BlockConfig> normalBlocks = thirdPartyBlockInfo.getConfigs();
            // 同步横幅普通策略的展现控制数据
            if (null != normalBlocks && !normalBlocks.isEmpty()) {
                for (ThirdPartyBlockInfo.BlockConfig blockConfig : normalBlocks) {
                    if (null != blockConfig) {
                        ShowLimitHelper.syncShowLimit(
                                "banner" + blockConfig.getThirdPartyName());
                    }
                }
            }
        }
    }

    /**
     * @return 第三方广告具体信息表
     */
    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return this.thirdPartyBlockInfoMap;
    }

    /**
     * @param serverInfo 服务器信息，只保存第一次设置的值
     */
    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        if (null != serverInfo && null == this.mServerInfo) {
            this.mServerInfo = serverInfo;
        }
    }

    /**
     * @return 服务器信息
     */
    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    /**
     * Returns true while the block may still show; false for an empty id, no show-limit record, no
     * block entry, a reached limit, or a limit that is not a number.
     */
    public boolean impressionLimitNew(String blockId) {
        if (TextUtils.isEmpty(blockId)) {
            LogUtil.e(TAG, "blockId is null");
            return false;
        }
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(blockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        if (null != showLimit) {
            if (null != appBlockInfoMap && !appBlockInfoMap.isEmpty()) {
                AppBlockInfo appBlockInfo = appBlockInfoMap.get(blockId);
                if (null != appBlockInfo) {
                    try {
                        LogUtil.i(TAG, "impression: " + showLimit.getImpression() + " showLimit：" + appBlockInfo.getShowLimit());
                        // A limit of "0" means no cap, whatever the impression count.
                        if ("0".equals(appBlockInfo.getShowLimit())) {
                            return true;
                        } else if (showLimit.getImpression() >= Integer.valueOf(appBlockInfo.getShowLimit())) {
                            ReportHelper.Builder builder = new ReportHelper.Builder()
                                    .setBlockId(blockId)
                                    .setEventType("1704");
                            ReportHelper.getInstance().reportBanner(builder);
                            return false;
                        } else {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached for every case not answered above, including a caught parse failure, so unknown
        // blocks count as not allowed.
        return false;
    }
}
