/*
 * Stand-in for Uniplay's InterstitialAdListener (the real SDK cannot be had here): the events of InterstitialAd.
 */
package com.uniplay.adsdk;

public interface InterstitialAdListener {

    void onInterstitialAdReady();

    void onInterstitialAdShow();

    void onInterstitialAdClick();

    void onInterstitialAdFailed(String error);

    void onInterstitialAdClose();
}
