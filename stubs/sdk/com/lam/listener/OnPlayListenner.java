/*
 * Stand-in for Lmjoy's OnPlayListenner (the real SDK cannot be had here; the SDK spells it so): the events of
 * LamVideo.playStimulateVideo().
 */
package com.lam.listener;

public interface OnPlayListenner {

    void onPlayFinish();

    void onPlayFail(String message);

    void onDownloadAction();

    void onVideoDetailClose();
}
