/*
 * Stand-in for AdView's AdViewVideoManager (the real SDK cannot be had here): a plain, small working replacement.
 * The constructor starts the load and reports on the main Looper: onReceivedVideo(posId) and onVideoReady, or
 * onFailedReceivedVideo for an empty app or position id. playVideo() puts a plain View over the Activity and reports
 * onVideoStartPlayed; played through (PLAY_MS) it reports onVideoFinished and onVideoClosed, closed early by its
 * close View only onVideoClosed. The listener has no click event, so a click on the View reports nothing.
 */
package com.kuaiyou.loader;

import com.valretix.stubs.AdScreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kuaiyou.loader.loaderInterface.AdViewVideoListener;

public class AdViewVideoManager implements AdScreen.Listener, Runnable {
    private static final long PLAY_MS = 1000;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final AdViewVideoListener mListener;
    private boolean mReady;
    private AdScreen mScreen;

    /**
     * @param option the fifth argument the adapter passes; the stand-in does not use it
     */
    public AdViewVideoManager(Context context, final String appId, final String posId, AdViewVideoListener listener,
            boolean option) {
        mListener = listener;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    mListener.onFailedReceivedVideo("appId or posId is empty");
                    return;
                }
                mListener.onReceivedVideo(posId);
                mReady = true;
                mListener.onVideoReady();
            }
        });
    }

    /**
     * The stand-in's View fills the screen in any orientation.
     */
    public void setVideoOrientation(int orientation) {
    }

    public void playVideo(final Context context) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (!mReady) {
                    mListener.onPlayedError("no video is ready to play");
                    return;
                }
                mScreen = AdScreen.show("AdView", context, null, AdViewVideoManager.this);
                if (mScreen == null) {
                    mListener.onPlayedError("the video cannot be shown");
                    return;
                }
                mReady = false;
                mListener.onVideoStartPlayed();
                mMain.postDelayed(AdViewVideoManager.this, PLAY_MS);
            }
        });
    }

    @Override
    public void onClick() {
        // AdViewVideoListener has no click event.
    }

    @Override
    public void onClose() {
        mMain.removeCallbacks(this);
        mListener.onVideoClosed();
    }

    /**
     * The video has played through.
     */
    @Override
    public void run() {
        mScreen.dismiss();
        mListener.onVideoFinished();
        mListener.onVideoClosed();
    }
}
