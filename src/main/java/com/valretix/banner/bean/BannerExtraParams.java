package com.valretix.banner.bean;

/**
 * Extra parameters handed to a banner platform beside its credentials: the refresh interval the
 * banner config gives for the block (the platforms turn it into the SDK's own rotation time).
 */
public class BannerExtraParams {

    /**
     * Refresh interval from the config; 0 until set, which the platforms clamp to their minimum.
     */
    private long mInterval;

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }
}
