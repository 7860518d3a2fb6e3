/*
 * Stand-in for Vungle's Vungle (the real SDK cannot be had here): a plain, small working replacement.
 * init() with an app id succeeds on the main Looper (an empty id fails), after which isInitialized() is true.
 * loadAd() caches an ad for a non-empty placement id and reports onAdLoad on the main Looper; canPlayAd() is true for
 * a cached placement. playAd() takes the cached ad and shows a plain View in an application window (the SDK plays in
 * its own screen and is given no Activity): onAdStart, a click on the View marks the call-to-action clicked, and the
 * ad ends with onAdEnd(id, completed, clicked): completed when played through (PLAY_MS), not when closed early by
 * the close View.
 */
package com.vungle.warren;

import com.valretix.stubs.AdScreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Vungle {
    private static final long PLAY_MS = 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile boolean sInitialized;
    private static Context sContext;
    private static final Set<String> sCached = Collections.synchronizedSet(new HashSet<String>());

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void init(final String appId, final Context context, final InitCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || context == null) {
                    callback.onError(new IllegalArgumentException("app id or context is empty"));
                    return;
                }
                sContext = context.getApplicationContext();
                sInitialized = true;
                callback.onSuccess();
            }
        });
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!sInitialized) {
                    callback.onError(placementId, new IllegalStateException("Vungle is not initialized"));
                } else if (TextUtils.isEmpty(placementId)) {
                    callback.onError(placementId, new IllegalArgumentException("placement id is empty"));
                } else {
                    sCached.add(placementId);
                    callback.onAdLoad(placementId);
                }
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return placementId != null && sCached.contains(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!sCached.remove(placementId)) {
                    callback.onError(placementId, new IllegalStateException("no ad cached for " + placementId));
                    return;
                }
                Playback playback = new Playback(placementId, callback);
                playback.screen = AdScreen.show("Vungle", sContext, null, playback);
                if (playback.screen == null) {
                    callback.onError(placementId, new IllegalStateException("the ad screen cannot be shown"));
                    return;
                }
                callback.onAdStart(placementId);
                MAIN.postDelayed(playback, PLAY_MS);
            }
        });
    }

    /**
     * One showing of the ad: the screen's clicks and close, and the end of the video (run()).
     */
    private static final class Playback implements AdScreen.Listener, Runnable {
        private final String placementId;
        private final PlayAdCallback callback;
        private AdScreen screen;
        private boolean clicked;

        Playback(String placementId, PlayAdCallback callback) {
            this.placementId = placementId;
            this.callback = callback;
        }

        @Override
        public void onClick() {
            clicked = true;
        }

        @Override
        public void onClose() {
            MAIN.removeCallbacks(this);
            callback.onAdEnd(placementId, false, clicked);
        }

        @Override
        public void run() {
            screen.dismiss();
            callback.onAdEnd(placementId, true, clicked);
        }
    }
}
