package com.valretix.core.bean;

/**
 * A platform block of the aggregation config joined with the app key and secret of its platform,
 * i.e. all a platform needs to preload that block.
 */
public class ThirdPartyBlockConfigBean {

    public final String appKey;

    public final String appSecret;

    public final AggregationConfigBean.BlockConfig blockConfig;

    public ThirdPartyBlockConfigBean(String appKey, String appSecret,
                                     AggregationConfigBean.BlockConfig blockConfig) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.blockConfig = blockConfig;
    }
}
