package com.valretix.core;

/**
 * Result of a config request (ConfigManager, AdConfigManager, HttpHelper.loadConfigNew).
 */
public interface RequestCallback {

    /**
     * @param data what the request produced, e.g. the decoded AggregationConfigBean; may be empty
     */
    void onComplete(Object... data);

    /**
     * @param code an error code such as 300101 (HTTP request error) or 5002 (bad config syntax)
     */
    void onError(int code, String msg);
}
