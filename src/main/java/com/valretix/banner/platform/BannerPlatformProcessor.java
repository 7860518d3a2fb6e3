package com.valretix.banner.platform;

import android.app.Activity;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd.AdInteractionListener;
import com.valretix.ValretixBannerAd.AdLoadListener;
import com.valretix.adutil.parser.ShowLimit;
import com.valretix.bannertemp.bean.BannerPlatformBean;
import com.valretix.bannertemp.strategy.BannerChooseStrategy;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.helper.ShowLimitHelper;
import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads and shows the banner platforms of a block: the container holds the platforms parsed from
 * the config, the receiver turns their status events into the caller's callbacks, and a choose
 * strategy per type picks the platform to show (prior configs by index first, then normal ones
 * by weight).
 */
public class BannerPlatformProcessor {

    private static final String TAG = "ValretixAds_BannerPlatformProcessor";

    private BannerPlatformContainer mContainer;
    private BannerListenerReceiver mReceiver;

    /**
     * Our block id to its choose strategy of each type.
     */
    private final Map<String, Map<BannerChooseStrategy.Type, BannerChooseStrategy.Strategy>> mStrategies =
            new ConcurrentHashMap<>();

    public BannerPlatformProcessor(BannerPlatformContainer container, BannerListenerReceiver receiver) {
        mContainer = container;
        mReceiver = receiver;
    }

    /**
     * The platform list sent with the config request, e.g. "GDT,Toutiao".
     */
    public String getSDKList() {
        return mContainer.getSDKList();
    }

    /**
     * Whether the block's config has been parsed into platforms.
     */
    public boolean isParse(String blockId) {
        return mContainer.hasBlock(blockId);
    }

    /**
     * Takes the block's configs of one type: the platforms go into the container and a new choose
     * strategy of that type learns their priorities or probabilities. The caller decides whether a
     * parsed block is parsed again (BannerStrategy does so after each config refresh).
     */
    public void parseBlockConfig(String blockId, BannerChooseStrategy.Type type,
                                 Set<BannerPlatformBean> configs, boolean isForceRefresh) {
        mContainer.putConfigs(blockId, type, configs);
        BannerChooseStrategy.Strategy strategy = BannerChooseStrategy.Factory.crateStrategy(type);
        strategy.refreshConfig(configs);
        Map<BannerChooseStrategy.Type, BannerChooseStrategy.Strategy> strategies = mStrategies.get(blockId);
        if (strategies == null) {
            strategies = new ConcurrentHashMap<>();
            mStrategies.put(blockId, strategies);
        }
        strategies.put(type, strategy);
    }

    /**
     * Loads every platform of the block that is neither loading nor loaded. The listener hears
     * onAdLoaded when one of them loads (at once if one is already loaded) and onAdLoadFailed
     * when all fail, or when the block has no platform.
     */
    public void loadAd(String blockId, Activity activity, AdLoadListener listener) {
        Set<BaseBannerPlatform> platforms = mContainer.getPlatforms(blockId);
        if (platforms.isEmpty()) {
            LogUtil.w(TAG, "No available platform for block " + blockId);
            listener.onAdLoadFailed(blockId, AdError.ERROR_CODE_NO_AVAILABLE_PLATFORM, "No available platform.");
            return;
        }
        Set<String> waitingIds = new HashSet<>();
        Set<BaseBannerPlatform> toLoad = new HashSet<>();
        boolean loaded = false;
        for (BaseBannerPlatform platform : platforms) {
            int status = platform.getStatus();
            if (status == PlatformStatusListener.LOAD_SUCCESSFUL) {
                loaded = true;
            } else if (status == PlatformStatusListener.LOAD_START) {
                waitingIds.add(platform.getId());
            } else {
                waitingIds.add(platform.getId());
                toLoad.add(platform);
            }
        }
        if (loaded) {
            listener.onAdLoaded(blockId);
        } else {
            // Registered before the loads start, as a platform may fail at once.
            mReceiver.waitForLoad(blockId, waitingIds, listener);
        }
        for (BaseBannerPlatform platform : toLoad) {
            LogUtil.d(TAG, "load " + platform.getDspName() + " for block " + blockId);
            platform.load(activity);
        }
    }

    /**
     * Whether a platform of the block has loaded an ad that is not shown yet.
     */
    public boolean isReady(String blockId) {
        for (BaseBannerPlatform platform : mContainer.getPlatforms(blockId)) {
            if (platform.getStatus() == PlatformStatusListener.LOAD_SUCCESSFUL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the platform chosen among the block's loaded ones that are under their own show limit:
     * the prior strategy first, then the normal one. The display is counted against the chosen
     * platform's limit.
     */
    public void chooseAndShow(final String blockId, ViewGroup container, Activity activity,
                              final AdInteractionListener listener) {
        BannerChooseStrategy.Type[] order = {BannerChooseStrategy.Type.Prior, BannerChooseStrategy.Type.Normal};
        for (BannerChooseStrategy.Type type : order) {
            BannerChooseStrategy.Strategy strategy = getStrategy(blockId, type);
            if (strategy == null) {
                continue;
            }
            BaseBannerPlatform platform = strategy.choose(getShowablePlatforms(blockId, type));
            if (platform == null) {
                continue;
            }
            final BannerPlatformBean config = mContainer.getConfig(blockId, type, platform.getId());
            LogUtil.i(TAG, "show " + platform.getDspName() + " (" + type + ") for block " + blockId);
            mReceiver.setInteractionListener(blockId, new AdInteractionListener() {
                @Override
                public void onAdDisplay(String ourBlockId) {
                    if (config != null) {
                        ShowLimitHelper.updateShowLimit(getShowLimitKey(config));
                    }
                    listener.onAdDisplay(ourBlockId);
                }

                @Override
                public void onAdClicked(String ourBlockId) {
                    listener.onAdClicked(ourBlockId);
                }

                @Override
                public void onAdClose(String ourBlockId) {
                    listener.onAdClose(ourBlockId);
                }

                @Override
                public void onAdError(String ourBlockId, int error, String errorMessage) {
                    listener.onAdError(ourBlockId, error, errorMessage);
                }
            });
            platform.show(container, activity);
            return;
        }
        LogUtil.w(TAG, "No platform to show for block " + blockId);
        listener.onAdError(blockId, AdError.ERROR_CODE_NO_AD, "No AD ready.");
    }

    /**
     * Drops the block's platforms and listeners; the next load parses its config again.
     */
    public void releaseAdResource(String blockId) {
        mReceiver.release(blockId);
        mStrategies.remove(blockId);
        mContainer.release(blockId);
    }

    private BannerChooseStrategy.Strategy getStrategy(String blockId, BannerChooseStrategy.Type type) {
        Map<BannerChooseStrategy.Type, BannerChooseStrategy.Strategy> strategies = mStrategies.get(blockId);
        return strategies == null ? null : strategies.get(type);
    }

    private Set<BaseBannerPlatform> getShowablePlatforms(String blockId, BannerChooseStrategy.Type type) {
        Set<BaseBannerPlatform> result = new HashSet<>();
        for (BaseBannerPlatform platform : mContainer.getPlatforms(blockId, type)) {
            if (platform.getStatus() != PlatformStatusListener.LOAD_SUCCESSFUL) {
                continue;
            }
            BannerPlatformBean config = mContainer.getConfig(blockId, type, platform.getId());
            if (config != null && isOverShowLimit(config)) {
                LogUtil.d(TAG, "Platform " + config.getThirdName() + "'s impressions are out of limits.");
                continue;
            }
            result.add(platform);
        }
        return result;
    }

    /**
     * A show limit of 0 or less means no limit.
     */
    private boolean isOverShowLimit(BannerPlatformBean config) {
        if (config.getShowLimit() > 0) {
            ShowLimit showLimit = ShowLimitHelper.getShowLimit(getShowLimitKey(config));
            return showLimit != null && showLimit.getImpression() >= config.getShowLimit();
        }
        return false;
    }

    /**
     * The keys BannerConfigContainer syncs: "banner" + name, plus "priorit" for prior configs.
     */
    private String getShowLimitKey(BannerPlatformBean config) {
        String key = "banner" + config.getThirdName();
        if (config.getType() == BannerChooseStrategy.Type.Prior) {
            key += "priorit";
        }
        return key;
    }
}
