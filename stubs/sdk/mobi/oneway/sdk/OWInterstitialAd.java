/*
 * Stand-in for Oneway's OWInterstitialAd (the real SDK cannot be had here): a plain, small working replacement.
 * init() caches an ad once OnewaySdk.configure() has had a publish id and reports onAdReady on the main Looper
 * (without one, onSdkError). show() puts a plain View over the Activity and reports onAdShow; a click on the View
 * reports onAdClick; the video plays through after PLAY_MS (onAdFinish COMPLETED) and the user closes the ad with the
 * close View (onAdClose: COMPLETED after the play-through, SKIPPED before it). After each ad the next one is cached
 * and reported ready, as the SDK does. show() takes no tag, so the tag in the events is "".
 */
package mobi.oneway.sdk;

import com.valretix.stubs.AdScreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class OWInterstitialAd {
    private static final long PLAY_MS = 1000;
    private static final String NO_TAG = "";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile OWInterstitialAdListener sListener;
    private static volatile boolean sReady;

    private static final Runnable CACHE = new Runnable() {
        @Override
        public void run() {
            OWInterstitialAdListener listener = sListener;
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

    public static void init(OWInterstitialAdListener listener) {
        sListener = listener;
        MAIN.post(CACHE);
    }

    public static boolean isReady() {
        return sReady;
    }

    public static void show(final Activity activity) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                OWInterstitialAdListener listener = sListener;
                if (listener == null) {
                    return;
                }
                if (!sReady) {
                    listener.onSdkError(OnewaySdkError.SHOW_ERROR, "no ad is ready");
                    return;
                }
                sReady = false;
                Playback playback = new Playback(listener);
                if (AdScreen.show("Oneway", activity, null, playback) == null) {
                    listener.onAdClose(NO_TAG, OnewayAdCloseType.ERROR);
                    MAIN.post(CACHE);
                    return;
                }
                listener.onAdShow(NO_TAG);
                MAIN.postDelayed(playback, PLAY_MS);
            }
        });
    }

    /**
     * One showing of the ad: the screen's clicks and close, and the end of the video (run()).
     */
    private static final class Playback implements AdScreen.Listener, Runnable {
        private final OWInterstitialAdListener listener;
        private boolean playedThrough;

        Playback(OWInterstitialAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick() {
            listener.onAdClick(NO_TAG);
        }

        @Override
        public void onClose() {
            MAIN.removeCallbacks(this);
            listener.onAdClose(NO_TAG, playedThrough ? OnewayAdCloseType.COMPLETED : OnewayAdCloseType.SKIPPED);
            MAIN.post(CACHE);
        }

        @Override
        public void run() {
            playedThrough = true;
            listener.onAdFinish(NO_TAG, OnewayAdCloseType.COMPLETED);
        }
    }
}
