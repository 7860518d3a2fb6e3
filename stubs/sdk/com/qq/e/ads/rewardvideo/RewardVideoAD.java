/*
 * Stand-in for the GDT SDK's RewardVideoAD (the real SDK cannot be had here): not the real SDK.
 * Every callback is posted on the main Looper.
 * loadAD() reports onADLoad and onVideoCached (onError with an AdError when the app id or position id
 * is empty); the loaded ad expires VALID_MS later (getExpireTimestamp, on the elapsedRealtime clock;
 * 0 before any load) and hasShown() turns false.
 * showAD() puts a plain full-screen View over the activity's content and reports onADShow and
 * onADExpose; a click on it reports onADClick. The video plays through after PLAY_MS: onVideoComplete,
 * onReward, then the View goes and onADClose. A show with nothing loaded, an expired ad or an ad
 * already shown gets onError.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valretix.stubs.AdScreen;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {

    /** How long a loaded ad stays valid. */
    static final long VALID_MS = 30 * 60 * 1000;
    /** How long the video plays. */
    static final long PLAY_MS = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private final String mAppId;
    private final String mPosId;
    private final RewardVideoADListener mListener;
    private long mExpireTimestamp;
    private boolean mShown;

    public RewardVideoAD(Activity activity, String appId, String posId, RewardVideoADListener listener) {
        mActivity = activity;
        mAppId = appId;
        mPosId = posId;
        mListener = listener;
    }

    public boolean hasShown() {
        return mShown;
    }

    public long getExpireTimestamp() {
        return mExpireTimestamp;
    }

    public void loadAD() {
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mPosId)) {
                mListener.onError(new AdError(-1, "empty appId or posId"));
                return;
            }
            mShown = false;
            mExpireTimestamp = SystemClock.elapsedRealtime() + VALID_MS;
            mListener.onADLoad();
            mListener.onVideoCached();
        });
    }

    public void showAD() {
        mMainHandler.post(() -> {
            if (mExpireTimestamp == 0 || mShown || SystemClock.elapsedRealtime() >= mExpireTimestamp) {
                mListener.onError(new AdError(-1, "no valid ad to show"));
                return;
            }
            mShown = true;
            final AdScreen screen = AdScreen.show("GDT reward video " + mPosId, null, mActivity, null,
                    AdScreen.listener(() -> mListener.onADClick(), null));
            if (screen == null) {
                return;
            }
            mListener.onADShow();
            mListener.onADExpose();
            mMainHandler.postDelayed(() -> {
                mListener.onVideoComplete();
                mListener.onReward();
                screen.dismiss();
                mListener.onADClose();
            }, PLAY_MS);
        });
    }
}
