/*
 * Stand-in for Lmjoy's LamVideo (the real SDK cannot be had here): a plain, small working replacement.
 * After init() with an app key, inReady() caches a rewarded video and reports onIsReady on the main Looper (no app
 * key: onNotReady); isCanPlay() is then true. playStimulateVideo() takes the video and shows a plain View in an
 * application window (the SDK plays in its own screen and is given no Activity); a click on it reports
 * onDownloadAction; played through (PLAY_MS) it reports onPlayFinish and onVideoDetailClose, closed early by its
 * close View only onVideoDetailClose. After each video the next one is cached and reported ready, as the SDK does.
 * The View fills the screen in either orientation.
 */
package com.lam.video;

import com.valretix.stubs.AdScreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lam.listener.OnPlayListenner;
import com.lam.listener.OnReadyListenner;

public class LamVideo {
    private static final long PLAY_MS = 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile Context sContext;
    private static volatile String sAppKey;
    private static volatile OnReadyListenner sReadyListener;
    private static volatile boolean sCanPlay;

    private static final Runnable CACHE = new Runnable() {
        @Override
        public void run() {
            OnReadyListenner listener = sReadyListener;
            if (TextUtils.isEmpty(sAppKey) || sContext == null) {
                if (listener != null) {
                    listener.onNotReady("appKey is empty");
                }
                return;
            }
            sCanPlay = true;
            if (listener != null) {
                listener.onIsReady();
            }
        }
    };

    public static void init(Context context, String appKey, String channel) {
        sContext = context == null ? null : context.getApplicationContext();
        sAppKey = appKey;
    }

    public static void inReady(OnReadyListenner listener) {
        sReadyListener = listener;
        MAIN.post(CACHE);
    }

    public static void setDebugModel(boolean debug) {
        // The stand-in writes no debug output, so the mode changes nothing.
    }

    public static boolean isCanPlay() {
        return sCanPlay;
    }

    public static void playStimulateVideo(boolean landscape, final OnPlayListenner listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Playback playback = new Playback(listener);
                if (sCanPlay) {
                    playback.screen = AdScreen.show("Lmjoy", sContext, null, playback);
                }
                if (playback.screen == null) {
                    listener.onPlayFail("no video can be played");
                    return;
                }
                sCanPlay = false;
                MAIN.postDelayed(playback, PLAY_MS);
            }
        });
    }

    /**
     * One showing of the video: the screen's clicks and close, and the end of the video (run()).
     */
    private static final class Playback implements AdScreen.Listener, Runnable {
        private final OnPlayListenner listener;
        private AdScreen screen;

        Playback(OnPlayListenner listener) {
            this.listener = listener;
        }

        @Override
        public void onClick() {
            listener.onDownloadAction();
        }

        @Override
        public void onClose() {
            MAIN.removeCallbacks(this);
            listener.onVideoDetailClose();
            MAIN.post(CACHE);
        }

        @Override
        public void run() {
            screen.dismiss();
            listener.onPlayFinish();
            listener.onVideoDetailClose();
            MAIN.post(CACHE);
        }
    }
}
