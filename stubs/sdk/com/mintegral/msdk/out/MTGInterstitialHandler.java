/*
 * Stand-in for Mintegral's MTGInterstitialHandler (the real SDK cannot be had here): an interstitial
 * for the "unit_id" of its properties; not the real SDK. Every callback is posted on the main Looper.
 * preload() reports onInterstitialLoadSuccess (onInterstitialLoadFail when the unit id is empty).
 * show() puts a plain full-screen View over the content of the handler's activity and reports
 * onInterstitialShowSuccess (onInterstitialShowFail when nothing is loaded). A click on that View
 * reports onInterstitialAdClick; its close control (the child View whose content description is
 * "close") removes it and reports onInterstitialClosed.
 */
package com.mintegral.msdk.out;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

public class MTGInterstitialHandler {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mUnitId;
    private InterstitialListener mListener;
    private boolean mLoaded;

    public MTGInterstitialHandler(Context context, Map<String, Object> properties) {
        mContext = context;
        Object unitId = properties.get("unit_id");
        mUnitId = unitId == null ? null : unitId.toString();
    }

    public void setInterstitialListener(InterstitialListener listener) {
        mListener = listener;
    }

    public void preload() {
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(mUnitId)) {
                mListener.onInterstitialLoadFail("empty unit_id");
                return;
            }
            mLoaded = true;
            mListener.onInterstitialLoadSuccess();
        });
    }

    public void show() {
        mMainHandler.post(() -> {
            if (!mLoaded || !(mContext instanceof Activity)) {
                mListener.onInterstitialShowFail(mLoaded ? "no activity to show in" : "no ad loaded");
                return;
            }
            mLoaded = false;
            Activity activity = (Activity) mContext;
            final FrameLayout screen = new FrameLayout(activity);
            screen.setContentDescription("Mintegral interstitial " + mUnitId);
            screen.setOnClickListener(v -> mListener.onInterstitialAdClick());
            View close = new View(activity);
            close.setContentDescription("close");
            close.setOnClickListener(v -> {
                if (screen.getParent() == null) {
                    return;
                }
                ((ViewGroup) screen.getParent()).removeView(screen);
                mListener.onInterstitialClosed();
            });
            screen.addView(close, new FrameLayout.LayoutParams(96, 96, Gravity.TOP | Gravity.END));
            activity.addContentView(screen, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListener.onInterstitialShowSuccess();
        });
    }
}
