/*
 * Stand-in for the AdMob SDK's RewardedVideoAd (the real SDK cannot be had here): a rewarded video
 * ad, got from MobileAds.getRewardedVideoAdInstance; not the real SDK.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    boolean isLoaded();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    void show();

    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);
}
