/*
 * Stand-in for Baidu's RewardVideoAd (the real SDK cannot be had here): a rewarded video; not the
 * real SDK. Every callback is posted on the main Looper.
 * load() reports onVideoDownloadSuccess (onAdFailed when the ad place id is empty). show() puts a
 * plain full-screen View over the content of the ad's activity and reports onAdShow (onAdFailed when
 * nothing is loaded); a click on it reports onAdClick. The video plays through after PLAY_MS:
 * playCompletion, then the View goes and onAdClose(1), the share of the video played.
 */
package com.baidu.mobads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.stubs.AdScreen;

public class RewardVideoAd {

    /** How long the video plays. */
    static final long PLAY_MS = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mAdPlaceId;
    private final RewardVideoAdListener mListener;
    private boolean mLoaded;

    public RewardVideoAd(Context context, String adPlaceId, RewardVideoAdListener listener) {
        mContext = context;
        mAdPlaceId = adPlaceId;
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(mAdPlaceId)) {
                mListener.onAdFailed("empty ad place id");
                return;
            }
            mLoaded = true;
            mListener.onVideoDownloadSuccess();
        });
    }

    public void show() {
        mMainHandler.post(() -> {
            if (!mLoaded || !(mContext instanceof Activity)) {
                mListener.onAdFailed(mLoaded ? "no activity to show in" : "no ad loaded");
                return;
            }
            mLoaded = false;
            final AdScreen screen = AdScreen.show("Baidu reward video " + mAdPlaceId, null, mContext, null,
                    AdScreen.listener(() -> mListener.onAdClick(), null));
            if (screen == null) {
                return;
            }
            mListener.onAdShow();
            mMainHandler.postDelayed(() -> {
                mListener.playCompletion();
                screen.dismiss();
                mListener.onAdClose(1f);
            }, PLAY_MS);
        });
    }

    public interface RewardVideoAdListener {

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdShow();

        void onAdClick();

        void onAdClose(float playScale);

        void onAdFailed(String reason);
    }
}
