/*
 * Stand-in for the GDT SDK's ADSize (the real SDK cannot be had here): the banner size constant
 * that BannerView takes; not the real SDK.
 */
package com.qq.e.ads.banner;

public class ADSize {

    /** The standard banner. */
    public static final ADSize BANNER = new ADSize();

    private ADSize() {
    }
}
