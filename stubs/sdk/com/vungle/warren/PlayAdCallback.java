/*
 * Stand-in for Vungle's PlayAdCallback (the real SDK cannot be had here): the events of Vungle.playAd().
 */
package com.vungle.warren;

public interface PlayAdCallback {

    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable throwable);
}
