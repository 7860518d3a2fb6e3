/*
 * Stand-in for Mintegral's RewardVideoListener (the real SDK cannot be had here): the callbacks
 * MTGRewardVideoHandler reports through; not the real SDK.
 */
package com.mintegral.msdk.out;

public interface RewardVideoListener {

    void onVideoLoadSuccess(String unitId);

    void onLoadSuccess(String unitId);

    void onVideoLoadFail(String message);

    void onAdShow();

    void onAdClose(boolean rewardInfo, String userId, float rewardAmount);

    void onShowFail(String message);

    void onVideoAdClicked(String unitId);
}
