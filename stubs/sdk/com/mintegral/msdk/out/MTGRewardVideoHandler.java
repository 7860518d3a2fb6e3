/*
 * Stand-in for Mintegral's MTGRewardVideoHandler (the real SDK cannot be had here): a rewarded
 * video; not the real SDK. Every callback is posted on the main Looper.
 * load() reports onLoadSuccess and onVideoLoadSuccess with the unit id (onVideoLoadFail when it is
 * empty), after which isReady() is true until the ad is shown. show(rewardId) puts a plain
 * full-screen View over the content of the handler's activity and reports onAdShow (onShowFail when
 * nothing is ready); a click on it reports onVideoAdClicked. The video plays through after PLAY_MS:
 * the View goes and onAdClose(true, "", 0) reports the reward (no user id given, no amount set up).
 */
package com.mintegral.msdk.out;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.stubs.AdScreen;

public class MTGRewardVideoHandler {

    /** How long the video plays. */
    static final long PLAY_MS = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mUnitId;
    private RewardVideoListener mListener;
    private boolean mReady;

    public MTGRewardVideoHandler(Context context, String unitId) {
        mContext = context;
        mUnitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(() -> {
            if (TextUtils.isEmpty(mUnitId)) {
                mListener.onVideoLoadFail("empty unit id");
                return;
            }
            mReady = true;
            mListener.onLoadSuccess(mUnitId);
            mListener.onVideoLoadSuccess(mUnitId);
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show(String rewardId) {
        mMainHandler.post(() -> {
            if (!mReady || !(mContext instanceof Activity)) {
                mListener.onShowFail(mReady ? "no activity to show in" : "no ad ready");
                return;
            }
            mReady = false;
            final AdScreen screen = AdScreen.show("Mintegral reward video " + mUnitId, null, mContext, null,
                    AdScreen.listener(() -> mListener.onVideoAdClicked(mUnitId), null));
            if (screen == null) {
                return;
            }
            mListener.onAdShow();
            mMainHandler.postDelayed(() -> {
                screen.dismiss();
                mListener.onAdClose(true, "", 0f);
            }, PLAY_MS);
        });
    }
}
