/*
 * Stand-in for Toutiao's TTSplashAd (the real SDK cannot be had here): a splash ad whose plain View
 * the app puts in its container; not the real SDK.
 * Once the View is attached to a window and the listener is set, it reports onAdShow(view, 3) on the
 * main Looper, then onAdTimeOver after SHOW_MS, or onAdSkip at once when its skip control (the child
 * View whose content description is "skip") is clicked. A click on the View reports onAdClicked.
 * The View stays in the container for the app to remove.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class TTSplashAd {

    /** How long the splash stays up. */
    static final long SHOW_MS = 3000;
    /** The interaction type the callbacks carry: a landing page. */
    private static final int TYPE = 3;

    private final FrameLayout mSplashView;
    private AdInteractionListener mListener;
    private boolean mShown;
    private boolean mFinished;
    private final Runnable mTimeOver = () -> {
        if (!mFinished) {
            mFinished = true;
            mListener.onAdTimeOver();
        }
    };

    TTSplashAd(Context context, String codeId) {
        mSplashView = new FrameLayout(context);
        mSplashView.setContentDescription("Toutiao splash " + codeId);
        mSplashView.setOnClickListener(v -> {
            if (mShown && !mFinished) {
                mListener.onAdClicked(v, TYPE);
            }
        });
        View skip = new View(context);
        skip.setContentDescription("skip");
        skip.setOnClickListener(v -> {
            if (mShown && !mFinished) {
                mFinished = true;
                TTNativeAd.MAIN.removeCallbacks(mTimeOver);
                mListener.onAdSkip();
            }
        });
        mSplashView.addView(skip, new FrameLayout.LayoutParams(96, 48, Gravity.TOP | Gravity.END));
    }

    public View getSplashView() {
        return mSplashView;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        mListener = listener;
        TTNativeAd.whenAttached(mSplashView, () -> {
            if (!mShown) {
                mShown = true;
                mListener.onAdShow(mSplashView, TYPE);
                TTNativeAd.MAIN.postDelayed(mTimeOver, SHOW_MS);
            }
        });
    }

    public interface AdInteractionListener {

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
