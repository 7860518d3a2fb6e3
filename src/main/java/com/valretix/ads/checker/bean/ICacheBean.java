package com.valretix.ads.checker.bean;

/**
 * One row of the cache panel: CacheView prints the status, two spaces, then the message.
 */
public interface ICacheBean {
    String getStatus();

    String getMsg();
}
