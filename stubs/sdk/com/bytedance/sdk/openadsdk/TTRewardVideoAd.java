/*
 * Stand-in for Toutiao's TTRewardVideoAd (the real SDK cannot be had here): a rewarded video; not
 * the real SDK. showRewardVideoAd puts a plain full-screen View over the activity's content and
 * reports onAdShow on the main Looper; a click on it reports onAdVideoBarClick. The video plays
 * through after PLAY_MS: onVideoComplete, onRewardVerify(true, 0, "") (the slot names no reward),
 * then the View goes and onAdClose. The stand-in ad downloads no app, so the download bar setting
 * and the download listener have nothing to report.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.valretix.stubs.AdScreen;

public class TTRewardVideoAd {

    /** How long the video plays. */
    static final long PLAY_MS = 5000;

    private final String mCodeId;
    private RewardAdInteractionListener mListener;

    TTRewardVideoAd(String codeId) {
        mCodeId = codeId;
    }

    public void setShowDownLoadBar(boolean show) {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        mListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void showRewardVideoAd(final Activity activity) {
        TTNativeAd.MAIN.post(() -> {
            final AdScreen screen = AdScreen.show("Toutiao reward video " + mCodeId, null, activity, null,
                    AdScreen.listener(() -> mListener.onAdVideoBarClick(), null));
            if (screen == null) {
                return;
            }
            mListener.onAdShow();
            TTNativeAd.MAIN.postDelayed(() -> {
                mListener.onVideoComplete();
                mListener.onRewardVerify(true, 0, "");
                screen.dismiss();
                mListener.onAdClose();
            }, PLAY_MS);
        });
    }

    public interface RewardAdInteractionListener {

        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);
    }
}
