/*
 * Stand-in for Unity Ads' IUnityAdsExtendedListener (the real SDK cannot be had here): the callbacks UnityAds
 * gives to the listener passed to initialize(). The real SDK declares the last four in the super-interface
 * IUnityAdsListener; here they sit in one interface.
 */
package com.unity3d.ads.mediation;

import com.unity3d.ads.UnityAds;

public interface IUnityAdsExtendedListener {

    void onUnityAdsClick(String placementId);

    void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState,
            UnityAds.PlacementState newState);

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
