package com.valretix.ads.checker.bean;

/**
 * A failed config sync shown in the cache panel; each report adds its own row.
 */
public class ConfigErrorBean implements ICacheBean {
    private String cacheStatus;
    private String msg;

    public ConfigErrorBean setCacheStatus(String cacheStatus) {
        this.cacheStatus = cacheStatus;
        return this;
    }

    public ConfigErrorBean setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    @Override
    public String getStatus() {
        return cacheStatus;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
