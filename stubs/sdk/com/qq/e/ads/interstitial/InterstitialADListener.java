/*
 * Stand-in for the GDT SDK's InterstitialADListener (the real SDK cannot be had here): the
 * callbacks InterstitialAD reports through; not the real SDK.
 */
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public interface InterstitialADListener {

    void onADReceive();

    void onNoAD(AdError adError);

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();
}
