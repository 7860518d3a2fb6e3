/*
 * Stand-in for Toutiao's TTAdNative (the real SDK cannot be had here): the ad loader; not the real
 * SDK. Each load posts its answer on the main Looper: the loaded ad(s) for the slot's code id, or
 * onError(-1, message) when the code id is empty. Video ads report their load and then their
 * cached callback. Native and feed loads give the slot's ad count (at least one).
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mAppId;

    TTAdNative(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public void loadInteractionAd(final AdSlot slot, final InteractionAdListener listener) {
        mMainHandler.post(() -> {
            if (invalid(slot)) {
                listener.onError(-1, "empty code id");
            } else {
                listener.onInteractionAdLoad(new TTInteractionAd(slot.mCodeId));
            }
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        mMainHandler.post(() -> {
            if (invalid(slot)) {
                listener.onError(-1, "empty code id");
            } else {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(slot.mCodeId));
                listener.onFullScreenVideoCached();
            }
        });
    }

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMs) {
        mMainHandler.post(() -> {
            if (invalid(slot)) {
                listener.onError(-1, "empty code id");
            } else {
                listener.onSplashAdLoad(new TTSplashAd(mContext, slot.mCodeId));
            }
        });
    }

    public void loadNativeAd(final AdSlot slot, final NativeAdListener listener) {
        mMainHandler.post(() -> {
            if (invalid(slot)) {
                listener.onError(-1, "empty code id");
            } else {
                List<TTNativeAd> ads = new ArrayList<>();
                for (int i = 1; i <= Math.max(1, slot.mAdCount); i++) {
                    ads.add(new TTNativeAd(mAppId, slot.mCodeId, i));
                }
                listener.onNativeAdLoad(ads);
            }
        });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        mMainHandler.post(() -> {
            if (invalid(slot)) {
                listener.onError(-1, "empty code id");
            } else {
                List<TTFeedAd> ads = new ArrayList<>();
                for (int i = 1; i <= Math.max(1, slot.mAdCount); i++) {
                    ads.add(new TTFeedAd(mAppId, slot.mCodeId, i));
                }
                listener.onFeedAdLoad(ads);
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        mMainHandler.post(() -> {
            if (invalid(slot)) {
                listener.onError(-1, "empty code id");
            } else {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot.mCodeId));
                listener.onRewardVideoCached();
            }
        });
    }

    public void loadBannerAd(final AdSlot slot, final BannerAdListener listener) {
        mMainHandler.post(() -> {
            if (invalid(slot)) {
                listener.onError(-1, "empty code id");
            } else {
                listener.onBannerAdLoad(new TTBannerAd(mContext, slot.mCodeId));
            }
        });
    }

    private static boolean invalid(AdSlot slot) {
        return slot == null || TextUtils.isEmpty(slot.mCodeId);
    }

    public interface InteractionAdListener {

        void onError(int code, String message);

        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public interface FullScreenVideoAdListener {

        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface SplashAdListener {

        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface NativeAdListener {

        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface FeedAdListener {

        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface RewardVideoAdListener {

        void onError(int code, String message);

        void onRewardVideoCached();

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public interface BannerAdListener {

        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }
}
