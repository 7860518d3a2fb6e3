/*
 * Stand-in for Uniplay's InterstitialAd (the real SDK cannot be had here): a plain, small working replacement.
 * loadInterstitialAd() readies an ad for the app id given to the constructor and reports onInterstitialAdReady on
 * the main Looper (an empty app id: onInterstitialAdFailed). showInterstitialAd() puts a plain View over the
 * Activity and reports onInterstitialAdShow; a click on it reports onInterstitialAdClick and its close View
 * onInterstitialAdClose.
 */
package com.uniplay.adsdk;

import com.valretix.stubs.AdScreen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd implements AdScreen.Listener {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final String mAppId;
    private volatile InterstitialAdListener mListener;
    private volatile boolean mReady;

    public InterstitialAd(Context context, String appId) {
        mAppId = appId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadInterstitialAd() {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener listener = mListener;
                if (TextUtils.isEmpty(mAppId)) {
                    if (listener != null) {
                        listener.onInterstitialAdFailed("appId is empty");
                    }
                    return;
                }
                mReady = true;
                if (listener != null) {
                    listener.onInterstitialAdReady();
                }
            }
        });
    }

    public boolean isInterstitialAdReady() {
        return mReady;
    }

    public void showInterstitialAd(final Activity activity) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener listener = mListener;
                if (!mReady || AdScreen.show("Uniplay", activity, null, InterstitialAd.this) == null) {
                    if (listener != null) {
                        listener.onInterstitialAdFailed("no ad is ready to show");
                    }
                    return;
                }
                mReady = false;
                if (listener != null) {
                    listener.onInterstitialAdShow();
                }
            }
        });
    }

    @Override
    public void onClick() {
        InterstitialAdListener listener = mListener;
        if (listener != null) {
            listener.onInterstitialAdClick();
        }
    }

    @Override
    public void onClose() {
        InterstitialAdListener listener = mListener;
        if (listener != null) {
            listener.onInterstitialAdClose();
        }
    }
}
