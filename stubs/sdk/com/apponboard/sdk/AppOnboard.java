/*
 * Stand-in for AppOnboard's AppOnboard (the real SDK cannot be had here): a plain, small working replacement.
 * init() with an app id readies the given zones on the main Looper (with an empty app id none gets ready; the SDK has
 * no load callback, its users poll isZoneReady()). showPresentation() takes a ready zone and puts a plain View over
 * the Activity given to init(); played through (PLAY_MS) the presentation finishes with success() true, closed early
 * by its close View with false; a zone that is not ready finishes at once with false. The listener has no click
 * event, so a click on the View reports nothing.
 */
package com.apponboard.sdk;

import com.valretix.stubs.AdScreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AppOnboard {
    private static final long PLAY_MS = 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> READY_ZONES = Collections.synchronizedSet(new HashSet<String>());

    private static volatile WeakReference<Activity> sActivity = new WeakReference<>(null);

    public static void init(Activity activity, final String appId, final String[] zoneIds) {
        sActivity = new WeakReference<>(activity);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || zoneIds == null) {
                    return;
                }
                for (String zoneId : zoneIds) {
                    if (!TextUtils.isEmpty(zoneId)) {
                        READY_ZONES.add(zoneId);
                    }
                }
            }
        });
    }

    public static boolean isZoneReady(String zoneId) {
        return zoneId != null && READY_ZONES.contains(zoneId);
    }

    public static void showPresentation(final String zoneId, final AppOnboardPresentationListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = sActivity.get();
                Playback playback = new Playback(listener);
                if (isZoneReady(zoneId) && activity != null) {
                    playback.screen = AdScreen.show("AppOnboard", activity, null, playback);
                }
                if (playback.screen == null) {
                    listener.onAppOnboardPresentationFinished(new AppOnboardPresentationResult(false));
                    return;
                }
                READY_ZONES.remove(zoneId);
                MAIN.postDelayed(playback, PLAY_MS);
            }
        });
    }

    /**
     * One showing of a presentation: the screen's close, and the end of the presentation (run()).
     */
    private static final class Playback implements AdScreen.Listener, Runnable {
        private final AppOnboardPresentationListener listener;
        private AdScreen screen;

        Playback(AppOnboardPresentationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick() {
            // The listener has no click event.
        }

        @Override
        public void onClose() {
            MAIN.removeCallbacks(this);
            listener.onAppOnboardPresentationFinished(new AppOnboardPresentationResult(false));
        }

        @Override
        public void run() {
            screen.dismiss();
            listener.onAppOnboardPresentationFinished(new AppOnboardPresentationResult(true));
        }
    }
}
