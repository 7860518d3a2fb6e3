/*
 * Stand-in for the AdMob SDK's AdSize (the real SDK cannot be had here): the banner size constant
 * that AdView takes; not the real SDK.
 */
package com.google.android.gms.ads;

public class AdSize {

    /** The standard banner. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
