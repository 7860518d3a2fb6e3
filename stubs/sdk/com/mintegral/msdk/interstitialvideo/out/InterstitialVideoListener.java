/*
 * Stand-in for Mintegral's InterstitialVideoListener (the real SDK cannot be had here): the callbacks
 * MTGInterstitialVideoHandler reports through; not the real SDK.
 */
package com.mintegral.msdk.interstitialvideo.out;

public interface InterstitialVideoListener {

    void onLoadSuccess(String unitId);

    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String message);

    void onAdShow();

    void onAdClose(boolean isCompleteView);

    void onShowFail(String message);

    void onVideoAdClicked(String unitId);
}
