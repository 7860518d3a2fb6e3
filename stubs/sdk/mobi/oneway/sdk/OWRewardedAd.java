/*
 * Stand-in for Oneway's OWRewardedAd (the real SDK cannot be had here): a plain, small working replacement.
 * init() caches an ad once OnewaySdk.configure() has had a publish id and reports onAdReady on the main Looper
 * (without one, onSdkError). show() puts a plain View over the Activity and reports onAdShow; a click on the View
 * reports onAdClick; the close View ends the ad as SKIPPED; played through (PLAY_MS) it ends as COMPLETED
 * (onAdFinish, then onAdClose). After each ad the next one is cached and reported ready, as the SDK does.
 */
package mobi.oneway.sdk;

import com.valretix.stubs.AdScreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class OWRewardedAd {
    private static final long PLAY_MS = 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile OWRewardedAdListener sListener;
    private static volatile boolean sReady;

    private static final Runnable CACHE = new Runnable() {
        @Override
        public void run() {
            OWRewardedAdListener listener = sListener;
            if (listener == null) {
                return;
            }
            if (!OnewaySdk.isConfigured()) {
                listener.onSdkError(OnewaySdkError.INITIALIZE_FAILED, "publish id is empty");
                return;
            }
            sReady = true;
            listener.onAdReady();
        }
    };

    public static void init(OWRewardedAdListener listener) {
        sListener = listener;
        MAIN.post(CACHE);
    }

    public static boolean isReady() {
        return sReady;
    }

    public static void show(final Activity activity, final String tag) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                OWRewardedAdListener listener = sListener;
                if (listener == null) {
                    return;
                }
                if (!sReady) {
                    listener.onSdkError(OnewaySdkError.SHOW_ERROR, "no ad is ready");
                    return;
                }
                sReady = false;
                Playback playback = new Playback(listener, tag);
                playback.screen = AdScreen.show("Oneway", activity, null, playback);
                if (playback.screen == null) {
                    playback.end(OnewayAdCloseType.ERROR);
                    return;
                }
                listener.onAdShow(tag);
                MAIN.postDelayed(playback, PLAY_MS);
            }
        });
    }

    /**
     * One showing of the ad: the screen's clicks and close, and the end of the video (run()).
     */
    private static final class Playback implements AdScreen.Listener, Runnable {
        private final OWRewardedAdListener listener;
        private final String tag;
        private AdScreen screen;

        Playback(OWRewardedAdListener listener, String tag) {
            this.listener = listener;
            this.tag = tag;
        }

        @Override
        public void onClick() {
            listener.onAdClick(tag);
        }

        @Override
        public void onClose() {
            MAIN.removeCallbacks(this);
            end(OnewayAdCloseType.SKIPPED);
        }

        @Override
        public void run() {
            screen.dismiss();
            end(OnewayAdCloseType.COMPLETED);
        }

        void end(OnewayAdCloseType type) {
            listener.onAdFinish(tag, type);
            listener.onAdClose(tag, type);
            MAIN.post(CACHE);
        }
    }
}
