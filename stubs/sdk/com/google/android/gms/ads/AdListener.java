/*
 * Stand-in for the AdMob SDK's AdListener (the real SDK cannot be had here): the callbacks of AdView
 * and InterstitialAd, a class the app extends, overriding the ones it needs; not the real SDK.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public AdListener() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClicked() {
    }
}
