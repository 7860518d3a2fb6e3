/*
 * Stand-in for the AdMob SDK's RewardItem (the real SDK cannot be had here): the reward a rewarded
 * video grants; not the real SDK. The stand-in sets up no reward type or amount, so it is only a
 * type.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
