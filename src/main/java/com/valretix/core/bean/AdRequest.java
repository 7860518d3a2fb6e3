package com.valretix.core.bean;

/**
 * A load request handed to a feed ad adapter: our block id and the caller's request parameters
 * (the adapters expect the public FeedAdParams there).
 */
public class AdRequest {

    private final String ourBlockId;

    private final Object adRequestParams;

    public AdRequest(String ourBlockId, Object adRequestParams) {
        this.ourBlockId = ourBlockId;
        this.adRequestParams = adRequestParams;
    }

    public String getOurBlockId() {
        return ourBlockId;
    }

    public Object getAdRequestParams() {
        return adRequestParams;
    }
}
