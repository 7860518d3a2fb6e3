/*
 * Holds the native-ad configuration received from the server and uses it to decide whether, and
 * through which third-party platform, a native ad may be shown. The setters build the block and
 * app maps once, save the global config to preferences, and sync show-limit counters keyed
 * "native" plus the platform name, with "priorit" added for priority configs. impressionLimit and
 * judgeBlockIsAllow check a block of ours, while choosePriorBlockConfig and getNormalPlatform pick
 * a platform config by reading those maps together with ShowLimitHelper counters and NativeFactory
 * platforms. A platform status code of 2 counts as ready throughout, and both pickers leave a JSON
 * readiness summary for getReadyPlatforms.
 */
package com.valretix.core.config;

import android.annotation.SuppressLint;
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
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.factory.NativeFactory;
import com.valretix.platform.nativead.BaseNativePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeConfigManager extends ConfigProcessor {

    private static final String TAG = "ValretixAds_NativeConfigManager";
    private AdData mAdData;
    private GlobalConfig mGlobalConfig;
    /**
     * Keyed by our block id; built once by setAppBlockInfos and read by impressionLimit and
     * judgeBlockIsAllow.
     */
    private Map<String, AppBlockInfo> mAppBlockInfoMap;
    /**
     * Keyed by third-party block id, which getNormalPlatform and getCacheReady receive as
     * gameBlockId or blockId.
     */
    private Map<String, ThirdPartyBlockInfo> mThirdPartyBlockInfoMap;
    private Map<String, ThirdPartyAppInfo> mThirdPartyAppInfoMap;
    private ServerInfo mServerInfo;
    private String mOurBlockId = "";
    /**
     * JSON object string mapping each checked platform name to "true" or "false"; written by
     * choosePriorBlockConfig on every non-empty call and by getNormalPlatform only when it picks a
     * config, so it is empty until one of those runs.
     */
    private String platformMap = "";


    @Override
    public void setAdData(AdData adData) {
        // A null argument keeps the previous ad data instead of clearing it.
        if (null == adData) {
            return;
        }
        mAdData = adData;
    }

    @Override
    public AdData getAdData() {
        return mAdData;
    }

    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {
        if (null == globalConfig) {
            return;
        }
        globalConfig.setAppkey(ClientProperties.sAppKey);
        // A network type outside 0..1, e.g. -1 or 2, is replaced by DEFAULT_SUPPORT_NETWORK.
        int supportNetworkType = globalConfig.getSupportNetworkType();
        if (supportNetworkType < 0 || supportNetworkType > 1) {
            globalConfig.setSupportNetworkType(ValretixAdsConfig.DEFAULT_SUPPORT_NETWORK);
        }
        // The lifecycle is raised to at least CONFIG_LIFECYCLE, so a smaller server value is never
        // kept.
        if (globalConfig.getLifeCycle() < ValretixAdsConfig.CONFIG_LIFECYCLE) {
            globalConfig.setLifeCycle(ValretixAdsConfig.CONFIG_LIFECYCLE);
        }
        // The receive time is stamped before encoding, so the JSON saved under
        // "native_global_config" includes it, and the config is kept in memory only after it has
        // been saved.
        globalConfig.setTimeStamp(System.currentTimeMillis());
        PrefUtil.putString("native_global_config", globalConfig.encode(null).toString());
        LogUtil.d(TAG, "new globalConfig-->" + globalConfig.toString());
        mGlobalConfig = globalConfig;
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return mGlobalConfig;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> blocks) {
        // An empty list leaves any existing map unchanged.
        if (blocks.isEmpty()) {
            return;
        }
        // The map is built only on the first non-empty call, and later calls are ignored even if
        // they carry different data; entries with an empty id are skipped, and for a duplicate id
        // the later entry wins.
        if (null == mAppBlockInfoMap) {
            mAppBlockInfoMap = new HashMap<>();
            for (AppBlockInfo app : blocks) {
                if (!TextUtils.isEmpty(app.getOurBlockId())) {
                    mAppBlockInfoMap.put(app.getOurBlockId(), app);
                }
            }
            LogUtil.d(TAG, "AppBlockInfoMap-->" + mAppBlockInfoMap.toString());
        }
    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return mAppBlockInfoMap;
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> apps) {
        if (apps.isEmpty()) {
            return;
        }
        // Built once, like the app block map, keyed by platform name; entries with no name are
        // dropped and a duplicate name keeps the later entry.
        if (null == mThirdPartyAppInfoMap) {
            mThirdPartyAppInfoMap = new HashMap<>();
            for (ThirdPartyAppInfo thirdInfo : apps) {
                if (!TextUtils.isEmpty(thirdInfo.getThirdPartyName())) {
                    mThirdPartyAppInfoMap.put(thirdInfo.getThirdPartyName(), thirdInfo);
                }
            }
            LogUtil.d(TAG, "ThirdInfoMap-->" + mThirdPartyAppInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return mThirdPartyAppInfoMap;
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> blocks) {
        if (blocks.isEmpty()) {
            return;
        }
        // Built only on the first non-empty call; later lists neither change the map nor sync show
        // limits again.
        if (null == mThirdPartyBlockInfoMap) {
            mThirdPartyBlockInfoMap = new HashMap<>();
            for (ThirdPartyBlockInfo thirdBlockInfo : blocks) {
                if (!TextUtils.isEmpty(thirdBlockInfo.getBlockId())) {
                    mThirdPartyBlockInfoMap.put(thirdBlockInfo.getBlockId(), thirdBlockInfo);
                }
                // The sync runs for every block, including blocks left out of the map because
                // their id is empty.
                ShowLimitHelper.syncShowLimit(thirdBlockInfo.getBlockId());
                if (null != thirdBlockInfo.getPrioritConfig() && !thirdBlockInfo.getPrioritConfig().isEmpty()) {
                    List<ThirdPartyBlockInfo.PriorBlockConfig> configs = thirdBlockInfo.getPrioritConfig();
                    for (ThirdPartyBlockInfo.PriorBlockConfig config : configs) {
                        if (null != config) {
                            // The key must match the lookups in choosePriorBlockConfig and
                            // getCacheReady; for example, platform "abc" gives "nativeabcpriorit".
                            ShowLimitHelper.syncShowLimit("native"
                                    + config.getThirdPartyName() + "priorit");
                        }
                    }
                }
                if (null != thirdBlockInfo.getConfigs() && !thirdBlockInfo.getConfigs().isEmpty()) {
                    List<ThirdPartyBlockInfo.BlockConfig> normalConfigs = thirdBlockInfo.getConfigs();
                    for (ThirdPartyBlockInfo.BlockConfig config : normalConfigs) {
                        if (null != config) {
                            // The key must match the lookups in getNormalPlatform and
                            // getCacheReady; for example, platform "abc" gives "nativeabc".
                            ShowLimitHelper.syncShowLimit("native"
                                    + config.getThirdPartyName());
                        }
                    }
                }
            }
            LogUtil.d(TAG, "third blockInfoMap-->" + mThirdPartyBlockInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return mThirdPartyBlockInfoMap;
    }

    @Override
    public void setServerInfo(ServerInfo server) {
        // The first non-null server info is kept and later ones are ignored.
        if (null != server && null == mServerInfo) {
            mServerInfo = server;
        }
    }

    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    /**
     * 判断广告位是否超出展现限制
     *
     * @param ourBlockId 广告位id
     * @return true 未超出，false 超出
     */
    @SuppressLint("LongLogTag")
    public boolean impressionLimit(String ourBlockId) {
        // 判断服务器展现限制策略
        if (TextUtils.isEmpty(ourBlockId)) {
            LogUtil.e(TAG, "blockId is null");
            return false;
        }
        // This returns true only when a show-limit record exists and the block is in
        // mAppBlockInfoMap, so an unknown block is treated as over its limit.
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(ourBlockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        if (null != showLimit && null != mAppBlockInfoMap && !mAppBlockInfoMap.isEmpty()) {
            AppBlockInfo app = mAppBlockInfoMap.get(ourBlockId);
            if (null != app) {
                try {
                    LogUtil.i(TAG, "impression: " + showLimit.getImpression() + " showLimit："
                            + app.getShowLimit());
                    // "0" means no cap. For a cap of "5", impression 5 reports event 1704 and
                    // returns false, while impression 4 returns true.
                    if ("0".equals(app.getShowLimit())) {
                        return true;
                    } else {
                        if (showLimit.getImpression() >= Integer.valueOf(app.getShowLimit())) {
                            ReportHelper.Builder builder = new ReportHelper.Builder()
                                    .setBlockId(ourBlockId).setEventType("1704");
                            ReportHelper.getInstance().reportNative(builder);
                            return false;
                        }
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // A cap that is not a number ends up here and is treated as over the limit.
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 判断广告位是否被通过概率允许展示
     *
     * @param ourBlockId 广告位id
     * @return true 表示可展示，false 表示不能展示
     */
    public boolean judgeBlockIsAllow(String ourBlockId) {
        if (TextUtils.isEmpty(ourBlockId)) {
            return false;
        }
        if (null != mAppBlockInfoMap && !mAppBlockInfoMap.isEmpty()) {
            AppBlockInfo info = mAppBlockInfoMap.get(ourBlockId);
            if (null != info && !TextUtils.isEmpty(info.getOurBlockId())) {
                // A draw against the block's rate; a rejection is reported as event 1705, while a
                // block missing from the map returns false with no report.
                boolean flag = random(info.getRate());
                if (!flag) {
                    ReportHelper.Builder builder = new ReportHelper.Builder()
                            .setBlockId(ourBlockId).setEventType("1705");
                    ReportHelper.getInstance().reportNative(builder);
                }
                return flag;
            }
        }
        return false;
    }

    private static boolean random(double rate) {
        LogUtil.d(TAG, "广告位设置概率为: " + rate);
        // A rate of exactly 1.0 passes without drawing.
        if (rate == 1.0) {
            return true;
        } else if (rate <= 0.0 && rate > 1.0) {
            return false;
        }
        // The rate is cut down to a whole percentage, e.g. 0.25 gives 25, and nextInt(100) yields
        // 0..99, so 25 of 100 values pass; a rate of 0 gives p = 0 and never passes, and rates
        // above 1.0 give p over 100 and always pass.
        int p = (int) (rate * 100);
        LogUtil.d(TAG, "设置概率数为: " + p);
        int result = new Random().nextInt(100);
        LogUtil.d(TAG, "生成随机数为: " + result);
        if (result < p) {
            return true;
        }
        return false;
    }

    /**
     * 从优选配置中选出已就绪、未超出展示次数且序号为 1 的配置，并记录各平台的就绪状态
     *
     * @param list BlockConfig for third-party
     * @return ThirdPartyBlockInfo.PriorBlockConfig or null
     */
    public ThirdPartyBlockInfo.PriorBlockConfig choosePriorBlockConfig(List<ThirdPartyBlockInfo.PriorBlockConfig> list) {
        if (null == list || list.isEmpty()) {
            return null;
        }
        List<ThirdPartyBlockInfo.PriorBlockConfig> availableConfigs = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        for (ThirdPartyBlockInfo.PriorBlockConfig blockConfig : list) {
            String thirdName = blockConfig.getThirdPartyName();
            String thirdBlockId = blockConfig.getThirdPartyBlockId();
            // A config with no platform name is skipped and gets no entry in the summary.
            if (TextUtils.isEmpty(thirdName)) {
                continue;
            }
            // If no platform instance is found, the config is skipped and left out of the summary.
            BaseNativePlatform platform = NativeFactory.getInstance().getPlatform(thirdName, thirdBlockId);
            if (null != platform) {
                try {
                    ShowLimit limit = ShowLimitHelper.getShowLimit("native" + thirdName + "priorit");
                    int currentShow = limit.getImpression();
                    // A showNumber of 0 means unlimited; otherwise a config that has reached its
                    // count, e.g. 3 of 3, is skipped and left out of the summary.
                    if (0 != blockConfig.getShowNumber() && currentShow >= blockConfig.getShowNumber()) {
                        continue;
                    }
                    // A ready config becomes a candidate, and every platform that gets this far is
                    // recorded as "true" or "false".
                    if (platform.getStatusCode("") == 2) {
                        availableConfigs.add(blockConfig);
                        try {
                            jsonObject.put(thirdName, "true");
                        } catch (JSONException e) {
                            //ignore
                        }
                    } else {
                        try {
                            jsonObject.put(thirdName, "false");
                        } catch (JSONException e) {
                            //ignore
                        }
                    }
                } catch (NumberFormatException e) {
                    //ignore
                }
            }
        }
        // The summary is stored even when no config ends up being returned.
        platformMap = jsonObject.toString();
        if (availableConfigs.size() > 0) {
            // Only a ready candidate with index 1 is returned, so if the index-1 config is capped
            // or not ready, the result is null even when other platforms are ready.
            for (ThirdPartyBlockInfo.PriorBlockConfig config : availableConfigs) {
                if (config.getIndex() == 1) {
                    return config;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 处理优选失败的平台
     * 1.解析并判断所有平台的填充状态
     * 2.选出所有可用平台，并依据比例选出一个平台
     */
    public ThirdPartyBlockInfo.BlockConfig getNormalPlatform(String gameBlockId) {
        if (null != mThirdPartyBlockInfoMap) {
            List<ThirdPartyBlockInfo.BlockConfig> availableConfigs = new ArrayList<>();
            int failLimit = 0;
            int reportShowLimit = 0;
            JSONObject jsonObject = new JSONObject();
            // gameBlockId is looked up as a third-party block id.
            ThirdPartyBlockInfo blockInfo = mThirdPartyBlockInfoMap.get(gameBlockId);
            if (null == blockInfo) {
                LogUtil.w(TAG, gameBlockId + " not in blockinfo map ");
                return null;
            } else {
                if (null != blockInfo.getConfigs() && !blockInfo.getConfigs().isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig config : blockInfo.getConfigs()) {
                        String thirdPartyName = config.getThirdPartyName();
                        String thirdBlockId = config.getThirdBlockId();
                        BaseNativePlatform platform = NativeFactory.getInstance()
                                .getPlatform(thirdPartyName, thirdBlockId);
                        if (null != platform) {
                            try {
                                ShowLimit limit = ShowLimitHelper.getShowLimit("native" + config.getThirdPartyName());
                                int currentShow = limit.getImpression();
                                // Configs that reached their show count are counted in
                                // reportShowLimit and skipped without a summary entry.
                                if (0 != config.getShowNumber() && currentShow >= config.getShowNumber()) {
                                    reportShowLimit++;
                                    continue;
                                }
                                // Ready platforms become candidates; the rest are recorded as
                                // "false".
                                if (platform.getStatusCode("") == 2) {
                                    availableConfigs.add(config);
                                    try {
                                        jsonObject.put(config.getThirdPartyName(), "true");
                                    } catch (JSONException e) {
                                        //ignore
                                    }
                                } else {
                                    try {
                                        jsonObject.put(config.getThirdPartyName(), "false");
                                    } catch (JSONException e) {
                                        //ignore
                                    }
                                    failLimit++;
                                }
                            } catch (NumberFormatException e) {
                                //ignore
                            }
                        }
                    }
                    // If no config is both ready and under its cap, event 1702 is reported and no
                    // platform is chosen.
                    if (availableConfigs.isEmpty()) {
                        ReportHelper.Builder builder = new ReportHelper.Builder()
                                .setBlockId(gameBlockId).setEventType("1702");
                        ReportHelper.getInstance().reportNative(builder);
                        return null;
                    }
                    if (reportShowLimit == blockInfo.getConfigs().size()) {
                        ReportHelper.Builder builder = new ReportHelper.Builder()
                                .setBlockId(gameBlockId).setEventType("1706");
                        ReportHelper.getInstance().reportNative(builder);
                        return null;
                    }
                } else {
                    LogUtil.w(TAG, gameBlockId + " getConfigs is null");
                }
                // Weighted pick among the ready configs; when the block has no configs, the list
                // is empty and this yields null.
                ThirdPartyBlockInfo.BlockConfig config = chooseGenericBlockConfig(availableConfigs);
                if (null == config) {
                    return null;
                }
                // The summary is published only when a config is chosen, so a failed call leaves
                // the previous value in place.
                platformMap = jsonObject.toString();
                return config;
            }
        }
        return null;
    }

    /**
     * 根据比例选取平台
     */
    private ThirdPartyBlockInfo.BlockConfig chooseGenericBlockConfig(List<ThirdPartyBlockInfo.BlockConfig> configList) {
        if (null == configList || configList.isEmpty()) {
            return null;
        }
        // A single candidate is returned without looking at its rate.
        if (configList.size() == 1) {
            return configList.get(0);
        }
        double total = 0;
        int weight = 0;
        try {
            int[] rates = new int[configList.size()];
            int item = configList.size();
            int i = 0;
            // Builds cumulative percentage bounds; for example, rates 0.25 and 0.75 give [25, 100]
            // and a weight of 100.
            for (i = 0; i < item; i++) {
                total += configList.get(i).getRate();
                rates[i] = (int) (total * 100);
                weight = rates[i];
            }
            // The position falls in 0..weight-1, and the first bound above it wins: 0..24 picks
            // the first config and 25..99 the second. A total weight of 0 makes nextInt throw
            // IllegalArgumentException, which is caught and yields null.
            int position = new Random().nextInt(weight);
            for (i = 0, item = rates.length; i < item; i++) {
                if (position < rates[i]) {
                    return configList.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据blockId判断第三方平台广告是否缓存就绪
     *
     * @return true ready, false not ready
     */
    public boolean getCacheReady(String blockId) {
        if (TextUtils.isEmpty(blockId)) {
            return false;
        }
        if (null == mThirdPartyBlockInfoMap || mThirdPartyBlockInfoMap.isEmpty()) {
            LogUtil.e(TAG, "blockInfoMap is null");
            return false;
        }
        // A block missing from the map returns false without any report.
        ThirdPartyBlockInfo blockInfo = mThirdPartyBlockInfoMap.get(blockId);
        int failLimit;
        if (null == blockInfo) {
            LogUtil.d(TAG, "blockInfomap doesn't have this gameBlockId");
        } else {
            // Priority configs are checked first: any ready platform that is uncapped (showNumber
            // 0) or below its "priorit" counter's cap makes the block ready.
            List<ThirdPartyBlockInfo.PriorBlockConfig> priorConfigs = blockInfo.getPrioritConfig();
            if (null != priorConfigs && !priorConfigs.isEmpty()) {
                for (ThirdPartyBlockInfo.PriorBlockConfig config : priorConfigs) {
                    String thirdPartyName = config.getThirdPartyName();
                    String thirdBlockId = config.getThirdPartyBlockId();
                    if (TextUtils.isEmpty(thirdPartyName)) {
                        continue;
                    }
                    BaseNativePlatform platform = NativeFactory.getInstance()
                            .getPlatform(thirdPartyName, thirdBlockId);
                    if (null != platform && platform.getStatusCode("") == 2) {
                        if (0 == config.getShowNumber()) {
                            return true;
                        }
                        try {
                            ShowLimit limit = ShowLimitHelper.getShowLimit("native" + thirdPartyName + "priorit");
                            if (null != limit && limit.getImpression() < config.getShowNumber()) {
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            // Normal configs follow the same rule, using the counter key without "priorit".
            List<ThirdPartyBlockInfo.BlockConfig> configs = blockInfo.getConfigs();
            if (null != configs && !configs.isEmpty()) {
                failLimit = 0;
                for (ThirdPartyBlockInfo.BlockConfig config : configs) {
                    String thirdPartyName = config.getThirdPartyName();
                    String thirdBlockId = config.getThirdBlockId();
                    if (!TextUtils.isEmpty(thirdPartyName)) {
                        BaseNativePlatform platform = NativeFactory.getInstance()
                                .getPlatform(thirdPartyName, thirdBlockId);
                        if (null != platform && platform.getStatusCode("") == 2) {
                            if (0 == config.getShowNumber()) {
                                return true;
                            } else {
                                //先判断服务器限制
                                ShowLimit limit = ShowLimitHelper.getShowLimit("native" + config.getThirdPartyName());
                                if (null != limit && limit.getImpression() < config.getShowNumber()) {
                                    LogUtil.i(TAG, config.getThirdPartyName() + " is ready");
                                    return true;
                                }
                            }
                            // failLimit counts only platforms that are ready but have reached
                            // their cap.
                            failLimit++;
                        }
                    } else {
                        LogUtil.e(TAG, "blockId：" + blockId + "  config Third name is null");
                    }
                }
                // When every normal config is ready but capped, e.g. 2 configs both at their
                // limit, event 1706 is reported instead of 1702.
                if (failLimit == configs.size()) {
                    ReportHelper.Builder builder = new ReportHelper.Builder()
                            .setBlockId(blockId).setEventType("1706");
                    ReportHelper.getInstance().reportNative(builder);
                    return false;
                }
            } else {
                LogUtil.e(TAG, "blockId：" + blockId + " doen't have ad config");
            }

            // Every other not-ready outcome, including a block with no configs, reports event
            // 1702.
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setBlockId(blockId).setEventType("1702");
            ReportHelper.getInstance().reportNative(builder);
        }
        return false;
    }

    public String getOurBlockId() {
        return mOurBlockId;
    }

    public void setOurBlockId(String ourBlockId) {
        mOurBlockId = ourBlockId;
    }

    /**
     * Returns the JSON readiness summary from the most recent selection, or an empty string before
     * any selection.
     */
    public String getReadyPlatforms(){
        return platformMap;
    }
}
