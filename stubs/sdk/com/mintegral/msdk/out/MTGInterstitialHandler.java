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

import com.valretix.stubs.AdScreen;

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
            if (AdScreen.show("Mintegral interstitial " + mUnitId, "close", mContext, null, AdScreen.listener(
                    () -> mListener.onInterstitialAdClick(), () -> mListener.onInterstitialClosed())) == null) {
                return;
            }
            mListener.onInterstitialShowSuccess();
        });
    }
}
