/*
 * Holds the video ad configuration received for the app and uses it to decide whether a video ad
 * may be shown, and from which third-party platform. The setters fill the global config, the app's
 * block map, the platform credential map and the per-block third-party map. Each of the three maps
 * is built only on the first call with a non-empty list, and later lists are ignored.
 * setThirdPartyBlockInfos also syncs impression counters in ShowLimitHelper under keys built from
 * block ids and "video"+platform name, with "priorit" appended for prior configs, and the
 * selection and readiness methods read those same keys back. The getNotReady methods find or
 * create platforms through VideoFactory so they can be loaded, while choosePriorBlockConfig,
 * chooseLuckyPlatformNew and getCacheReady check cache readiness and show caps and keep the last
 * readiness snapshot as a JSON string.
 */
package com.valretix.core.config;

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
import com.valretix.factory.VideoFactory;
import com.valretix.platform.video.BaseVideoPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoConfigManager extends ConfigProcessor {
    private static final String TAG = "ValretixAds_VideoConfigManager";
    /**
     * 视频的广告位信息
     */
    private AdData mAdData;
    /**
     * 全局配置
     */
    private GlobalConfig mGlobalConfig;
    /**
     * APP配置的广告位信息(每块ID对应一个实体)
     */
    private Map<String, AppBlockInfo> mAppBlockInfoMap;
    /**
     * 第三方平台信息的Map(key:第三方名称，value:第三方平台信息)
     */
    private Map<String, ThirdPartyAppInfo> mThirdPartyAppInfoMap;
    /**
     * 第三方广告位配置信息Map(key:广告位，value:第三方配置信息实体)
     */
    private Map<String, ThirdPartyBlockInfo> mThirdPartyBlockConfigMap;
    /**
     * 记录当前就绪的平台信息
     */
    private String mReadyPlatformMap = "";
    /**
     * 服务器时间等信息
     */
    private ServerInfo mServerInfo;

    @Override
    public void setAdData(AdData data) {
        // A null config is ignored, so the previous AdData stays in place.
        if (null == data) {
            return;
        }
        mAdData = data;
    }

    @Override
    public AdData getAdData() {
        return mAdData;
    }

    /**
     * Normalizes a new global config before keeping it: the app key is overwritten with the
     * client's key, a network type outside 0..1 falls back to the default, and a lifecycle below
     * the configured minimum is raised to it. Null input leaves the current config untouched.
     */
    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {
        if (null == globalConfig) {
            return;
        }
        // 设置APPKEY
        globalConfig.setAppkey(ClientProperties.sAppKey);
        // 将网络类型的非法值设置为默认值
        int netType = globalConfig.getSupportNetworkType();
        // Only 0 and 1 are accepted; for example 2 or -1 is replaced by DEFAULT_SUPPORT_NETWORK.
        if (netType < 0 || netType > 1) {
            globalConfig.setSupportNetworkType(ValretixAdsConfig.DEFAULT_SUPPORT_NETWORK);
        }
        // 保障展示次数限制的周期，不得少于30分钟
        if (globalConfig.getLifeCycle() < ValretixAdsConfig.CONFIG_LIFECYCLE) {
            globalConfig.setLifeCycle(ValretixAdsConfig.CONFIG_LIFECYCLE);
        }
        // 记录时间，保存配置并放入内存
        globalConfig.setTimeStamp(System.currentTimeMillis());
        // The timestamp is set first so the JSON persisted under "video_global_config" carries the
        // time this config was accepted.
        PrefUtil.putString("video_global_config", globalConfig.encode(null).toString());
        LogUtil.d(TAG, "new globalConfig-->" + globalConfig.toString());
        // The in-memory copy is replaced only after it has been persisted.
        mGlobalConfig = globalConfig;
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return mGlobalConfig;
    }

    /**
     * Builds the block map keyed by our block id, once: while the map exists, later lists are
     * ignored, and an empty list leaves it null so a later call can still build it. The list must
     * not be null, since isEmpty is called on it. Entries with an empty id are dropped, and for a
     * duplicate id the later entry wins.
     */
    @Override
    public void setAppBlockInfos(List<AppBlockInfo> blockInfos) {
        if (blockInfos.isEmpty()) {
            return;
        }
        if (null == mAppBlockInfoMap) {
            mAppBlockInfoMap = new HashMap<String, AppBlockInfo>();
            for (AppBlockInfo blockInfo : blockInfos) {
                if (!TextUtils.isEmpty(blockInfo.getOurBlockId())) {
                    mAppBlockInfoMap.put(blockInfo.getOurBlockId(), blockInfo);
                }
            }
            LogUtil.d(TAG, "AppBlockInfoMap-->" + mAppBlockInfoMap.toString());
        }
    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return mAppBlockInfoMap;
    }

    /**
     * Same one-time build as setAppBlockInfos, keyed by platform name in a ConcurrentHashMap;
     * getThirdPartyAppInfo and the choose methods read credentials and names from it.
     */
    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> appInfos) {
        if (appInfos.isEmpty()) {
            return;
        }
        if (null == mThirdPartyAppInfoMap) {
            mThirdPartyAppInfoMap = new ConcurrentHashMap<String, ThirdPartyAppInfo>();
            for (ThirdPartyAppInfo appInfo : appInfos) {
                if (!TextUtils.isEmpty(appInfo.getThirdPartyName())) {
                    mThirdPartyAppInfoMap.put(appInfo.getThirdPartyName(), appInfo);
                }
            }
            LogUtil.d(TAG, "ThirdInfoMap-->" + mThirdPartyAppInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return mThirdPartyAppInfoMap;
    }

    /**
     * Builds the per-block third-party map once and, for every incoming entry, syncs the
     * impression counters that later cap selection: one keyed by the block id, one per prior
     * config as "video"+name+"priorit", and one per generic config as "video"+name. The sync runs
     * for each entry even when its block id is empty and the entry is left out of the map.
     */
    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos) {
        if (thirdPartyBlockInfos.isEmpty()) {
            LogUtil.i(TAG, "Return: thirdPartyBlockInfos is empty");
            return;
        }
        if (null == mThirdPartyBlockConfigMap) {
            mThirdPartyBlockConfigMap = new ConcurrentHashMap<String, ThirdPartyBlockInfo>();
            for (ThirdPartyBlockInfo thirdPartyBlockInfo : thirdPartyBlockInfos) {
                if (!TextUtils.isEmpty(thirdPartyBlockInfo.getBlockId())) {
                    // 以广告位为KEY，放入第三方配置列表
                    mThirdPartyBlockConfigMap.put(thirdPartyBlockInfo.getBlockId(), thirdPartyBlockInfo);
                }
                // 保存广告位显示次数
                ShowLimitHelper.syncShowLimit(thirdPartyBlockInfo.getBlockId());
                // 保存优先策略的数据信息
                List<ThirdPartyBlockInfo.PriorBlockConfig> prioritConfigs = thirdPartyBlockInfo.getPrioritConfig();
                if (null != prioritConfigs && !prioritConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.PriorBlockConfig bConfig : prioritConfigs) {
                        if (null != bConfig) {
                            // This key format has to match the one read in choosePriorBlockConfig
                            // and getCacheReady, or the prior caps would be checked against
                            // different counters.
                            ShowLimitHelper.syncShowLimit("video" + bConfig.getThirdPartyName() + "priorit");
                        }
                    }
                }
                List<ThirdPartyBlockInfo.BlockConfig> configList = thirdPartyBlockInfo.getConfigs();
                if (null != configList && !configList.isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig bConfig : configList) {
                        if (null != bConfig) {
                            // Generic configs use "video"+name without the suffix, read back by
                            // chooseLuckyPlatformNew and getCacheReady; for example platform "X"
                            // gives "videoX" here and "videoXpriorit" for its prior counter.
                            ShowLimitHelper.syncShowLimit("video" + bConfig.getThirdPartyName());
                        }
                    }
                }
            }
            LogUtil.d(TAG, "third blockInfoMap-->" + mThirdPartyBlockConfigMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return mThirdPartyBlockConfigMap;
    }

    @Override
    public void setServerInfo(ServerInfo serverInfo) {
        // Keeps only the first non-null ServerInfo; later ones are ignored.
        if (null != serverInfo && null == mServerInfo) {
            mServerInfo = serverInfo;
        }
    }

    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    /**
     * 获取应用信息，平台特定对象
     *
     * @param thirdPartyName 第三方名称
     */
    private ThirdPartyAppInfo getThirdPartyAppInfo(String thirdPartyName) {
        // Returns null for an empty name, a missing or empty map, or an unknown name, so callers
        // need only one null check.
        ThirdPartyAppInfo thirdPartyAppInfo = null;
        if (!TextUtils.isEmpty(thirdPartyName)) {
            if (mThirdPartyAppInfoMap != null && !mThirdPartyAppInfoMap.isEmpty()) {
                if (mThirdPartyAppInfoMap.containsKey(thirdPartyName)) {
                    thirdPartyAppInfo = mThirdPartyAppInfoMap.get(thirdPartyName);
                }
            }
        }
        return thirdPartyAppInfo;
    }


    /**
     * 获取未加载的优先配置信息
     */
    public List<ThirdPartyBlockInfo.PriorBlockConfig> getNotReadyPriorBlockConfig() {
        // Collects prior configs whose platform still needs loading, across all blocks, at most
        // one per platform name. A platform found in VideoFactory is listed unless its status code
        // is 1 or 2. A platform not yet created is created from its app key and secret and listed,
        // while a name with no app info is neither created nor listed. An empty list is returned
        // when no block map is set.
        List<ThirdPartyBlockInfo.PriorBlockConfig> results = new ArrayList<ThirdPartyBlockInfo.PriorBlockConfig>();
        if (null == mThirdPartyBlockConfigMap || mThirdPartyBlockConfigMap.isEmpty()) {
            LogUtil.e(TAG, "The third-party block config map is empty.");
            return results;
        }
        Set<String> keys = mThirdPartyBlockConfigMap.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            ThirdPartyBlockInfo blockInfo = mThirdPartyBlockConfigMap.get(key);
            if (null != blockInfo) {
                List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs = blockInfo.getPrioritConfig();
                if (null != priorBlockConfigs && !priorBlockConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.PriorBlockConfig bConfig : priorBlockConfigs) {
                        if (!TextUtils.isEmpty(bConfig.getThirdPartyName())) {
                            // 若已存在，则不再重复加入列表
                            String pName = bConfig.getThirdPartyName();
                            // Deduplication looks only at configs already added, so a platform
                            // whose first entry was ready is checked again for its next block id.
                            if (isPriorConfigExist(results, pName)) {
                                continue;
                            }

                            BaseVideoPlatform basePlatform =
                                    VideoFactory.getInstance().getPlatform(pName, bConfig.getThirdPartyBlockId());
                            if (null != basePlatform) {
                                int status = basePlatform.getStatusCode();
                                // 状态码1、2以外的平台视为未就绪
                                if (status != 1 && status != 2) {
                                    results.add(bConfig);
                                }
                            } else {
                                ThirdPartyAppInfo appInfo = getThirdPartyAppInfo(pName);
                                if (null != appInfo) {
                                    // The config is listed right after creation, without looking
                                    // at the new platform's status.
                                    VideoFactory.getInstance().createPlatform(pName,
                                            appInfo.getThirdPartyAppkey(), appInfo.getThirdPartyAppsecret(), bConfig.getThirdPartyBlockId());
                                    results.add(bConfig);
                                }
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * 指定的优先配置是否存在列表中
     */
    private boolean isPriorConfigExist(List<ThirdPartyBlockInfo.PriorBlockConfig> results, String pName) {
        // Linear search by exact, case-sensitive name; an empty list or an empty name yields
        // false.
        boolean isExist = false;
        if (null != results && !results.isEmpty()) {
            if (!TextUtils.isEmpty(pName)) {
                for (ThirdPartyBlockInfo.PriorBlockConfig config : results) {
                    if (pName.equals(config.getThirdPartyName())) {
                        isExist = true;
                        break;
                    }
                }
            }
        }
        return isExist;
    }

    /**
     * 获取未加载的通用配置信息
     */
    public List<ThirdPartyBlockInfo.BlockConfig> getNotReadyGenericBlockConfig() {
        // Same walk as getNotReadyPriorBlockConfig but over generic configs; names are
        // deduplicated only among the configs already added.
        List<ThirdPartyBlockInfo.BlockConfig> results = new ArrayList<ThirdPartyBlockInfo.BlockConfig>();
        if (null == mThirdPartyBlockConfigMap || mThirdPartyBlockConfigMap.isEmpty()) {
            LogUtil.e(TAG, "Third map is isEmpty");
            return results;
        }

        Set<String> keys = mThirdPartyBlockConfigMap.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            ThirdPartyBlockInfo blockInfo = mThirdPartyBlockConfigMap.get(key);
            if (null != blockInfo) {
                List<ThirdPartyBlockInfo.BlockConfig> blockConfigs = blockInfo.getConfigs();
                if (null != blockConfigs && !blockConfigs.isEmpty()) {
                    for (ThirdPartyBlockInfo.BlockConfig bConfig : blockConfigs) {
                        if (!TextUtils.isEmpty(bConfig.getThirdPartyName())) {
                            String cName = bConfig.getThirdPartyName();
                            // 若已存在，则不再重复加入列表
                            if (isGenericConfigExist(results, cName)) {
                                continue;
                            }
                            // Generic configs name their platform's block with getThirdBlockId,
                            // while prior configs use getThirdPartyBlockId.
                            BaseVideoPlatform basePlatform =
                                    VideoFactory.getInstance().getPlatform(cName, bConfig.getThirdBlockId());
                            if (null != basePlatform) {
                                int status = basePlatform.getStatusCode();
                                // 状态码1、2以外的平台视为未就绪
                                if (status != 1 && status != 2) {
                                    results.add(bConfig);
                                }
                            } else {
                                ThirdPartyAppInfo appInfo = getThirdPartyAppInfo(cName);
                                if (null != appInfo) {
                                    VideoFactory.getInstance().createPlatform(cName,
                                            appInfo.getThirdPartyAppkey(), appInfo.getThirdPartyAppsecret(), bConfig.getThirdBlockId());
                                    results.add(bConfig);
                                }
                            }
                        }
                    }
                } else {
                    LogUtil.i(TAG, "The 'configs' is null or empty.");
                }
            }
        }
        return results;
    }

    /**
     * Generic counterpart of isPriorConfigExist: an exact name match against the configs already
     * collected, false for an empty list or name.
     */
    private boolean isGenericConfigExist(List<ThirdPartyBlockInfo.BlockConfig> results, String cName) {
        boolean isExist = false;
        if (null != results && !results.isEmpty()) {
            if (!TextUtils.isEmpty(cName)) {
                for (ThirdPartyBlockInfo.BlockConfig config : results) {
                    if (cName.equals(config.getThirdPartyName())) {
                        isExist = true;
                        break;
                    }
                }
            }
        }
        return isExist;
    }

    /**
     * 按比例从已加载的平台中选择第三方的广告位配置
     */
    private ThirdPartyBlockInfo.BlockConfig chooseThirdPartyBlockConfig(
            List<ThirdPartyAppInfo> thirdPartyAppInfos, List<ThirdPartyBlockInfo.BlockConfig> configs) {
        // Picks one generic config by a weighted random draw among configs whose platform name
        // appears, ignoring case, in the ready app info list. Null is returned when either list is
        // empty or when the draw cannot be made.
        if (null == thirdPartyAppInfos || thirdPartyAppInfos.isEmpty()) {
            return null;
        }
        if (null == configs || configs.isEmpty()) {
            return null;
        }
        // A single config is returned directly, without checking its name against the ready list.
        if (configs.size() == 1) {
            return configs.get(0);
        }
        // Only configs with a ready platform take part in the draw, and they keep their order from
        // configs.
        List<ThirdPartyBlockInfo.BlockConfig> results = new ArrayList<ThirdPartyBlockInfo.BlockConfig>();
        for (ThirdPartyBlockInfo.BlockConfig config : configs) {
            for (ThirdPartyAppInfo appInfo : thirdPartyAppInfos) {
                if (appInfo.getThirdPartyName().equalsIgnoreCase(config.getThirdPartyName())) {
                    results.add(config);
                }
            }
        }

        ThirdPartyBlockInfo.BlockConfig blockConfig = null;
        try {
            // 定义数组，保存概率。
            int[] counts = new int[results.size()];
            int allProbabilities = 0;
            double probabilities = 0;
            // 遍历配置，算出总概率和所占范围，0~1
            for (int i = 0, len = results.size(); i < len; i++) {
                ThirdPartyBlockInfo.BlockConfig bConfig = results.get(i);
                probabilities += bConfig.getRate();
                counts[i] = (int) (probabilities * 100);
                allProbabilities = counts[i];
            }
            // 生成随机数
            Random random = new Random();
            // 随机在总概率中取一个值
            int result = random.nextInt(allProbabilities);
            for (int i = 0, len = counts.length; i < len; i++) {
                if (result < counts[i]) {
                    blockConfig = results.get(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blockConfig;
    }

    /**
     * @param blockId 广告位ID
     * @return true 还可以继续展示   false不能继续展示
     */
    public boolean impressionLimitNew(String blockId) {
        // Returns whether the block may still be shown under the app's own per-block show limit.
        // Every failure gives false: an empty id, no counter for the block, no block map, an
        // unknown block or a non-numeric limit.
        if (TextUtils.isEmpty(blockId)) {
            LogUtil.e(TAG, "blockId is null");
            return false;
        }
        ShowLimit showLimit = ShowLimitHelper.getShowLimit(blockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        if (null == showLimit) {
            return false;
        }
        if (mAppBlockInfoMap == null || mAppBlockInfoMap.isEmpty()) {
            return false;
        }
        AppBlockInfo blockInfo = mAppBlockInfoMap.get(blockId);
        if (null != blockInfo) {
            try {
                LogUtil.i(TAG, "This block impressions: " + showLimit.getImpression() + ", display limit：" + blockInfo.getShowLimit());
                // 展示次数为0则不限次展示
                if ("0".equals(blockInfo.getShowLimit())) {
                    return true;
                }
                // 当前显示次数达到APP显示次数，则不能再展示
                if (showLimit.getImpression() >= Integer.valueOf(blockInfo.getShowLimit())) {
                    // For example, a limit of "3" with 3 recorded impressions is reached, so event
                    // 1704 is reported and false returned; with 2 impressions it returns true.
                    ReportHelper.Builder builder = new ReportHelper.Builder()
                            .setBlockId(blockId)
                            .setEventType("1704");
                    ReportHelper.getInstance().reportVideo(builder);
                    return false;
                } else {
                    return true;
                }
            } catch (NumberFormatException e) {
                // A limit string that Integer.valueOf cannot parse ends here and falls through to
                // false.
                e.printStackTrace();
            }
        } else {
            LogUtil.e(TAG, "This block(" + blockId + ") can not be found.");
        }
        return false;
    }

    /**
     * 判断当前广告位是否在放量中
     *
     * @param blockId 当前广告位ID
     */
    public boolean judgeBlockIsAllowNew(String blockId) {
        // Rolls the block's rate to decide whether this request may proceed. The block must be
        // known and carry a non-empty our-block id. A losing roll reports event 1705, while a
        // missing block returns false without reporting.
        if (TextUtils.isEmpty(blockId)) {
            return false;
        }
        if (mAppBlockInfoMap == null || mAppBlockInfoMap.isEmpty()) {
            return false;
        }
        AppBlockInfo blockInfo = mAppBlockInfoMap.get(blockId);
        if (null != blockInfo) {
            String blockId_ = blockInfo.getOurBlockId();
            if (TextUtils.isEmpty(blockId_)) {
                return false;
            }
            if (random(blockInfo.getRate())) {
                return true;
            } else {
                ReportHelper.Builder builder = new ReportHelper.Builder()
                        .setBlockId(blockId)
                        .setEventType("1705");
                ReportHelper.getInstance().reportVideo(builder);
            }
        }
        return false;
    }

    /**
     * Returns true with about rate*100 percent chance, rounded down to whole percent; for example
     * 0.25 passes for draws 0..24 of 0..99. A rate of exactly 1 short-circuits to true, a rate of
     * 0 or below never passes, and a rate above 1 always passes.
     */
    private static boolean random(double rate) {
        if (rate == 1) {
            return true;
        } else if (rate <= 0 && rate > 1) {
            return false;
        }
        return new Random().nextInt(100) < (int) (rate * 100);
    }

    /**
     * 从优先配置中，选择可用的第三方对象
     *
     * @param priorBlockConfigs 优先配置列表
     * @return PriorBlockConfig
     */
    public ThirdPartyBlockInfo.PriorBlockConfig choosePriorBlockConfig(
            List<ThirdPartyBlockInfo.PriorBlockConfig> priorBlockConfigs) {
        // Returns the cached, uncapped prior config with the smallest index, or null. A named
        // config with a non-zero show number is dropped once its "video"+name+"priorit" counter
        // reaches that number; the rest are checked for a cached ad on their own block id.
        if (null == priorBlockConfigs || priorBlockConfigs.isEmpty()) {
            return null;
        }
        List<ThirdPartyBlockInfo.PriorBlockConfig> results = new ArrayList<ThirdPartyBlockInfo.PriorBlockConfig>();
        // Records each checked platform's readiness as "true" or "false"; a repeated name keeps
        // the last value written.
        JSONObject jsonObject = new JSONObject();
        for (ThirdPartyBlockInfo.PriorBlockConfig bConfig : priorBlockConfigs) {
            String pName = bConfig.getThirdPartyName();
            // 为空则直接跳过
            if (TextUtils.isEmpty(pName)) {
                continue;
            }
            // 该平台是否达到展示的最大限制数
            if (0 != bConfig.getShowNumber()) {
                ShowLimit showLimit = ShowLimitHelper.getShowLimit("video" + pName + "priorit");
                // 达到上限后，不再添加进展示列表
                if (showLimit.getImpression() >= bConfig.getShowNumber()) {
                    continue;
                }
            }

            boolean cacheReady = VideoFactory.getInstance()
                    .getCacheReady(pName, bConfig.getThirdPartyBlockId());
            if (cacheReady) {
                try {
                    jsonObject.put(pName, "true");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                results.add(bConfig);
            } else {
                try {
                    jsonObject.put(pName, "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The snapshot is stored even when nothing is ready, unlike chooseLuckyPlatformNew, which
        // stores its snapshot only when it returns a platform.
        mReadyPlatformMap = jsonObject.toString();
        if (results.size() > 0) {
            try {
                // 排序，升序
                Collections.sort(results, new Comparator<ThirdPartyBlockInfo.PriorBlockConfig>() {
                    @Override
                    public int compare(ThirdPartyBlockInfo.PriorBlockConfig lhs,
                                       ThirdPartyBlockInfo.PriorBlockConfig rhs) {
                        if (lhs.getIndex() > rhs.getIndex()) {
                            return 1;
                        } else if (lhs.getIndex() == rhs.getIndex()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results.get(0);
        }
        return null;
    }

    /**
     * 选择第三方的广告位配置，优先已加载的
     *
     * @param blockId 广告位ID
     */
    public ThirdPartyAppInfo chooseLuckyPlatformNew(String blockId) {
        // Picks a platform for the block from its generic configs. Each config under its show cap
        // and with a cached ad contributes its app info, then chooseThirdPartyBlockConfig draws by
        // rate among those platforms. All three maps must be set and the block must have an entry,
        // otherwise null is returned.
        if (TextUtils.isEmpty(blockId)) {
            return null;
        }
        if (null == mAppBlockInfoMap || mAppBlockInfoMap.isEmpty()) {
            return null;
        }
        if (null == mThirdPartyBlockConfigMap || mThirdPartyBlockConfigMap.isEmpty()) {
            return null;
        }
        if (null == mThirdPartyAppInfoMap || mThirdPartyAppInfoMap.isEmpty()) {
            return null;
        }
        List<ThirdPartyAppInfo> results = new ArrayList<ThirdPartyAppInfo>();
        JSONObject jsonObject = new JSONObject();
        ThirdPartyBlockInfo info = mThirdPartyBlockConfigMap.get(blockId);
        if (null != info) {
            if (null == info.getConfigs() || info.getConfigs().isEmpty()) {
                LogUtil.w(TAG, blockId + " getConfigs is null");
            } else {
                for (ThirdPartyBlockInfo.BlockConfig bConfig : info.getConfigs()) {
                    // The key "video"+name matches the counter synced in setThirdPartyBlockInfos,
                    // and a show number of 0 skips the cap check.
                    ShowLimit showLimit = ShowLimitHelper.getShowLimit("video" + bConfig.getThirdPartyName());
                    if (0 != bConfig.getShowNumber()) {
                        if (showLimit.getImpression() >= bConfig.getShowNumber()) {
                            continue;
                        }
                    }
                    boolean cacheReady = VideoFactory.getInstance()
                            .getCacheReady(bConfig.getThirdPartyName(), bConfig.getThirdBlockId());
                    if (cacheReady) {
                        // Readiness is recorded even when no app info exists for the name, but
                        // such a platform cannot be drawn.
                        ThirdPartyAppInfo appInfo = mThirdPartyAppInfoMap.get(bConfig.getThirdPartyName());
                        if (null != appInfo) {
                            results.add(appInfo);
                        }
                        try {
                            jsonObject.put(bConfig.getThirdPartyName(), "true");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            jsonObject.put(bConfig.getThirdPartyName(), "false");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            LogUtil.w(TAG, blockId + " not in blockinfo map ");
            return null;
        }
        // The draw runs over the block's full config list, and configs whose platform was not
        // collected above are filtered out inside it. The exception is a list holding a single
        // config, which is returned as is once at least one platform was collected.
        ThirdPartyBlockInfo.BlockConfig blockConfig = chooseThirdPartyBlockConfig(results, mThirdPartyBlockConfigMap.get(blockId).getConfigs());
        String choseThirdPartyPlatform = "";
        if (null != blockConfig) {
            // The chosen name is mapped back to its app info, and the snapshot is saved only on
            // this success path.
            ThirdPartyAppInfo appInfo = mThirdPartyAppInfoMap.get(blockConfig.getThirdPartyName());
            if (null != appInfo && !TextUtils.isEmpty(appInfo.getThirdPartyName())) {
                choseThirdPartyPlatform = appInfo.getThirdPartyName();
                LogUtil.d(TAG, "choseThirdPartyPlatform：" + choseThirdPartyPlatform);
                mReadyPlatformMap = jsonObject.toString();
                return appInfo;
            }
        }
        return null;
    }

    /**
     * 增强处理后的查询缓存结果，此方法会上报广告位不可用信息
     *
     * @param blockId 当前广告位ID
     * @return true:可以播放，否则不能播放
     */
    public boolean getCacheReady(String blockId) {
        // Tells whether the block can play now. Prior configs are checked first in list order,
        // then generic configs, and the first cached platform with no cap, or with its counter
        // under the cap, wins. If the generic pass finds nothing, event 1706 is reported when
        // every generic config was cached but capped, and 1702 otherwise.
        if (TextUtils.isEmpty(blockId)) {
            LogUtil.e(TAG, "Our block id is empty or null.");
            return false;
        }

        if (mThirdPartyBlockConfigMap == null || mThirdPartyBlockConfigMap.isEmpty()) {
            LogUtil.e(TAG, "Third-party block config information is null.");
            return false;
        }

        ThirdPartyBlockInfo thirdPartyBlockInfo = mThirdPartyBlockConfigMap.get(blockId);
        if (null != thirdPartyBlockInfo) {
            List<ThirdPartyBlockInfo.PriorBlockConfig> prioritConfig = thirdPartyBlockInfo.getPrioritConfig();
            if (null != prioritConfig && !prioritConfig.isEmpty()) {
                for (ThirdPartyBlockInfo.PriorBlockConfig pbc : prioritConfig) {
                    String thirdPartyName = pbc.getThirdPartyName();
                    if (TextUtils.isEmpty(thirdPartyName)) {
                        continue;
                    }
                    // Prior configs use the "priorit" counter; a reached cap only moves on to the
                    // next config, and prior failures report nothing on their own.
                    boolean cacheReady = VideoFactory.getInstance().
                            getCacheReady(thirdPartyName, pbc.getThirdPartyBlockId());
                    if (cacheReady) {
                        int showNumber = pbc.getShowNumber();
                        // 无限制，则直接返回true让其调用第三方平台的展示接口
                        if (0 == showNumber) {
                            LogUtil.i(TAG, "The platform " + thirdPartyName + " has been cached successfully!");
                            return true;
                        }
                        // 是否达到展示的最大限制数
                        ShowLimit showLimit =
                                ShowLimitHelper.getShowLimit("video" + thirdPartyName + "priorit");
                        // 未达到上限，则可以展示
                        if (null != showLimit && showLimit.getImpression() < showNumber) {
                            LogUtil.i(TAG, "The platform " + thirdPartyName + " has been cached successfully!");
                            return true;
                        }
                        LogUtil.d(TAG, "The platform " + thirdPartyName + "'s display times reach the upper limit of display");
                    }
                }
            } else {
                LogUtil.d(TAG, "No prior block config was found, the block id is " + blockId);
            }

            // Counts generic configs that were cached but capped, including those with no counter;
            // empty names and uncached platforms do not count. For example, three configs, two
            // capped and one not cached, give 2 of 3 and report 1702.
            int counter = 0;
            List<ThirdPartyBlockInfo.BlockConfig> configs = thirdPartyBlockInfo.getConfigs();
            if (null != configs && !configs.isEmpty()) {
                for (ThirdPartyBlockInfo.BlockConfig config : configs) {
                    String thirdPartyName = config.getThirdPartyName();
                    if (TextUtils.isEmpty(thirdPartyName)) {
                        continue;
                    }
                    boolean cacheReady = VideoFactory.getInstance().
                            getCacheReady(thirdPartyName, config.getThirdBlockId());
                    if (cacheReady) {
                        int showNumber = config.getShowNumber();
                        // 无限制，则直接返回true让其调用第三方平台的展示接口
                        if (0 == showNumber) {
                            LogUtil.i(TAG, "The platform " + thirdPartyName + " has been cached successfully!");
                            return true;
                        }
                        // 是否达到展示的最大限制数
                        ShowLimit showLimit = ShowLimitHelper.getShowLimit("video" + thirdPartyName);
                        // 未达到上限，则可以展示
                        if (null != showLimit && showLimit.getImpression() < showNumber) {
                            LogUtil.i(TAG, "The platform " + thirdPartyName + " has been cached successfully!");
                            return true;
                        }
                        counter++;
                        LogUtil.d(TAG, "The platform " + thirdPartyName + "'s display times reach the upper limit of display");
                    }
                }
                if (counter == configs.size()) {
                    // 全部达到限制
                    ReportHelper.Builder builder = new ReportHelper.Builder()
                            .setBlockId(blockId)
                            .setEventType("1706");
                    ReportHelper.getInstance().reportVideo(builder);
                } else {
                    ReportHelper.Builder builder = new ReportHelper.Builder()
                            .setBlockId(blockId)
                            .setEventType("1702");
                    ReportHelper.getInstance().reportVideo(builder);
                }
            } else {
                // With no generic configs, nothing is reported, even if prior configs were all
                // capped.
                LogUtil.e(TAG, "No generic block config was found, the block id is " + blockId);
            }
        } else {
            LogUtil.e(TAG, "No block information was found, the block id is " + blockId);
        }
        return false;
    }

    /**
     * Returns the last readiness snapshot written by choosePriorBlockConfig or
     * chooseLuckyPlatformNew, a JSON object string mapping platform name to "true" or "false". It
     * is empty until one of them stores it.
     */
    public String getReadyPlatforms() {
        return mReadyPlatformMap;
    }
}
