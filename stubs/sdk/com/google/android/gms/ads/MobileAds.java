/*
 * Stand-in for the AdMob SDK's MobileAds (the real SDK cannot be had here): not the real SDK.
 * initialize() has nothing to set up for the stand-in. getRewardedVideoAdInstance gives a rewarded
 * video ad bound to the context given; every callback of it is posted on the main Looper:
 * loadAd reports onRewardedVideoAdLoaded (onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST)
 * without an ad unit id), after which isLoaded() is true until the ad is shown. show() puts a plain
 * full-screen View over the activity's content and reports onRewardedVideoAdOpened and
 * onRewardedVideoStarted (like the SDK it does nothing when no ad is loaded); a click on it reports
 * onRewardedVideoAdLeftApplication. The video plays through after PLAY_MS of unpaused time
 * (pause/resume stop and go on with it): onRewarded, then the View goes and onRewardedVideoAdClosed.
 * After destroy() no callback comes.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valretix.stubs.AdScreen;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {

    /** How long the rewarded video plays. */
    static final long PLAY_MS = 5000;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new Rewarded(context);
    }

    private static class Rewarded implements RewardedVideoAd {

        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private final Context mContext;
        private RewardedVideoAdListener mListener;
        private boolean mLoaded;
        private AdScreen mScreen;
        private boolean mPaused;
        private long mPlayLeft;
        private long mPlayStart;
        private final Runnable mComplete = () -> {
            mListener.onRewarded(new RewardItem() {
            });
            removeScreen();
            mListener.onRewardedVideoAdClosed();
        };

        Rewarded(Context context) {
            mContext = context;
        }

        @Override
        public boolean isLoaded() {
            return mLoaded;
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            mListener = listener;
        }

        @Override
        public void loadAd(final String adUnitId, AdRequest request) {
            mMainHandler.post(() -> {
                if (mListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                mLoaded = true;
                mListener.onRewardedVideoAdLoaded();
            });
        }

        @Override
        public void show() {
            mMainHandler.post(() -> {
                if (!mLoaded || mListener == null || !(mContext instanceof Activity)) {
                    return;
                }
                mLoaded = false;
                mScreen = AdScreen.show("AdMob rewarded video", null, mContext, null,
                        AdScreen.listener(() -> mListener.onRewardedVideoAdLeftApplication(), null));
                if (mScreen == null) {
                    return;
                }
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                mPaused = false;
                mPlayLeft = PLAY_MS;
                play();
            });
        }

        private void play() {
            mPlayStart = SystemClock.uptimeMillis();
            mMainHandler.postDelayed(mComplete, mPlayLeft);
        }

        private void removeScreen() {
            if (mScreen != null) {
                mScreen.dismiss();
            }
            mScreen = null;
        }

        @Override
        public void resume(Context context) {
            if (mScreen != null && mPaused) {
                mPaused = false;
                play();
            }
        }

        @Override
        public void pause(Context context) {
            if (mScreen != null && !mPaused) {
                mPaused = true;
                mMainHandler.removeCallbacks(mComplete);
                mPlayLeft -= SystemClock.uptimeMillis() - mPlayStart;
            }
        }

        @Override
        public void destroy(Context context) {
            mMainHandler.removeCallbacksAndMessages(null);
            removeScreen();
            mListener = null;
            mLoaded = false;
        }
    }
}
