/*
 * Stand-in for Kingsoft's KsyunAdSdk (the real SDK cannot be had here): a plain, small working replacement.
 * init() with an app id reports onSuccess({appId}) on the main Looper (an empty id: onFailure). loadAd() reports
 * onAdInfoSuccess and then onAdLoaded(appId): the stand-in loads one rewarded video, good for any ad slot; before
 * init it reports onAdInfoFailed. showAd() puts a plain View over the Activity and reports onShowSuccess; a click on
 * it reports onADClick; played through (PLAY_MS) it reports onADComplete and onADClose, closed early by its close
 * View only onADClose; with no loaded ad or an empty slot id it reports onShowFailed. The stand-in keeps no state per
 * Activity, so onResume/onPause/onDestroy change nothing.
 */
package com.ksc.ad.sdk;

import com.valretix.stubs.AdScreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;

public class KsyunAdSdk {
    /** Error codes of the stand-in. */
    private static final int ERROR_INVALID_ID = 1;
    private static final int ERROR_NOT_INITIALIZED = 2;
    private static final int ERROR_NO_AD = 3;
    private static final long PLAY_MS = 1000;
    private static final KsyunAdSdk INSTANCE = new KsyunAdSdk();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile String mAppId;
    private volatile IKsyunAdListener mAdListener;
    private boolean mLoaded;

    private KsyunAdSdk() {
    }

    public static KsyunAdSdk getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, final String appId, KsyunAdSdkConfig config,
            final IKsyunAdInitResultListener listener) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    listener.onFailure(ERROR_INVALID_ID, "appId is empty");
                    return;
                }
                mAppId = appId;
                listener.onSuccess(Collections.singletonMap("appId", appId));
            }
        });
    }

    public void setAdListener(IKsyunAdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(final IKsyunAdLoadListener listener) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                final String appId = mAppId;
                if (appId == null) {
                    listener.onAdInfoFailed(ERROR_NOT_INITIALIZED, "KsyunAdSdk is not initialized");
                    return;
                }
                listener.onAdInfoSuccess();
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoaded = true;
                        listener.onAdLoaded(appId);
                    }
                });
            }
        });
    }

    public void showAd(final Activity activity, final String adSlotId) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                IKsyunAdListener listener = mAdListener;
                if (listener == null) {
                    return;
                }
                if (!mLoaded || TextUtils.isEmpty(adSlotId)) {
                    listener.onShowFailed(adSlotId, ERROR_NO_AD, "no ad is loaded for " + adSlotId);
                    return;
                }
                Playback playback = new Playback(listener, adSlotId);
                playback.screen = AdScreen.show("Kingsoft", activity, null, playback);
                if (playback.screen == null) {
                    listener.onShowFailed(adSlotId, ERROR_NO_AD, "the ad cannot be shown");
                    return;
                }
                mLoaded = false;
                listener.onShowSuccess(adSlotId);
                mMain.postDelayed(playback, PLAY_MS);
            }
        });
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    /**
     * One showing of the ad: the screen's clicks and close, and the end of the video (run()).
     */
    private final class Playback implements AdScreen.Listener, Runnable {
        private final IKsyunAdListener listener;
        private final String adSlotId;
        private AdScreen screen;

        Playback(IKsyunAdListener listener, String adSlotId) {
            this.listener = listener;
            this.adSlotId = adSlotId;
        }

        @Override
        public void onClick() {
            listener.onADClick(adSlotId);
        }

        @Override
        public void onClose() {
            mMain.removeCallbacks(this);
            listener.onADClose(adSlotId);
        }

        @Override
        public void run() {
            screen.dismiss();
            listener.onADComplete(adSlotId);
            listener.onADClose(adSlotId);
        }
    }
}
