/*
 * Stand-in for Vungle's AdConfig (the real SDK cannot be had here): the play options passed to Vungle.playAd();
 * the adapter sets none, so it is an empty holder.
 */
package com.vungle.warren;

public class AdConfig {

    public AdConfig() {
    }
}
