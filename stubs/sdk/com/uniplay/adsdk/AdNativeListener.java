/*
 * Stand-in for Uniplay's AdNativeListener (the real SDK cannot be had here): the outcome of
 * AdNative.loadAdNativeData() (the SDK spells it "Recieved").
 */
package com.uniplay.adsdk;

public interface AdNativeListener {

    void onAdFailed(String error);

    void onAdRecieved(String md5, NativeAdInfo info);
}
