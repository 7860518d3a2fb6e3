package com.valretix.banner.platform;

import com.valretix.ValretixBannerAd.AdInteractionListener;
import com.valretix.ValretixBannerAd.AdLoadListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Subscribes to PlatformStatusListener and turns the banner platforms' status events into calls on
 * the listeners of the block the event names: a load ends with the first platform that loads, or
 * fails once every platform it waits for has failed; display, click and close go to the block's
 * interaction listener.
 */
public class BannerListenerReceiver implements PlatformStatusListener.IReceiver {

    private static final String TAG = "ValretixAds_BannerListenerReceiver";

    /**
     * Our block id to the load waiting for its platforms.
     */
    private final ConcurrentMap<String, PendingLoad> mPendingLoads = new ConcurrentHashMap<>();

    /**
     * Our block id to the listener of its last show.
     */
    private final Map<String, AdInteractionListener> mInteractionListeners = new ConcurrentHashMap<>();

    public BannerListenerReceiver() {
        PlatformStatusListener.get().subscribe(this);
    }

    /**
     * Waits for the given platforms of the block; a load still waiting is replaced.
     */
    void waitForLoad(String blockId, Set<String> platformIds, AdLoadListener listener) {
        mPendingLoads.put(blockId, new PendingLoad(platformIds, listener));
    }

    void setInteractionListener(String blockId, AdInteractionListener listener) {
        mInteractionListeners.put(blockId, listener);
    }

    void release(String blockId) {
        mPendingLoads.remove(blockId);
        mInteractionListeners.remove(blockId);
    }

    @Override
    public void receiveLoadStatus(PlatformStatusListener.StatusBean status) {
        String blockId = status.getOurBlockId();
        LogUtil.d(TAG, "receiveLoadStatus [ourBlockId=" + blockId + ", platform=" + status.getPlatformId()
                + ", code=" + status.getLifeCode() + ", msg=" + status.getMsg() + "]");
        if (blockId == null) {
            return;
        }
        PendingLoad pendingLoad = mPendingLoads.get(blockId);
        if (pendingLoad == null || !pendingLoad.platformIds.contains(status.getPlatformId())) {
            return;
        }
        switch (status.getLifeCode()) {
            case PlatformStatusListener.LOAD_SUCCESSFUL:
                if (mPendingLoads.remove(blockId, pendingLoad)) {
                    pendingLoad.listener.onAdLoaded(blockId);
                }
                break;
            case PlatformStatusListener.LOAD_FAILED:
                pendingLoad.platformIds.remove(status.getPlatformId());
                if (pendingLoad.platformIds.isEmpty() && mPendingLoads.remove(blockId, pendingLoad)) {
                    pendingLoad.listener.onAdLoadFailed(blockId, AdError.ERROR_CODE_NO_AD, "No AD ready. " + status.getMsg());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void receiveShowStatus(PlatformStatusListener.StatusBean status) {
        String blockId = status.getOurBlockId();
        LogUtil.d(TAG, "receiveShowStatus [ourBlockId=" + blockId + ", platform=" + status.getPlatformId()
                + ", code=" + status.getLifeCode() + ", msg=" + status.getMsg() + "]");
        if (blockId == null) {
            return;
        }
        AdInteractionListener listener = mInteractionListeners.get(blockId);
        if (listener == null) {
            return;
        }
        switch (status.getLifeCode()) {
            case PlatformStatusListener.DISPLAY_SUCCESSFUL:
                listener.onAdDisplay(blockId);
                break;
            case PlatformStatusListener.DISPLAY_FAILED:
                listener.onAdError(blockId, AdError.ERROR_CODE_NO_AD, status.getMsg());
                break;
            case PlatformStatusListener.CLICK:
                listener.onAdClicked(blockId);
                break;
            case PlatformStatusListener.DISMISS:
                listener.onAdClose(blockId);
                break;
            default:
                break;
        }
    }

    private static class PendingLoad {
        private final Set<String> platformIds;
        private final AdLoadListener listener;

        PendingLoad(Set<String> platformIds, AdLoadListener listener) {
            this.platformIds = Collections.synchronizedSet(new HashSet<>(platformIds));
            this.listener = listener;
        }
    }
}
