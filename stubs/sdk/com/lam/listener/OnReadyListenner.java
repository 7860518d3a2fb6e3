/*
 * Stand-in for Lmjoy's OnReadyListenner (the real SDK cannot be had here; the SDK spells it so): told whether
 * LamVideo has a video ready.
 */
package com.lam.listener;

public interface OnReadyListenner {

    void onIsReady();

    void onNotReady(String state);
}
