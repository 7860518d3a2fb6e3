/*
 * Stand-in for Uniplay's VideoAd (the real SDK cannot be had here): a plain, small working replacement.
 * loadVideoAd() readies a video for the app id given to init() and reports onVideoAdReady on the main Looper (an
 * empty app id: onVideoAdFailed). playVideoAd() puts a plain View over the Activity given to init() and reports
 * onVideoAdStart; a click on it goes to the landing-page listener; played through (PLAY_MS) it reports
 * onVideoAdComplete and onVideoAdClose, closed early by its close View only onVideoAdClose.
 */
package com.uniplay.adsdk;

import com.valretix.stubs.AdScreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.uniplay.adsdk.imp.OnVideoLPGListener;

public class VideoAd implements AdScreen.Listener, Runnable {
    private static final long PLAY_MS = 1000;
    private static final VideoAd INSTANCE = new VideoAd();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile Context mContext;
    private volatile String mAppId;
    private volatile VideoAdListener mListener;
    private volatile OnVideoLPGListener mLPGListener;
    private boolean mReady;
    private AdScreen mScreen;

    private VideoAd() {
    }

    public static VideoAd getInstance() {
        return INSTANCE;
    }

    public VideoAd init(Context context, String appId, VideoAdListener listener) {
        mContext = context;
        mAppId = appId;
        mListener = listener;
        return this;
    }

    public void setOnLPGClickListener(OnVideoLPGListener listener) {
        mLPGListener = listener;
    }

    public void loadVideoAd() {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                VideoAdListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(mAppId)) {
                    listener.onVideoAdFailed("appId is empty");
                    return;
                }
                mReady = true;
                listener.onVideoAdReady();
            }
        });
    }

    public void playVideoAd() {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                VideoAdListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (!mReady || mScreen != null) {
                    listener.onVideoAdFailed("no video is ready to play");
                    return;
                }
                mScreen = AdScreen.show("Uniplay", mContext, null, VideoAd.this);
                if (mScreen == null) {
                    listener.onVideoAdFailed("the video cannot be shown");
                    return;
                }
                mReady = false;
                listener.onVideoAdStart();
                mMain.postDelayed(VideoAd.this, PLAY_MS);
            }
        });
    }

    @Override
    public void onClick() {
        OnVideoLPGListener listener = mLPGListener;
        if (listener != null) {
            listener.onVideoLPGClickListener();
        }
    }

    @Override
    public void onClose() {
        mMain.removeCallbacks(this);
        mScreen = null;
        mListener.onVideoAdClose();
    }

    /**
     * The video has played through.
     */
    @Override
    public void run() {
        mScreen.dismiss();
        mScreen = null;
        VideoAdListener listener = mListener;
        listener.onVideoAdComplete();
        listener.onVideoAdClose();
    }
}
