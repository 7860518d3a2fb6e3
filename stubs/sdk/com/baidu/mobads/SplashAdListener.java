/*
 * Stand-in for Baidu's SplashAdListener (the real SDK cannot be had here): the callbacks SplashAd
 * reports through; not the real SDK.
 */
package com.baidu.mobads;

public interface SplashAdListener {

    void onAdPresent();

    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdClick();
}
