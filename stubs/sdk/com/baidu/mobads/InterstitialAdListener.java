/*
 * Stand-in for Baidu's InterstitialAdListener (the real SDK cannot be had here): the callbacks
 * InterstitialAd reports through; not the real SDK.
 */
package com.baidu.mobads;

public interface InterstitialAdListener {

    void onAdReady();

    void onAdPresent();

    void onAdClick(InterstitialAd ad);

    void onAdDismissed();

    void onAdFailed(String reason);
}
