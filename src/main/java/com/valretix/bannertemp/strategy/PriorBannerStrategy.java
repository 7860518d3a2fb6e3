package com.valretix.bannertemp.strategy;

import com.valretix.bannertemp.bean.BannerPlatformBean;
import com.valretix.bannertemp.strategy.BannerChooseStrategy.Strategy;
import com.valretix.bannertemp.strategy.BannerChooseStrategy.Type;
import com.valretix.common.utils.LogUtil;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Picks by the prior configs' index: the platform with the lowest index (highest priority) wins.
 */
class PriorBannerStrategy implements Strategy {

    private static final String TAG = "ValretixAds_" + PriorBannerStrategy.class.getSimpleName();

    /**
     * Keys come from BaseBannerPlatform.generateId(appKey, thirdBlockId), as in NormalBannerStrategy.
     */
    private Map<String, Integer> mPlatformIdToPriority = new HashMap<>();

    @Override
    public void refreshConfig(Set<BannerPlatformBean> infoSet) {
        for (BannerPlatformBean info : infoSet) {
            if (info.getType() != Type.Prior) {
                LogUtil.w(TAG, "Config's type is not Prior");
                continue;
            }
            mPlatformIdToPriority.put(BaseBannerPlatform.generateId(info.getThirdAppKey(), info.getThirdBlockId()),
                    info.getPriority());
        }
    }

    @Override
    public Type getType() {
        return Type.Prior;
    }

    /**
     * Platforms with no priority are skipped; among equal indexes the first one met wins. Null comes
     * back when none remain.
     */
    @Override
    public BaseBannerPlatform choose(Set<BaseBannerPlatform> platforms) {
        BaseBannerPlatform chosen = null;
        int chosenPriority = Integer.MAX_VALUE;
        for (BaseBannerPlatform platform : platforms) {
            Integer priority = mPlatformIdToPriority.get(platform.getId());
            if (priority == null) {
                LogUtil.w(TAG, "No priority : " + platform.getId());
                continue;
            }
            if (chosen == null || priority < chosenPriority) {
                chosen = platform;
                chosenPriority = priority;
            }
        }
        return chosen;
    }
}
