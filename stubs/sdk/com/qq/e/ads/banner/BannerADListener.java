/*
 * Stand-in for the GDT SDK's BannerADListener (the real SDK cannot be had here): the callbacks
 * BannerView reports through; not the real SDK.
 */
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public interface BannerADListener {

    void onNoAD(AdError adError);

    void onADReceiv();

    void onADExposure();

    void onADClosed();

    void onADLeftApplication();

    void onADClicked();

    void onADOpenOverlay();

    void onADCloseOverlay();
}
