/*
 * Stand-in for Mintegral's InterstitialListener (the real SDK cannot be had here): the callbacks
 * MTGInterstitialHandler reports through; not the real SDK.
 */
package com.mintegral.msdk.out;

public interface InterstitialListener {

    void onInterstitialLoadSuccess();

    void onInterstitialLoadFail(String message);

    void onInterstitialShowSuccess();

    void onInterstitialShowFail(String message);

    void onInterstitialClosed();

    void onInterstitialAdClick();
}
