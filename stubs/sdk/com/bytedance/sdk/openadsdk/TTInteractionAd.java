/*
 * Stand-in for Toutiao's TTInteractionAd (the real SDK cannot be had here): an interstitial; not the
 * real SDK. showInteractionAd puts a plain full-screen View over the activity's content and reports
 * onAdShow on the main Looper. A click on that View reports onAdClicked; its close control (the
 * child View whose content description is "close") removes it and reports onAdDismiss.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.valretix.stubs.AdScreen;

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
            AdScreen.Listener listener = AdScreen.listener(() -> {
                if (mListener != null) {
                    mListener.onAdClicked();
                }
            }, () -> {
                if (mListener != null) {
                    mListener.onAdDismiss();
                }
            });
            if (AdScreen.show("Toutiao interstitial " + mCodeId, "close", activity, null, listener) == null) {
                return;
            }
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
