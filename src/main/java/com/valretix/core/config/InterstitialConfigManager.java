/*
 * Holds the interstitial ad configuration (global settings, our block infos, third-party app
 * infos, third-party block infos and server info) and uses it to decide which third-party platform
 * serves a block. The three list setters build their maps only once, and setThirdPartyBlockInfos
 * also syncs the show counts that the selection methods later read under matching keys.
 * getNotReadyPrior and getNotReadyNormal find platforms to create or reload. chosePriorBlockConfig
 * picks the lowest index and choseLuckyPlatform picks by weighted chance, both among platforms
 * with status 2 that are under their show cap. impressionLimit and judgeBlockIsAllow gate a whole
 * block by its total cap and rate, and each selection stores a readiness snapshot that
 * getReadyPlatforms returns.
 */
package com.valretix.core.config;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.network.ReportHelper.Builder;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo.BlockConfig;
import com.valretix.adutil.parser.ThirdPartyBlockInfo.PriorBlockConfig;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.bean.NormalPlatformBean;
import com.valretix.core.bean.PriorPlatformBean;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.factory.InterstitialFactory;
import com.valretix.platform.interstitial.BasePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialConfigManager extends ConfigProcessor {

    private final static String TAG = "ValretixAds_InterstitialConfigManager";

    /**
     * Last ad data passed in; setAdData ignores null, so only clearAdxCache resets it to null.
     */
    private AdData adData;

    private GlobalConfig globalConfig;

    /**
     * Keyed by our block id, with entries that have an empty id dropped; read by impressionLimit,
     * judgeBlockIsAllow and choseLuckyPlatform.
     */
    private Map<String, AppBlockInfo> appBlockInfoMap;

    /**
     * Keyed by third-party name; supplies the app key and secret for platform creation and the app
     * info that choseLuckyPlatform returns.
     */
    private Map<String, ThirdPartyAppInfo> thirdPartyAppInfoMap;

    /**
     * Keyed by block id; each entry carries the prior and normal config lists that every scan and
     * selection method walks.
     */
    private Map<String, ThirdPartyBlockInfo> thirdPartyBlockInfoMap;

    private ServerInfo  mServerInfo;
    

    //记录各blockId下第三方平台的就绪状态(JSON)
    private Map<String, String> platformMap = Collections.synchronizedMap(new HashMap<String, String>());

    @Override
    public void setAdData(AdData data) {
        // A null argument keeps the previous data rather than clearing it.
        if(null == data){
            return;
        }
        adData = data;
    }

    @Override
    public AdData getAdData() {
        return adData;
    }
    
    @Override
    public void setGlobalConfig(GlobalConfig config) {
        if(null == config){
            return;
        }
        // The appkey is overwritten with the client's own key whatever the server sent.
        config.setAppkey(ClientProperties.sAppKey);
        
        int networkType = config.getSupportNetworkType();
        // Only 0 and 1 are accepted; for example 2 or -1 is replaced by the default.
        if(0>networkType || 1 < networkType){
            config.setSupportNetworkType(ValretixAdsConfig.DEFAULT_SUPPORT_NETWORK);
        }
        // The lifecycle is raised to a floor: a value below CONFIG_LIFECYCLE becomes
        // CONFIG_LIFECYCLE, and a higher value is kept.
        if(config.getLifeCycle() < ValretixAdsConfig.CONFIG_LIFECYCLE){
            config.setLifeCycle(ValretixAdsConfig.CONFIG_LIFECYCLE);
        }
        // The stamp is set before encoding, so the copy saved to preferences carries the same time
        // as the one kept in memory.
        config.setTimeStamp(System.currentTimeMillis());
        //保存至本地当中
        PrefUtil.putString("interstitial_global_config", 
                config.encode(null).toString());
        
        LogUtil.d(TAG, "new globalConfig-->"+config.toString());
        globalConfig = config;
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> infos) {
        // An empty list returns without touching the map; a null list would throw from isEmpty.
        if(infos.isEmpty()){
            return;
        }
        // Built only from the first non-empty list; while the map exists, later lists are ignored
        // even if they differ, and a repeated id keeps the last entry.
        if(null == appBlockInfoMap) {
            appBlockInfoMap = new HashMap<>();
            for(AppBlockInfo blockInfo : infos){
                if(!TextUtils.isEmpty(blockInfo.getOurBlockId())){
                    appBlockInfoMap.put(blockInfo.getOurBlockId(), blockInfo);
                }
            }
            LogUtil.d(TAG, "AppBlockInfoMap-->"+appBlockInfoMap.toString());
        }
    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return appBlockInfoMap;
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> infos) {
        if(infos.isEmpty()){
            return;
        }
        // Same once-only rule, keyed by third-party name, so a repeated name keeps the last entry.
        if(null == thirdPartyAppInfoMap) {
            thirdPartyAppInfoMap = new HashMap<>();
            for(ThirdPartyAppInfo blockInfo : infos){
                if(!TextUtils.isEmpty(blockInfo.getThirdPartyName())){
                    thirdPartyAppInfoMap.put(blockInfo.getThirdPartyName(), blockInfo);
                }
            }
            LogUtil.d(TAG, "ThirdInfoMap-->"+thirdPartyAppInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return thirdPartyAppInfoMap;
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> infos) {
        if(infos.isEmpty()){
            return;
        }
        // Same once-only rule; each block's show counts are synced here before any selection
        // method reads them.
        if(null == thirdPartyBlockInfoMap) {
            thirdPartyBlockInfoMap = new HashMap<>();
            for (ThirdPartyBlockInfo info : infos) {
                if(!TextUtils.isEmpty(info.getBlockId())){
                    thirdPartyBlockInfoMap.put(info.getBlockId(), info);
                }  
                /**
                 * 每次进来先同步展示次数
                 * */
                ShowLimitHelper.syncShowLimit(info.getBlockId());
              
                // Prior configs are counted under "interstitial"+name+"priorit", the key that
                // chosePriorBlockConfig and getCacheReady read; because the key holds only the
                // third-party name, a platform used in several blocks shares one count.
                List<PriorBlockConfig> prioritConfigs = info.getPrioritConfig();
                if (null != prioritConfigs && !prioritConfigs.isEmpty()) {
                    for (PriorBlockConfig config : prioritConfigs) {
                        if (null == config) {
                            continue;
                        }
                       
                        //预先请求的广告 同步展示次数
                        ShowLimitHelper.syncShowLimit("interstitial" + config.getThirdPartyName() + "priorit");
                        
                    }
                }
                
                // Normal configs are counted under "interstitial"+name, matching
                // choseLuckyPlatform and getCacheReady; the missing suffix keeps the normal count
                // of a platform apart from its prior count.
                List<BlockConfig> configs = info.getConfigs();
                if (null != configs && !configs.isEmpty()) {
                    for (BlockConfig config : configs) {
                        if (null == config) {
                            continue;
                        }
                        /**
                         *The key is the type plus ThirdPartyName
                         * */
                        ShowLimitHelper.syncShowLimit("interstitial" + config.getThirdPartyName());
                    }
                }
            }
          
            LogUtil.d(TAG, "third blockInfoMap-->"+thirdPartyBlockInfoMap.toString());
        }
    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return thirdPartyBlockInfoMap;
    }
    
    
    @Override
    public void setServerInfo(ServerInfo info){
        if(null == info){
            return;
        }
        // The first non-null server info wins and later ones are ignored.
        if(null != mServerInfo) {
            return;
        }
        mServerInfo = info;
    }
    
    @Override
    public ServerInfo getServerInfo(){
        return mServerInfo;
    }
    
    
    /**
     * Collect the prior slot configurations whose ad platforms are not ready
     */
    public List<PriorPlatformBean> getNotReadyPrior() {
        // Returns an empty list, not null, when no block infos are loaded.
        List<PriorPlatformBean> notReadyBeans = new ArrayList<>();
        if (null == thirdPartyBlockInfoMap || thirdPartyBlockInfoMap.isEmpty()) {
            LogUtil.e(TAG, "Third map is isEmpty");
            return notReadyBeans;
        }
        PriorPlatformBean notReadyBean = null; 
            for (String blockId : thirdPartyBlockInfoMap.keySet()) { 
                ThirdPartyBlockInfo blockInfo = thirdPartyBlockInfoMap.get(blockId);
                List<PriorBlockConfig> notReadyConfigs = new ArrayList<PriorBlockConfig>();
                List<PriorBlockConfig> prioritConfigs = blockInfo.getPrioritConfig();
                if (null != prioritConfigs && !prioritConfigs.isEmpty()) {
                    for (PriorBlockConfig config : prioritConfigs) {
                        if (TextUtils.isEmpty(config.getThirdPartyName())) {
                            continue;
                        }
                        String thirdPartyName = config.getThirdPartyName();
                        // Platform instances are looked up by third-party name plus the
                        // third-party block id.
                        BasePlatform platform = InterstitialFactory
                                .getInstance().getPlatform(thirdPartyName,
                                        config.getThirdPartyBlockId());
                        // With no instance yet, one is created through the factory from the stored
                        // app key and secret, and the config is still listed as not ready; without
                        // app info nothing is created and the config is left out.
                        if (null == platform) {
                            ThirdPartyAppInfo appInfo = thirdPartyAppInfoMap.get(thirdPartyName);
                            if (appInfo != null) {
                                InterstitialFactory.getInstance().createPlatform(thirdPartyName,
                                        appInfo.getThirdPartyAppkey(), appInfo.getThirdPartyAppsecret(),
                                        blockInfo.getBlockId());
                                if (!notReadyConfigs.contains(config)) {
                                    notReadyConfigs.add(config);
                                }
                            } else {
                                LogUtil.w(TAG, "Can not create AD platform " + blockId + " instance.");
                            }
                            continue;
                        }
                        // Status 1 or 2 leaves the config out; any other code marks it not ready.
                        int state = platform.getStatusCode("");
                        if (state == 1 || state == 2) {
                            continue;
                        }
                        if (!notReadyConfigs.contains(config)) {
                            notReadyConfigs.add(config);
                        }
                    }
                }
                
                // Only blocks with at least one not-ready config get a bean.
                if (!notReadyConfigs.isEmpty()) {
                    notReadyBean = new PriorPlatformBean();
                    notReadyBean.setOurBlockId(blockInfo.getBlockId());
                    notReadyBean.setList(notReadyConfigs);
                    notReadyBeans.add(notReadyBean);
                }
            }
        return notReadyBeans;
    }
    
    /**
     * Collect the normal slot configurations whose ad platforms are not ready
     */
    @SuppressLint("LongLogTag")
    public List<NormalPlatformBean> getNotReadyNormal() {
        List<NormalPlatformBean> notReadyBeans = new ArrayList<>();
        if (null == thirdPartyBlockInfoMap || thirdPartyBlockInfoMap.isEmpty()) {
            LogUtil.e(TAG, "Third map is isEmpty");
            return notReadyBeans;
        }
        NormalPlatformBean notReadyBean = null; 
            // Mirrors getNotReadyPrior over the normal config list, using getThirdBlockId for the
            // instance lookup.
            for (String blockId : thirdPartyBlockInfoMap.keySet()) { 
                ThirdPartyBlockInfo blockInfo = thirdPartyBlockInfoMap.get(blockId);
                List<BlockConfig> notReadyConfigs = new ArrayList<BlockConfig>();
                List<BlockConfig> normalConfigs = blockInfo.getConfigs();
                if (null != normalConfigs && !normalConfigs.isEmpty()) {
                    for (BlockConfig config : normalConfigs) {
                        if (TextUtils.isEmpty(config.getThirdPartyName())) {
                            continue;
                        }
                        String thirdPartyName = config.getThirdPartyName();
                        BasePlatform platform = InterstitialFactory
                                .getInstance().getPlatform(thirdPartyName,
                                        config.getThirdBlockId());
                        if (null == platform) {
                            ThirdPartyAppInfo appInfo = thirdPartyAppInfoMap.get(thirdPartyName);
                            if (appInfo != null) {
                                InterstitialFactory.getInstance().createPlatform(thirdPartyName,
                                        appInfo.getThirdPartyAppkey(), appInfo.getThirdPartyAppsecret(),
                                        blockInfo.getBlockId());
                                if (!notReadyConfigs.contains(config)) {
                                    notReadyConfigs.add(config);
                                }
                            } else {
                                LogUtil.w(TAG, "Can not create AD platform " + blockId + " instance.");
                            }
                            continue;
                        }
                        // Same rule as for prior configs: status 1 or 2 is skipped, everything
                        // else is reported.
                        int state = platform.getStatusCode("");
                        if (state == 1 || state == 2) {
                            continue;
                        }
                        if (!notReadyConfigs.contains(config)) {
                            notReadyConfigs.add(config);
                        }
                    }
                }
                
                if (!notReadyConfigs.isEmpty()) {
                    notReadyBean = new NormalPlatformBean();
                    notReadyBean.setOurBlockId(blockInfo.getBlockId());
                    notReadyBean.setList(notReadyConfigs);
                    notReadyBeans.add(notReadyBean);
                }
            }
        return notReadyBeans;
    }

    /**
       * 选择请求广告的平台
      *
      * @param list 该blockId下的第三方平台配置列表
      * @return 从readList中挑选一个符合条件的第三方平台
      */
    public PriorBlockConfig chosePriorBlockConfig(String blockId, List<PriorBlockConfig> list) {
        // Null or empty input returns null and leaves the stored snapshot for this block
        // unchanged.
        if (null == list || list.isEmpty()) {
            return null;
        }
        // 符合要求的config
        PriorBlockConfig priorBlockConfig = null;
        List<PriorBlockConfig> readList = new ArrayList<>();

        // The snapshot maps each examined name to "true" or "false"; names skipped for a missing
        // instance or a reached cap do not appear.
        JSONObject json = new JSONObject();
        for (PriorBlockConfig config : list) {
            String thirdPartyName = config.getThirdPartyName();
            if (TextUtils.isEmpty(thirdPartyName)) {
                continue;
            }
            
            BasePlatform platform = InterstitialFactory.getInstance().getPlatform(thirdPartyName, 
            		config.getThirdPartyBlockId());
            if (null == platform) {
                continue;
            }

            try {
                // A show number of 0 means no cap; otherwise the config is skipped once
                // impressions reach it, for example cap 3 with 3 shown.
                if (0 != config.getShowNumber()) {
                    ShowLimit showLimit = ShowLimitHelper.getShowLimit("interstitial"+thirdPartyName+"priorit");
                    if (showLimit.getImpression() >= config.getShowNumber()) {
                        continue;
                    }
                }

                // Only status 2 makes a config selectable.
                if (platform.getStatusCode("") == 2) {
                    readList.add(config);
                    try {
                        json.put(config.getThirdPartyName(), "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                	 try {
                         json.put(config.getThirdPartyName(), "false");
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Overwrites any earlier snapshot for this block, including one from choseLuckyPlatform,
        // and is written even when nothing is ready.
        platformMap.put(blockId, json.toString());

        // 按index从小到大排序,选取第一个第三方平台
        if (readList.size() > 0) {
            try {
                // Sorts ascending by index; Collections.sort is stable, so equal indices keep list
                // order, e.g. indices 2, 1, 1 put the first of the two 1s at the front.
                Collections.sort(readList, new Comparator<PriorBlockConfig>() {
                    @Override
                    public int compare(PriorBlockConfig lhs, PriorBlockConfig rhs) {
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

            // The lowest index wins; the prior path uses no randomness.
            priorBlockConfig = readList.get(0);
        }

        return priorBlockConfig;
    }
    
    
    /**
     * 该blockId是否还未达到最大展示次数
     */
    public boolean impressionLimit(String blockId) {
        // True means the block may still show; empty id, no show record, unknown block or an
        // unparsable limit all give false.
        if (TextUtils.isEmpty(blockId)) {
            return false;
        }

        ShowLimit showLimit = ShowLimitHelper.getShowLimit(blockId);
        LogUtil.d(TAG, "showLimit-->" + showLimit);
        if (null == showLimit) {
            return false;
        }

        if (null != appBlockInfoMap && !appBlockInfoMap.isEmpty()) {
            AppBlockInfo info = appBlockInfoMap.get(blockId);
            if (null != info) {
                try {
                    // 判断是不是0不限制
                    LogUtil.i(TAG, "impression: " + showLimit.getImpression()
                            + " showLimit："+info.getShowLimit());
                    // The string "0" means unlimited and is checked before parsing.
                    if ("0".equals(info.getShowLimit())) {
                        return true;
                    }
                    // E.g. limit "3" with 3 impressions reports event 1704 and returns false,
                    // while 2 impressions returns true; a non-numeric limit throws
                    // NumberFormatException, caught below.
                    if (showLimit.getImpression() >= Integer.valueOf(info.getShowLimit())) {
                        Builder builder = new ReportHelper.Builder().setBlockId(blockId).setEventType("1704");
                        ReportHelper.getInstance().reportInterstitial(builder);
                        return false;
                    }
                    return true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }
       

    /**
     * 判断该blockId的展示概率是否命中
     */
    public boolean judgeBlockIsAllow(String blockId) {
        if (TextUtils.isEmpty(blockId)) {
            return false;
        }

        if (null != appBlockInfoMap && !appBlockInfoMap.isEmpty()) {
            AppBlockInfo info = appBlockInfoMap.get(blockId);
            // Needs a block entry with a non-empty own id; a failed draw reports event 1705.
            if (null != info && !TextUtils.isEmpty(info.getOurBlockId())) {
                if (random(info.getRate())) {
                    return true;
                } else {
                    Builder builder = new ReportHelper.Builder().setBlockId(blockId).setEventType("1705");
                    ReportHelper.getInstance().reportInterstitial(builder);
                    return false;
                }
            }
        }
        return false;
    }

    private static boolean random(double rate) {
        if (rate == 1) {
            return true;
        } else if (rate <= 0 && rate > 1) {
            return false;
        } else {
            // Rate is scaled to percent and truncated: 0.25 gives 25, which passes when
            // nextInt(100) lands in 0..24, 25 of 100 outcomes; a rate of 0 or below can never
            // pass, and a rate above 1, e.g. 1.5 giving 150, always passes.
            int rateInt = (int) (rate * 100);
            LogUtil.d(TAG, "block rate ==> " + rateInt);
            int rand = new Random().nextInt(100);
            LogUtil.d(TAG, "block random ==> " + rand);
            if (rand < rateInt) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * 根据概率和最大展示次数综合计算出最终要请求的广告平台
     *
     * @return 要请求的第三方
     */
    @SuppressLint("LongLogTag")
    public ThirdPartyAppInfo choseLuckyPlatform(String blockId) {

        // Both our block map and the third-party block map must be non-empty.
        if (TextUtils.isEmpty(blockId) || null == appBlockInfoMap || appBlockInfoMap.isEmpty()) {
            return null;
        }

        if (null == thirdPartyBlockInfoMap || thirdPartyBlockInfoMap.isEmpty()) {
            return null;
        }

        // 符合要求的平台列表
        List<ThirdPartyAppInfo> readyAppInfos = new ArrayList<>();
        ThirdPartyAppInfo choseAppInfo = null;

        JSONObject json = new JSONObject();
        // Only this block's normal configs are considered.
        ThirdPartyBlockInfo info = thirdPartyBlockInfoMap.get(blockId);
        if (null != info) {
            if (null != info.getConfigs() && !info.getConfigs().isEmpty()) {
                for (BlockConfig config : info.getConfigs()) {
                    BasePlatform platform = InterstitialFactory.getInstance().getPlatform(
                            config.getThirdPartyName(), config.getThirdBlockId());
                    if (null == platform) {
                        continue;
                    }
                    try {
                        // 判断条件是配置不为0
                        // 去判断既定的显示次数是否达标
                        if (0 != config.getShowNumber()) {

                            // 从ShowLimitHelper里取值 拼接key为了保证其唯一性
                            ShowLimit showLimit = ShowLimitHelper.getShowLimit("interstitial"+config.getThirdPartyName());

                            if (showLimit.getImpression() >= config.getShowNumber()) {
                                // 到达显示次数 则该平台不可用
                                continue;
                            }

                        }

                        // Status 2 adds the app info to the candidates; a name with no stored app
                        // info is still marked "true" in the snapshot but cannot be chosen.
                        if (platform.getStatusCode("") == 2) {

                            ThirdPartyAppInfo appInfo = thirdPartyAppInfoMap.get(config.getThirdPartyName());
                            if (null != appInfo) {
                                readyAppInfos.add(appInfo);
                            }
                            try {
                                json.put(config.getThirdPartyName(), "true");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                        	 try {
                                 json.put(config.getThirdPartyName(), "false");
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogUtil.w(TAG, blockId + " getConfigs is null");
            }

            // Weighted pick among this block's configs whose name matches a ready candidate.
            ThirdPartyBlockInfo.BlockConfig blockConfig = choseThirdPartyBlockConfig(
                    readyAppInfos, thirdPartyBlockInfoMap.get(blockId).getConfigs());
            if (null == blockConfig) {
                return null;
            }
            choseAppInfo = thirdPartyAppInfoMap.get(blockConfig.getThirdPartyName());
            if (null != choseAppInfo && !TextUtils.isEmpty(choseAppInfo.getThirdPartyName())) {
                LogUtil.d(TAG, "choseThirdPartyPlatform：" + choseAppInfo.getThirdPartyName());
                // The snapshot is stored only when a platform is returned, so a failed pick leaves
                // the previous snapshot in place.
                platformMap.put(blockId, json.toString());
                return choseAppInfo;
            }
        } else {
            LogUtil.w(TAG, blockId + " not in blockinfo map ");
        }
        return null;
    }

    /**
     * 根据权重获取请求的配置参数
     */
    private ThirdPartyBlockInfo.BlockConfig choseThirdPartyBlockConfig(List<ThirdPartyAppInfo> readyAppInfos,
                                                                       List<ThirdPartyBlockInfo.BlockConfig> configs) {
    	
        // With no ready platform nothing is chosen.
        if (null == readyAppInfos || readyAppInfos.isEmpty() ) {
            return null;
        }
        
        if (null == configs || configs.isEmpty()) {
            return null;
        }
        
        ThirdPartyBlockInfo.BlockConfig config = null;
        int randomnum = 0;
        
        double totalRate = 0f;
        
        // A single config is returned directly, without checking that it is among the ready ones
        // or what its rate is.
        if (configs.size() == 1) {
            return configs.get(0);
        }

        List<ThirdPartyBlockInfo.BlockConfig> list = new ArrayList<>();
        // A config is added once per matching ready entry, compared without case, so a name listed
        // twice among the ready entries doubles that config's weight.
        for (BlockConfig blockConfig : configs) {
            for (ThirdPartyAppInfo appInfo : readyAppInfos) {
                if (appInfo.getThirdPartyName().equalsIgnoreCase(blockConfig.getThirdPartyName())) {
                    list.add(blockConfig);
                }
            }
        }

        try {
            int[] rates = new int[list.size()];
            int i = 0;
            // Builds cumulative percent bounds: rates 0.25 and 0.5 give [25, 75], and randomnum
            // ends at 75.
            for (BlockConfig blockConfig : list) {
                totalRate += blockConfig.getRate();
                rates[i] = (int) (100 * totalRate);
                randomnum = rates[i];
                i++;
            }
            // 生成随机数
            Random random = new Random();
            // Draws from 0 to randomnum minus 1; in the example 0..24 picks the first config (25
            // of 75) and 25..74 the second, so the weights need not add up to 1.
            int random100 = random.nextInt(randomnum);

            for (int j = 0; j < rates.length; j++) {
                if (random100 < rates[j]) {
                    config = list.get(j);
                    break;
                }
            }
        } catch (Exception e) {
            // An empty matched list, or bounds that truncate to 0, makes nextInt(0) throw
            // IllegalArgumentException, which is caught here so null is returned.
            e.printStackTrace();
        }
        return config;
    }

    /**
     * 返回该blockId是否有可用的缓存广告
     */
    public boolean getCacheReady(String blockId) {

        // An empty id, no block map or an unknown block returns false before any report is sent.
        if (TextUtils.isEmpty(blockId)) {
            return false;
        }

        if (null == thirdPartyBlockInfoMap || thirdPartyBlockInfoMap.isEmpty()) {
            LogUtil.e(TAG, "blockInfoMap is null");
            return false;
        }

        ThirdPartyBlockInfo info = thirdPartyBlockInfoMap.get(blockId);

        if (null == info) {
            LogUtil.d(TAG, "blockInfomap doesn't have this gameBlockId");
            return false;
        }

        // Prior configs are checked first; a ready one with shows left returns true without
        // reporting.
        List<PriorBlockConfig> prioritConfigs = info.getPrioritConfig();
        if (null != prioritConfigs && !prioritConfigs.isEmpty()) {
            for (PriorBlockConfig config : prioritConfigs) {

                String thirdPartyName = config.getThirdPartyName();
                if (TextUtils.isEmpty(thirdPartyName)) {
                    continue;
                }
                
                BasePlatform platform = InterstitialFactory.getInstance().getPlatform(thirdPartyName, config.getThirdPartyBlockId());
                if (null == platform) {
                    continue;
                }

                if (platform.getStatusCode("") == 2) { // 资源就绪
                    // A show number of 0 means no cap.
                    if (0 == config.getShowNumber()) {
                        return true;
                    }
                    try { // 该third party还有展示次数
                    	  //获取最新的showLimit
                       ShowLimit showLimit = ShowLimitHelper.getShowLimit("interstitial"+thirdPartyName+"priorit");
                       if (null != showLimit) {
                            if(showLimit.getImpression() < config.getShowNumber()){
                            	return true;
                            }
                        }
                       
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Normal configs are checked next, using the count key without the "priorit" suffix.
        List<BlockConfig> configs = info.getConfigs();
        if (null != configs && !configs.isEmpty()) {
            int count = 0;
            for (BlockConfig config : configs) {
                String thirdPartyName = config.getThirdPartyName();
                if (TextUtils.isEmpty(thirdPartyName)) {
                    LogUtil.e(TAG, "blockId：" + blockId + "  config Third name is null");
                    continue;
                }

                // 从初始化的对象中获取
                BasePlatform platform = InterstitialFactory.getInstance().getPlatform(thirdPartyName, config.getThirdBlockId());
                if (null != platform) {
                    // 判断该资源是否准备就绪和有无展示次数 有可以返回true
                    if (platform.getStatusCode("") == 2) {
                        if (0 == config.getShowNumber()) {
                            return true;
                        }
                        ShowLimit showLimit = ShowLimitHelper.getShowLimit("interstitial"+thirdPartyName);
                        if (null != showLimit && showLimit.getImpression() < config.getShowNumber()) {
                            LogUtil.i(TAG, config.getThirdPartyName() + " is ready");
                            return true;
                        }
                        //达到展示限制 不可用
                        count++;
                    }
                }
            }
            // count grows only for configs that are ready but capped, so event 1706 is sent only
            // when every config is in that state, e.g. two configs both at status 2 and both
            // capped; a missing instance, an empty name or another status falls through to 1702.
            if (count == configs.size()) {
                Builder builder = new ReportHelper.Builder().setBlockId(blockId).setEventType("1706");
                ReportHelper.getInstance().reportInterstitial(builder);
                return false;
            }
        } else {
            LogUtil.e(TAG, "blockId：" + blockId + " doen't have ad config");
        }
        // Event 1702 covers every other failure, including a block with no normal config list.
        Builder builder = new ReportHelper.Builder().setBlockId(blockId).setEventType("1702");
        ReportHelper.getInstance().reportInterstitial(builder);
        return false;
    }

    /**
     * Returns "" when no snapshot exists, otherwise the JSON text of name to "true"/"false" from
     * the last selection for this block.
     */
    public String getReadyPlatforms(String blockId) {
        String result = "";
        if (platformMap.containsKey(blockId)) {
            result = platformMap.get(blockId);
        }
        return result;
    }

    /**
     * 清除Adx广告缓存
     */
    public void clearAdxCache() {
        // Only drops the reference; a later setAdData with non-null data repopulates it.
        if (null != adData) {
            adData = null;
        }
    }

}
