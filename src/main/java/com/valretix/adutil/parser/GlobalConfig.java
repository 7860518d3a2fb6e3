package com.valretix.adutil.parser;

import com.valretix.ValretixAdsConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global part of a mediation config: its lifetime, the allowed network type, the template used by
 * "_YS" platforms and the banner rotation interval. The app key and the time stamp are set
 * locally when the config is applied and are written by encode, so a saved copy decodes to the
 * same values.
 */
public class GlobalConfig extends BaseModel {

    private static final String KEY_APPKEY = "appkey";

    /**
     * 配置的生命周期(毫秒)
     */
    private static final String KEY_LIFE_CYCLE = "lifeCycle";

    /**
     * 支持的网络类型, 0: 仅wifi, 1: 全部
     */
    private static final String KEY_SUPPORT_NETWORK_TYPE = "supportNetworkType";

    /**
     * 模板展示时间
     */
    private static final String KEY_TEMPLATE_SHOW_TIME = "templateShowTime";

    /**
     * 模板地址
     */
    private static final String KEY_TEMPLATE_URL = "templateUrl";

    /**
     * banner切换间隔
     */
    private static final String KEY_INTERVAL = "interval";

    /**
     * 本地保存配置的时间
     */
    private static final String KEY_TIME_STAMP = "timeStamp";

    private String appkey;

    private long lifeCycle;

    private int supportNetworkType;

    private String templateShowTime;

    private String templateUrl;

    private int interval;

    private long timeStamp;

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public int getSupportNetworkType() {
        return supportNetworkType;
    }

    public void setSupportNetworkType(int supportNetworkType) {
        this.supportNetworkType = supportNetworkType;
    }

    public long getLifeCycle() {
        return lifeCycle;
    }

    public void setLifeCycle(long lifeCycle) {
        this.lifeCycle = lifeCycle;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTemplateShowTime() {
        return templateShowTime;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * True once the config has outlived its lifeCycle since the time stamp set when it was
     * applied. A config never stamped counts as timed out.
     */
    public boolean isTimeout() {
        return timeStamp + lifeCycle < System.currentTimeMillis();
    }

    /**
     * A missing supportNetworkType decodes as ValretixAdsConfig.DEFAULT_SUPPORT_NETWORK (any
     * network), a missing lifeCycle as ValretixAdsConfig.CONFIG_LIFECYCLE.
     */
    @Override
    public void decode(JSONObject jObj) {
        if (null != jObj) {
            appkey = jObj.optString(KEY_APPKEY);
            lifeCycle = jObj.optLong(KEY_LIFE_CYCLE, ValretixAdsConfig.CONFIG_LIFECYCLE);
            supportNetworkType = jObj.optInt(KEY_SUPPORT_NETWORK_TYPE,
                    ValretixAdsConfig.DEFAULT_SUPPORT_NETWORK);
            templateShowTime = jObj.optString(KEY_TEMPLATE_SHOW_TIME);
            templateUrl = jObj.optString(KEY_TEMPLATE_URL);
            interval = jObj.optInt(KEY_INTERVAL);
            timeStamp = jObj.optLong(KEY_TIME_STAMP);
        }
    }

    @Override
    public JSONObject encode(Object object) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(KEY_APPKEY, appkey);
            jObj.put(KEY_LIFE_CYCLE, lifeCycle);
            jObj.put(KEY_SUPPORT_NETWORK_TYPE, supportNetworkType);
            jObj.put(KEY_TEMPLATE_SHOW_TIME, templateShowTime);
            jObj.put(KEY_TEMPLATE_URL, templateUrl);
            jObj.put(KEY_INTERVAL, interval);
            jObj.put(KEY_TIME_STAMP, timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public String toString() {
        return "GlobalConfig{" +
                "appkey='" + appkey + '\'' +
                ", lifeCycle=" + lifeCycle +
                ", supportNetworkType=" + supportNetworkType +
                ", templateShowTime='" + templateShowTime + '\'' +
                ", templateUrl='" + templateUrl + '\'' +
                ", interval=" + interval +
                ", timeStamp=" + timeStamp +
                '}';
    }
}
