/*
 * Stand-in for Unity Ads' UnityAds (the real SDK cannot be had here): a plain, small working replacement.
 * initialize() readies the game's rewarded placement "rewardedVideo" (the default rewarded placement of a Unity game,
 * the one the adapter waits for) and reports onUnityAdsReady on the main Looper; an empty game id fails through
 * onUnityAdsError. show() puts a plain View over the Activity and reports onUnityAdsStart; a click on the View reports
 * onUnityAdsClick, its close View ends the ad as SKIPPED, and an ad played through (PLAY_MS) ends as COMPLETED. After
 * each finish the placement is cached again and reported ready, as the SDK does.
 */
package com.unity3d.ads;

import com.valretix.stubs.AdScreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

public class UnityAds {
    private static final String PLACEMENT_ID = "rewardedVideo";
    private static final long PLAY_MS = 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile IUnityAdsExtendedListener sListener;
    private static volatile boolean sReady;

    public enum PlacementState {
        NO_FILL, DISABLED
    }

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        INVALID_ARGUMENT, SHOW_ERROR
    }

    private static final Runnable CACHE = new Runnable() {
        @Override
        public void run() {
            sReady = true;
            IUnityAdsExtendedListener listener = sListener;
            if (listener != null) {
                listener.onUnityAdsReady(PLACEMENT_ID);
            }
        }
    };

    public static boolean isSupported() {
        return true;
    }

    public static void initialize(Activity activity, final String gameId, final IUnityAdsExtendedListener listener) {
        sListener = listener;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(gameId)) {
                    listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "game id is empty");
                    return;
                }
                CACHE.run();
            }
        });
    }

    public static boolean isReady(String placementId) {
        return sReady && PLACEMENT_ID.equals(placementId);
    }

    public static void show(final Activity activity, final String placementId) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsExtendedListener listener = sListener;
                if (listener == null) {
                    return;
                }
                if (!isReady(placementId)) {
                    listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "placement is not ready: " + placementId);
                    return;
                }
                sReady = false;
                Playback playback = new Playback(listener, placementId);
                playback.screen = AdScreen.show("Unity Ads", activity, null, playback);
                if (playback.screen == null) {
                    playback.finish(FinishState.ERROR);
                    return;
                }
                listener.onUnityAdsStart(placementId);
                MAIN.postDelayed(playback, PLAY_MS);
            }
        });
    }

    /**
     * One showing of the ad: the screen's clicks and close, and the end of the video (run()).
     */
    private static final class Playback implements AdScreen.Listener, Runnable {
        private final IUnityAdsExtendedListener listener;
        private final String placementId;
        private AdScreen screen;

        Playback(IUnityAdsExtendedListener listener, String placementId) {
            this.listener = listener;
            this.placementId = placementId;
        }

        @Override
        public void onClick() {
            listener.onUnityAdsClick(placementId);
        }

        @Override
        public void onClose() {
            MAIN.removeCallbacks(this);
            finish(FinishState.SKIPPED);
        }

        @Override
        public void run() {
            screen.dismiss();
            finish(FinishState.COMPLETED);
        }

        void finish(FinishState state) {
            listener.onUnityAdsFinish(placementId, state);
            MAIN.post(CACHE);
        }
    }
}
