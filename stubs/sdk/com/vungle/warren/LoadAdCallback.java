/*
 * Stand-in for Vungle's LoadAdCallback (the real SDK cannot be had here): the outcome of Vungle.loadAd().
 */
package com.vungle.warren;

public interface LoadAdCallback {

    void onAdLoad(String placementId);

    void onError(String placementId, Throwable throwable);
}
