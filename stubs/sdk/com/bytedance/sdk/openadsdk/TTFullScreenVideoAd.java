/*
 * Stand-in for Toutiao's TTFullScreenVideoAd (the real SDK cannot be had here): a full-screen video;
 * not the real SDK. showFullScreenVideoAd puts a plain full-screen View over the activity's content
 * and reports onAdShow on the main Looper; the video plays through after PLAY_MS (onVideoComplete).
 * A click on that View reports onAdVideoBarClick; its close control (the child View whose content
 * description is "close") removes it and reports onAdClose, after onSkippedVideo when the video had
 * not played through.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.valretix.stubs.AdScreen;

public class TTFullScreenVideoAd {

    /** How long the video plays. */
    static final long PLAY_MS = 5000;

    private final String mCodeId;
    private FullScreenVideoAdInteractionListener mListener;
    private boolean mCompleted;

    TTFullScreenVideoAd(String codeId) {
        mCodeId = codeId;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        mListener = listener;
    }

    public void showFullScreenVideoAd(final Activity activity) {
        TTNativeAd.MAIN.post(() -> {
            mCompleted = false;
            final Runnable complete = () -> {
                mCompleted = true;
                mListener.onVideoComplete();
            };
            if (AdScreen.show("Toutiao full-screen video " + mCodeId, "close", activity, null,
                    AdScreen.listener(() -> mListener.onAdVideoBarClick(), () -> {
                        TTNativeAd.MAIN.removeCallbacks(complete);
                        if (!mCompleted) {
                            mListener.onSkippedVideo();
                        }
                        mListener.onAdClose();
                    })) == null) {
                return;
            }
            mListener.onAdShow();
            TTNativeAd.MAIN.postDelayed(complete, PLAY_MS);
        });
    }

    public interface FullScreenVideoAdInteractionListener {

        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
