/*
 * Stand-in for the GDT SDK's SplashAD (the real SDK cannot be had here): not the real SDK.
 * The constructor fetches and shows: on the main Looper it puts a plain View in the container and
 * reports onADPresent and onADExposure (onNoAD with an AdError when the app id or position id is
 * empty). It ticks onADTick each second and reports onADDismissed after SHOW_MS, or at once when
 * its skip control (the child View whose content description is "skip") is clicked. A click on
 * the View reports onADClicked. The View stays in the container for the app to remove.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    /** How long the splash stays up. */
    static final long SHOW_MS = 5000;
    private static final long TICK_MS = 1000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SplashADListener mListener;
    private boolean mDismissed;

    public SplashAD(final Activity activity, final ViewGroup container, final String appId,
                    final String posId, SplashADListener listener, int fetchDelay) {
        mListener = listener;
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                mListener.onNoAD(new AdError(-1, "empty appId or posId"));
                return;
            }
            FrameLayout splash = new FrameLayout(activity);
            splash.setContentDescription("GDT splash " + posId);
            splash.setOnClickListener(v -> {
                if (!mDismissed) {
                    mListener.onADClicked();
                }
            });
            View skip = new View(activity);
            skip.setContentDescription("skip");
            skip.setOnClickListener(v -> dismiss());
            splash.addView(skip, new FrameLayout.LayoutParams(96, 48, Gravity.TOP | Gravity.END));
            container.addView(splash, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListener.onADPresent();
            mListener.onADExposure();
            tick(SHOW_MS);
        });
    }

    private void tick(final long left) {
        if (mDismissed) {
            return;
        }
        if (left <= 0) {
            dismiss();
            return;
        }
        mListener.onADTick(left);
        mMainHandler.postDelayed(() -> tick(left - TICK_MS), TICK_MS);
    }

    private void dismiss() {
        if (!mDismissed) {
            mDismissed = true;
            mMainHandler.removeCallbacksAndMessages(null);
            mListener.onADDismissed();
        }
    }
}
