package com.valretix.banner.platform;

import android.text.TextUtils;

import com.valretix.banner.bean.BannerExtraParams;
import com.valretix.bannertemp.bean.BannerPlatformBean;
import com.valretix.bannertemp.strategy.BannerChooseStrategy;
import com.valretix.common.utils.LogUtil;
import com.valretix.factory.BannerFactory;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the banner platform objects (created through BannerFactory, one per appKey + third-party
 * block id) and, per block of ours, the configs of its prior and normal platforms. A platform
 * serves the first block that binds it, so its status events name that block.
 */
public class BannerPlatformContainer {

    private static final String TAG = "ValretixAds_BannerPlatformContainer";

    /**
     * Platform id (BaseBannerPlatform.getId) to platform.
     */
    private final Map<String, BaseBannerPlatform> mPlatforms = new ConcurrentHashMap<>();

    /**
     * Our block id to its configs, by type and then by platform id.
     */
    private final Map<String, Map<BannerChooseStrategy.Type, Map<String, BannerPlatformBean>>> mBlockConfigs =
            new ConcurrentHashMap<>();

    /**
     * Names of the banner platforms whose SDK is present, e.g. "GDT,AdMob".
     */
    String getSDKList() {
        return BannerFactory.get().getAdsList();
    }

    boolean hasBlock(String blockId) {
        return !TextUtils.isEmpty(blockId) && mBlockConfigs.containsKey(blockId);
    }

    /**
     * Replaces the block's configs of this type, creating and binding the platforms they name.
     * Configs whose platform cannot be created (unknown name, SDK absent) are dropped; platforms
     * the block no longer names under any type are unbound and forgotten.
     */
    synchronized void putConfigs(String blockId, BannerChooseStrategy.Type type, Set<BannerPlatformBean> configs) {
        Map<BannerChooseStrategy.Type, Map<String, BannerPlatformBean>> typeMap = mBlockConfigs.get(blockId);
        if (typeMap == null) {
            typeMap = new HashMap<>();
            mBlockConfigs.put(blockId, typeMap);
        }
        Map<String, BannerPlatformBean> oldConfigs = typeMap.get(type);
        Map<String, BannerPlatformBean> newConfigs = new LinkedHashMap<>();
        if (configs != null) {
            for (BannerPlatformBean config : configs) {
                BaseBannerPlatform platform = obtainPlatform(config);
                if (platform == null) {
                    continue;
                }
                if (platform.isNoBind()) {
                    platform.bind(blockId);
                }
                if (!platform.isBindByBlock(blockId)) {
                    LogUtil.w(TAG, "Platform " + platform.getId() + " serves the block "
                            + platform.getLockOurBlockId() + ", skipped for " + blockId);
                    continue;
                }
                newConfigs.put(platform.getId(), config);
            }
        }
        typeMap.put(type, newConfigs);
        if (oldConfigs != null) {
            for (String platformId : oldConfigs.keySet()) {
                if (!isNamedByBlock(typeMap, platformId)) {
                    dropPlatform(blockId, platformId);
                }
            }
        }
        LogUtil.d(TAG, "Block " + blockId + " " + type + " platforms : " + newConfigs.keySet());
    }

    /**
     * The block's platforms of this type that are still bound to it.
     */
    Set<BaseBannerPlatform> getPlatforms(String blockId, BannerChooseStrategy.Type type) {
        Set<BaseBannerPlatform> result = new LinkedHashSet<>();
        Map<BannerChooseStrategy.Type, Map<String, BannerPlatformBean>> typeMap = mBlockConfigs.get(blockId);
        if (typeMap == null || typeMap.get(type) == null) {
            return result;
        }
        for (String platformId : typeMap.get(type).keySet()) {
            BaseBannerPlatform platform = mPlatforms.get(platformId);
            if (platform != null && !platform.isNoBind() && platform.isBindByBlock(blockId)) {
                result.add(platform);
            }
        }
        return result;
    }

    /**
     * The block's platforms of every type.
     */
    Set<BaseBannerPlatform> getPlatforms(String blockId) {
        Set<BaseBannerPlatform> result = new LinkedHashSet<>();
        for (BannerChooseStrategy.Type type : BannerChooseStrategy.Type.values()) {
            result.addAll(getPlatforms(blockId, type));
        }
        return result;
    }

    BannerPlatformBean getConfig(String blockId, BannerChooseStrategy.Type type, String platformId) {
        Map<BannerChooseStrategy.Type, Map<String, BannerPlatformBean>> typeMap = mBlockConfigs.get(blockId);
        if (typeMap == null || typeMap.get(type) == null) {
            return null;
        }
        return typeMap.get(type).get(platformId);
    }

    /**
     * Unbinds and forgets the block's platforms and configs; the next load parses the block again.
     */
    synchronized void release(String blockId) {
        Map<BannerChooseStrategy.Type, Map<String, BannerPlatformBean>> typeMap = mBlockConfigs.remove(blockId);
        if (typeMap == null) {
            return;
        }
        for (Map<String, BannerPlatformBean> configs : typeMap.values()) {
            for (String platformId : configs.keySet()) {
                dropPlatform(blockId, platformId);
            }
        }
    }

    /**
     * Reuses the platform of the same appKey and third-party block id, otherwise creates it. Either
     * way it takes the config's refresh interval.
     */
    private BaseBannerPlatform obtainPlatform(BannerPlatformBean config) {
        String platformId = BaseBannerPlatform.generateId(config.getThirdAppKey(), config.getThirdBlockId());
        BaseBannerPlatform platform = mPlatforms.get(platformId);
        if (platform == null) {
            platform = BannerFactory.get().createBanner(config.getThirdName(), config.getThirdAppKey(),
                    config.getThirdAppSecret(), config.getThirdBlockId());
            if (platform == null) {
                LogUtil.w(TAG, "Cannot create the banner platform " + config.getThirdName());
                return null;
            }
            mPlatforms.put(platformId, platform);
        }
        BannerExtraParams extraParams = new BannerExtraParams();
        extraParams.setInterval(config.getInterval());
        platform.setExtraParams(extraParams);
        return platform;
    }

    private boolean isNamedByBlock(Map<BannerChooseStrategy.Type, Map<String, BannerPlatformBean>> typeMap,
                                   String platformId) {
        for (Map<String, BannerPlatformBean> configs : typeMap.values()) {
            if (configs.containsKey(platformId)) {
                return true;
            }
        }
        return false;
    }

    private void dropPlatform(String blockId, String platformId) {
        BaseBannerPlatform platform = mPlatforms.get(platformId);
        if (platform != null && platform.isBindByBlock(blockId)) {
            platform.unbind();
            mPlatforms.remove(platformId);
        }
    }
}
