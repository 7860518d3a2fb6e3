package com.valretix.core.bean;

import com.valretix.ValretixAdsConfig;
import com.valretix.common.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole answer of the mediation config server ({ret, msg, data}) as plain public-field beans,
 * used by the splash path (ConfigManager) and kept in ACache as a Serializable. The JSON keys are
 * those of the mediation config parsed by HttpHelper.parseMediationConfig and the adutil.parser
 * models.
 */
public class AggregationConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "ValretixAds_AggregationConfigBean";

    /**
     * 0 for success, otherwise an error code such as 3002 (app closed) or 3003 (block closed).
     */
    public int ret;

    public String msg;

    /**
     * Null when the answer has no "data" object.
     */
    public RealConfig data;

    /**
     * Parses a response body.
     *
     * @return the parsed bean, or null when the body is not a JSON object
     */
    public static AggregationConfigBean decode(String responseBody) {
        try {
            JSONObject jObj = new JSONObject(responseBody);
            AggregationConfigBean bean = new AggregationConfigBean();
            bean.ret = jObj.optInt("ret");
            bean.msg = jObj.optString("msg");
            JSONObject data = jObj.optJSONObject("data");
            if (null != data) {
                bean.data = decodeRealConfig(data);
            }
            return bean;
        } catch (JSONException e) {
            LogUtil.e(TAG, "Syntax error in the aggregation config: " + e.getMessage());
            return null;
        }
    }

    /**
     * A list is null when its array is missing; entries that are not objects are skipped.
     */
    private static RealConfig decodeRealConfig(JSONObject jObj) {
        RealConfig config = new RealConfig();

        JSONArray array = jObj.optJSONArray("appBlockIdList");
        if (null != array) {
            config.appBlockIdList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (null != item) {
                    AppBlockInfo info = new AppBlockInfo();
                    info.ourBlockId = item.optString("ourBlockId");
                    info.showLimit = item.optString("showLimit");
                    info.showLimitNumber = item.optInt("showLimitNumber");
                    config.appBlockIdList.add(info);
                }
            }
        }

        array = jObj.optJSONArray("thirdBlockList");
        if (null != array) {
            config.thirdBlockList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (null != item) {
                    AppBlockConfig blockConfig = new AppBlockConfig();
                    blockConfig.blockId = item.optString("blockId");
                    blockConfig.prioritConfig = decodeBlockConfigs(item.optJSONArray("prioritConfig"));
                    blockConfig.generalConfigs = decodeBlockConfigs(item.optJSONArray("generalConfigs"));
                    config.thirdBlockList.add(blockConfig);
                }
            }
        }

        array = jObj.optJSONArray("thirdPartyAppInfo");
        if (null != array) {
            config.thirdPartyAppInfo = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (null != item) {
                    ThirdPartyAppInfo appInfo = new ThirdPartyAppInfo();
                    appInfo.thirdPartyName = item.optString("thirdPartyName");
                    appInfo.thirdPartyAppkey = item.optString("thirdPartyAppkey");
                    appInfo.thirdPartyAppsecret = item.optString("thirdPartyAppsecret");
                    config.thirdPartyAppInfo.add(appInfo);
                }
            }
        }

        JSONObject global = jObj.optJSONObject("globalConfig");
        if (null != global) {
            GlobalConfig globalConfig = new GlobalConfig();
            // As in adutil.parser.GlobalConfig, missing values fall back to the SDK defaults.
            globalConfig.lifeCycle = global.optLong("lifeCycle", ValretixAdsConfig.CONFIG_LIFECYCLE);
            globalConfig.supportNetworkType = global.optInt("supportNetworkType",
                    ValretixAdsConfig.DEFAULT_SUPPORT_NETWORK);
            globalConfig.templateShowTime = global.optString("templateShowTime");
            globalConfig.templateUrl = global.optString("templateUrl");
            globalConfig.icon = global.optString("icon");
            globalConfig.appName = global.optString("appName");
            globalConfig.appDesc = global.optString("appDesc");
            config.globalConfig = globalConfig;
        }

        JSONObject server = jObj.optJSONObject("serverInfo");
        if (null != server) {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.configId = server.optString("configId");
            serverInfo.userType = server.optString("userType");
            config.serverInfo = serverInfo;
        }
        return config;
    }

    private static List<BlockConfig> decodeBlockConfigs(JSONArray array) {
        if (null == array) {
            return null;
        }
        List<BlockConfig> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (null != item) {
                BlockConfig config = new BlockConfig();
                config.thirdPartyName = item.optString("thirdPartyName");
                config.thirdPartyBlockId = item.optString("thirdPartyBlockId");
                config.showNumber = item.optInt("showNumber");
                // Like ThirdPartyBlockInfo.BlockConfig, the rate may be a number or a numeric
                // string; a missing or bad rate stays 0.
                try {
                    config.rate = Double.valueOf(item.optString("rate"));
                } catch (NumberFormatException e) {
                    config.rate = 0;
                }
                config.index = item.optInt("index");
                list.add(config);
            }
        }
        return list;
    }

    /**
     * The "data" part of the answer.
     */
    public static class RealConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        public List<AppBlockInfo> appBlockIdList;

        public List<AppBlockConfig> thirdBlockList;

        public List<ThirdPartyAppInfo> thirdPartyAppInfo;

        public GlobalConfig globalConfig;

        public ServerInfo serverInfo;

        @Override
        public String toString() {
            return "RealConfig{" +
                    "appBlockIdList=" + appBlockIdList +
                    ", thirdBlockList=" + thirdBlockList +
                    ", thirdPartyAppInfo=" + thirdPartyAppInfo +
                    ", globalConfig=" + globalConfig +
                    ", serverInfo=" + serverInfo +
                    '}';
        }
    }

    public static class GlobalConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Lifetime of the config in ms.
         */
        public long lifeCycle;

        /**
         * Set locally when the config is saved; not part of the JSON.
         */
        public long lastModifiedTime;

        /**
         * 0: Wi-Fi only, 1: any network.
         */
        public int supportNetworkType;

        public String templateShowTime;

        public String templateUrl;

        public String icon;

        public String appName;

        public String appDesc;

        @Override
        public String toString() {
            return "GlobalConfig{" +
                    "lifeCycle=" + lifeCycle +
                    ", lastModifiedTime=" + lastModifiedTime +
                    ", supportNetworkType=" + supportNetworkType +
                    ", templateShowTime='" + templateShowTime + '\'' +
                    ", templateUrl='" + templateUrl + '\'' +
                    '}';
        }
    }

    public static class ServerInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public String userType;

        public String configId;

        @Override
        public String toString() {
            return "ServerInfo{" +
                    "userType='" + userType + '\'' +
                    ", configId='" + configId + '\'' +
                    '}';
        }
    }

    public static class AppBlockInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public String ourBlockId;

        /**
         * Daily show limit as a numeric string.
         */
        public String showLimit;

        /**
         * Daily show limit as a number, 0 meaning unlimited.
         */
        public int showLimitNumber;

        @Override
        public String toString() {
            return "AppBlockInfo{" +
                    "ourBlockId='" + ourBlockId + '\'' +
                    ", showLimit='" + showLimit + '\'' +
                    ", showLimitNumber=" + showLimitNumber +
                    '}';
        }
    }

    /**
     * The platforms configured for one of our blocks.
     */
    public static class AppBlockConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        public String blockId;

        public List<BlockConfig> prioritConfig;

        public List<BlockConfig> generalConfigs;

        @Override
        public String toString() {
            return "AppBlockConfig{" +
                    "blockId='" + blockId + '\'' +
                    ", prioritConfig=" + prioritConfig +
                    ", generalConfigs=" + generalConfigs +
                    '}';
        }
    }

    /**
     * One platform block under one of our blocks.
     */
    public static class BlockConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        public String thirdPartyName;

        public String thirdPartyBlockId;

        /**
         * Daily cap for this platform, 0 meaning unlimited.
         */
        public int showNumber;

        /**
         * Traffic share of a general config, 0..1.
         */
        public double rate;

        /**
         * Order of a prior config, lower first.
         */
        public int index;

        @Override
        public String toString() {
            return "BlockConfig{" +
                    "thirdPartyName='" + thirdPartyName + '\'' +
                    ", thirdPartyBlockId='" + thirdPartyBlockId + '\'' +
                    ", showNumber=" + showNumber +
                    ", rate=" + rate +
                    ", index=" + index +
                    '}';
        }
    }

    public static class ThirdPartyAppInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public String thirdPartyName;

        public String thirdPartyAppkey;

        public String thirdPartyAppsecret;

        @Override
        public String toString() {
            return "ThirdPartyAppInfo{" +
                    "thirdPartyName='" + thirdPartyName + '\'' +
                    ", thirdPartyAppkey='" + thirdPartyAppkey + '\'' +
                    '}';
        }
    }
}
