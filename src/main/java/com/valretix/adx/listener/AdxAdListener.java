/*
 * Callback contract for ad lifecycle events; each call carries the Activity and the caller's block
 * id, and failures also carry a ValretixAdsError.
 */
package com.valretix.adx.listener;

import android.app.Activity;

import com.valretix.ValretixAdsError;

public interface AdxAdListener {

    void onAdLoaded(Activity activity, String ourBlockId);

    void onAdShow(Activity activity, String ourBlockId);

    void onAdFailed(Activity activity, String ourBlockId, ValretixAdsError error);

    void onAdClick(Activity activity, String ourBlockId);

    void onAdClose(Activity activity, String ourBlockId);

    void onAdReward(Activity activity, String ourBlockId);

    void onPlayFailed(Activity activity, String ourBlockId);
}
