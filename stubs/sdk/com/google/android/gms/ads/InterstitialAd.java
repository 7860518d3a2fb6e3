/*
 * Stand-in for the AdMob SDK's InterstitialAd (the real SDK cannot be had here): not the real SDK.
 * Every callback is posted on the main Looper and goes to the listener set at that time.
 * loadAd reports onAdLoaded (onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST) without an ad unit id),
 * after which isLoaded() is true until the ad is shown. show() puts a plain full-screen View over
 * the content of the ad's activity and reports onAdOpened; like the SDK it does nothing when no ad
 * is loaded. A click on that View reports onAdClicked and onAdLeftApplication; its close control
 * (the child View whose content description is "close") removes it and reports onAdClosed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.stubs.AdScreen;

public class InterstitialAd {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(mAdUnitId)) {
                if (mListener != null) {
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
                return;
            }
            mLoaded = true;
            if (mListener != null) {
                mListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mMainHandler.post(() -> {
            if (!mLoaded || !(mContext instanceof Activity)) {
                return;
            }
            mLoaded = false;
            AdScreen.Listener listener = AdScreen.listener(() -> {
                if (mListener != null) {
                    mListener.onAdClicked();
                    mListener.onAdLeftApplication();
                }
            }, () -> {
                if (mListener != null) {
                    mListener.onAdClosed();
                }
            });
            if (AdScreen.show("AdMob interstitial " + mAdUnitId, "close", mContext, null, listener) == null) {
                return;
            }
            if (mListener != null) {
                mListener.onAdOpened();
            }
        });
    }
}
