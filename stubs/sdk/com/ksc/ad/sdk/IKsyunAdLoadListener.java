/*
 * Stand-in for Kingsoft's IKsyunAdLoadListener (the real SDK cannot be had here): the steps of KsyunAdSdk.loadAd().
 */
package com.ksc.ad.sdk;

public interface IKsyunAdLoadListener {

    void onAdInfoSuccess();

    void onAdInfoFailed(int code, String message);

    void onAdLoaded(String adId);
}
