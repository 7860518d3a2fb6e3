/*
 * Stand-in for InMobi's InMobiInterstitial (the real SDK cannot be had here): a full-screen (video)
 * ad; not the real SDK. Every callback is posted on the main Looper.
 * load() reports onAdReceived and onAdLoadSucceeded, after which isReady() is true until the ad is
 * shown (onAdLoadFailed with REQUEST_INVALID before InMobiSdk.init or for a placement id <= 0).
 * show() puts a plain full-screen View over the content of the ad's activity and reports
 * onAdWillDisplay and onAdDisplayed (onAdDisplayFailed when nothing is ready). A click on that View
 * reports onAdInteraction and onUserLeftApplication. The ad plays through after PLAY_MS: it reports
 * onAdRewardActionCompleted (no rewards set up, so an empty map), then the View goes and
 * onAdDismissed; its close control (the child View whose content description is "close") dismisses
 * it earlier.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valretix.stubs.AdScreen;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {

    /** How long the ad plays. */
    static final long PLAY_MS = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final long mPlacementId;
    private final InterstitialAdListener2 mListener;
    private boolean mReady;
    private AdScreen mScreen;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        mContext = context;
        mPlacementId = placementId;
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(() -> {
            InMobiAdRequestStatus failure = InMobiAdRequestStatus.check(mPlacementId);
            if (failure != null) {
                mListener.onAdLoadFailed(this, failure);
                return;
            }
            mListener.onAdReceived(this);
            mReady = true;
            mListener.onAdLoadSucceeded(this);
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        mMainHandler.post(() -> {
            if (!mReady || !(mContext instanceof Activity)) {
                mListener.onAdDisplayFailed(this);
                return;
            }
            mReady = false;
            final AdScreen[] shown = new AdScreen[1];
            mListener.onAdWillDisplay(this);
            shown[0] = AdScreen.show("InMobi interstitial " + mPlacementId, "close", mContext, null,
                    AdScreen.listener(() -> {
                        mListener.onAdInteraction(this, new HashMap<>());
                        mListener.onUserLeftApplication(this);
                    }, () -> dismiss(shown[0])));
            final AdScreen screen = shown[0];
            if (screen == null) {
                return;
            }
            mScreen = screen;
            mListener.onAdDisplayed(this);
            mMainHandler.postDelayed(() -> {
                if (mScreen == screen) {
                    mListener.onAdRewardActionCompleted(this, new HashMap<>());
                    dismiss(screen);
                }
            }, PLAY_MS);
        });
    }

    private void dismiss(AdScreen screen) {
        if (mScreen != screen) {
            return;
        }
        mScreen = null;
        screen.dismiss();
        mListener.onAdDismissed(this);
    }

    public interface InterstitialAdListener2 {

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdDismissed(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }
}
