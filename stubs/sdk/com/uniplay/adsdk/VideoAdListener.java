/*
 * Stand-in for Uniplay's VideoAdListener (the real SDK cannot be had here): the events of VideoAd.
 */
package com.uniplay.adsdk;

public interface VideoAdListener {

    void onVideoAdReady();

    void onVideoAdStart();

    void onVideoAdProgress(int current, int total);

    void onVideoAdFailed(String error);

    void onVideoAdComplete();

    void onVideoAdClose();
}
