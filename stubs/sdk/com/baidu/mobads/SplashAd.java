/*
 * Stand-in for Baidu's SplashAd (the real SDK cannot be had here): not the real SDK.
 * The constructor fetches and shows: on the main Looper it puts a plain View in the container and
 * reports onAdPresent (onAdFailed when the ad place id is empty), then onAdDismissed after SHOW_MS,
 * or at once when its skip control (the child View whose content description is "skip") is
 * clicked. When clicks are allowed a click on the View reports onAdClick. The View stays in the
 * container for the app to remove. It caches no video, so the cache size is taken and unused.
 */
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SplashAd {

    /** How long the splash stays up. */
    static final long SHOW_MS = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SplashAdListener mListener;
    private boolean mDismissed;

    public static void setMaxVideoCacheCapacityMb(int megabytes) {
    }

    public SplashAd(final Context context, final ViewGroup container, SplashAdListener listener,
                    final String adPlaceId, final boolean canClick) {
        mListener = listener;
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(adPlaceId)) {
                mListener.onAdFailed("empty ad place id");
                return;
            }
            FrameLayout splash = new FrameLayout(context);
            splash.setContentDescription("Baidu splash " + adPlaceId);
            if (canClick) {
                splash.setOnClickListener(v -> {
                    if (!mDismissed) {
                        mListener.onAdClick();
                    }
                });
            }
            View skip = new View(context);
            skip.setContentDescription("skip");
            skip.setOnClickListener(v -> dismiss());
            splash.addView(skip, new FrameLayout.LayoutParams(96, 48, Gravity.TOP | Gravity.END));
            container.addView(splash, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListener.onAdPresent();
            mMainHandler.postDelayed(this::dismiss, SHOW_MS);
        });
    }

    private void dismiss() {
        if (!mDismissed) {
            mDismissed = true;
            mMainHandler.removeCallbacksAndMessages(null);
            mListener.onAdDismissed();
        }
    }
}
