/*
 * Stand-in for Uniplay's OnVideoLPGListener (the real SDK cannot be had here): told when the user clicks through to
 * the landing page of a playing video.
 */
package com.uniplay.adsdk.imp;

public interface OnVideoLPGListener {

    void onVideoLPGClickListener();
}
