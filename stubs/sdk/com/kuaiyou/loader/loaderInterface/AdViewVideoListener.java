/*
 * Stand-in for AdView's AdViewVideoListener (the real SDK cannot be had here): the events of AdViewVideoManager.
 */
package com.kuaiyou.loader.loaderInterface;

public interface AdViewVideoListener {

    void onReceivedVideo(String info);

    void onFailedReceivedVideo(String error);

    void onVideoReady();

    void onVideoStartPlayed();

    void onVideoFinished();

    void onVideoClosed();

    void onPlayedError(String error);
}
