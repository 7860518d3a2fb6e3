/*
 * Stand-in for Toutiao's TTInteractionAd (the real SDK cannot be had here): an interstitial; not the
 * real SDK. showInteractionAd puts a plain full-screen View over the activity's content and reports
 * onAdShow on the main Looper. A click on that View reports onAdClicked; its close control (the
 * child View whose content description is "close") removes it and reports onAdDismiss.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TTInteractionAd {

    private final String mCodeId;
    private AdInteractionListener mListener;

    TTInteractionAd(String codeId) {
        mCodeId = codeId;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        mListener = listener;
    }

    public void showInteractionAd(final Activity activity) {
        TTNativeAd.MAIN.post(() -> {
            final FrameLayout screen = new FrameLayout(activity);
            screen.setContentDescription("Toutiao interstitial " + mCodeId);
            screen.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onAdClicked();
                }
            });
            View close = new View(activity);
            close.setContentDescription("close");
            close.setOnClickListener(v -> {
                if (screen.getParent() == null) {
                    return;
                }
                ((ViewGroup) screen.getParent()).removeView(screen);
                if (mListener != null) {
                    mListener.onAdDismiss();
                }
            });
            screen.addView(close, new FrameLayout.LayoutParams(96, 96, Gravity.TOP | Gravity.END));
            activity.addContentView(screen, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (mListener != null) {
                mListener.onAdShow();
            }
        });
    }

    public interface AdInteractionListener {

        void onAdClicked();

        void onAdShow();

        void onAdDismiss();
    }
}
