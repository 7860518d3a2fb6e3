/*
 * Stand-in for Baidu's InterstitialAd (the real SDK cannot be had here): not the real SDK. Every
 * callback is posted on the main Looper.
 * loadAd() reports onAdReady (onAdFailed when the ad place id is empty), after which isAdReady() is
 * true until the ad is shown. showAd(Activity) puts a plain full-screen View over the activity's
 * content and reports onAdPresent (onAdFailed when nothing is ready). A click on that View reports
 * onAdClick; its close control (the child View whose content description is "close") removes it
 * and reports onAdDismissed.
 */
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.stubs.AdScreen;

public class InterstitialAd {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mAdPlaceId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public InterstitialAd(Context context, String adPlaceId) {
        mAdPlaceId = adPlaceId;
    }

    public void setListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(mAdPlaceId)) {
                mListener.onAdFailed("empty ad place id");
                return;
            }
            mReady = true;
            mListener.onAdReady();
        });
    }

    public boolean isAdReady() {
        return mReady;
    }

    public void showAd(final Activity activity) {
        mMainHandler.post(() -> {
            if (!mReady) {
                mListener.onAdFailed("no ad ready");
                return;
            }
            mReady = false;
            if (AdScreen.show("Baidu interstitial " + mAdPlaceId, "close", activity, null,
                    AdScreen.listener(() -> mListener.onAdClick(this), () -> mListener.onAdDismissed())) == null) {
                return;
            }
            mListener.onAdPresent();
        });
    }
}
