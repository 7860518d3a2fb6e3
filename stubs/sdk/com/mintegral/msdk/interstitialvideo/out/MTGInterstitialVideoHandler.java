/*
 * Stand-in for Mintegral's MTGInterstitialVideoHandler (the real SDK cannot be had here): a
 * full-screen video interstitial; not the real SDK. Every callback is posted on the main Looper.
 * load() reports onLoadSuccess and onVideoLoadSuccess with the unit id (onVideoLoadFail when it is
 * empty). show() puts a plain full-screen View over the content of the handler's activity and
 * reports onAdShow (onShowFail when nothing is loaded); the video plays through after PLAY_MS. A
 * click on that View reports onVideoAdClicked; its close control (the child View whose content
 * description is "close") removes it and reports onAdClose(whether the video had played through).
 */
package com.mintegral.msdk.interstitialvideo.out;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.stubs.AdScreen;

public class MTGInterstitialVideoHandler {

    /** How long the video plays. */
    static final long PLAY_MS = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mUnitId;
    private InterstitialVideoListener mListener;
    private boolean mLoaded;
    private boolean mCompleted;

    public MTGInterstitialVideoHandler(Context context, String unitId) {
        mContext = context;
        mUnitId = unitId;
    }

    public void setRewardVideoListener(InterstitialVideoListener listener) {
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(mUnitId)) {
                mListener.onVideoLoadFail("empty unit id");
                return;
            }
            mLoaded = true;
            mListener.onLoadSuccess(mUnitId);
            mListener.onVideoLoadSuccess(mUnitId);
        });
    }

    public void show() {
        mMainHandler.post(() -> {
            if (!mLoaded || !(mContext instanceof Activity)) {
                mListener.onShowFail(mLoaded ? "no activity to show in" : "no ad loaded");
                return;
            }
            mLoaded = false;
            mCompleted = false;
            final Runnable complete = () -> mCompleted = true;
            if (AdScreen.show("Mintegral interstitial video " + mUnitId, "close", mContext, null,
                    AdScreen.listener(() -> mListener.onVideoAdClicked(mUnitId), () -> {
                        mMainHandler.removeCallbacks(complete);
                        mListener.onAdClose(mCompleted);
                    })) == null) {
                return;
            }
            mListener.onAdShow();
            mMainHandler.postDelayed(complete, PLAY_MS);
        });
    }
}
