package com.valretix.listener;

import com.valretix.ValretixAdsError;

/**
 * Events of a rewarded video platform, told to the strategy that loaded it.
 */
public interface VideoEventListener {

    void onAdLoaded(String ourBlockId);

    void onAdLoadFailed(String ourBlockId, ValretixAdsError error, String message);

    void onVideoStarted(String ourBlockId, String platformName);

    void onVideoClicked(String ourBlockId);

    /**
     * @param isCompletePlay true when the video was played to the end (the reward is due)
     */
    void onVideoFinished(String ourBlockId, boolean isCompletePlay);

    void onPlayFailed(String ourBlockId);
}
