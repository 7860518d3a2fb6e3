package com.valretix.bannertemp.bean;

import com.valretix.bannertemp.strategy.BannerChooseStrategy;

/**
 * One third-party platform entry of a banner block, read from the aggregation config: the
 * platform's credentials and block id, its show limit and refresh interval, plus the priority
 * (prior configs) or the probability (normal configs) the choose strategies work with.
 */
public class BannerPlatformBean {

    private BannerChooseStrategy.Type mType = BannerChooseStrategy.Type.Error;
    private String mThirdName;
    private String mThirdAppKey;
    private String mThirdAppSecret;
    private String mThirdBlockId;
    private int mShowLimit;
    private int mInterval;
    private int mPriority;
    /**
     * -1 means not set; only normal configs carry a probability.
     */
    private double mProbability = -1;

    public BannerPlatformBean setType(BannerChooseStrategy.Type type) {
        mType = type;
        return this;
    }

    public BannerChooseStrategy.Type getType() {
        return mType;
    }

    public BannerPlatformBean setThirdName(String thirdName) {
        mThirdName = thirdName;
        return this;
    }

    public String getThirdName() {
        return mThirdName;
    }

    public BannerPlatformBean setThirdAppKey(String thirdAppKey) {
        mThirdAppKey = thirdAppKey;
        return this;
    }

    public String getThirdAppKey() {
        return mThirdAppKey;
    }

    public BannerPlatformBean setThirdAppSecret(String thirdAppSecret) {
        mThirdAppSecret = thirdAppSecret;
        return this;
    }

    public String getThirdAppSecret() {
        return mThirdAppSecret;
    }

    public BannerPlatformBean setThirdBlockId(String thirdBlockId) {
        mThirdBlockId = thirdBlockId;
        return this;
    }

    public String getThirdBlockId() {
        return mThirdBlockId;
    }

    public BannerPlatformBean setShowLimit(int showLimit) {
        mShowLimit = showLimit;
        return this;
    }

    public int getShowLimit() {
        return mShowLimit;
    }

    public BannerPlatformBean setInterval(int interval) {
        mInterval = interval;
        return this;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setProbability(double probability) {
        mProbability = probability;
    }

    public double getProbability() {
        return mProbability;
    }
}
