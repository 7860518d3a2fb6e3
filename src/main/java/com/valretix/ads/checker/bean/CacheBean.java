package com.valretix.ads.checker.bean;

/**
 * Cache state of one ad platform. The panel keeps one row per third id, and the row's status
 * names the platform, e.g. "GdtVideo[1001] 就绪".
 */
public class CacheBean implements ICacheBean {
    private String cacheStatus;
    private String thirdId;
    private String thirdName;
    private String msg;

    public CacheBean setCacheStatus(String cacheStatus) {
        this.cacheStatus = cacheStatus;
        return this;
    }

    public String getThirdId() {
        return thirdId;
    }

    public CacheBean setThirdId(String thirdId) {
        this.thirdId = thirdId;
        return this;
    }

    public CacheBean setThirdName(String thirdName) {
        this.thirdName = thirdName;
        return this;
    }

    public CacheBean setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    @Override
    public String getStatus() {
        return thirdName + "[" + thirdId + "] " + cacheStatus;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
