/*
 * Stand-in for Kingsoft's IKsyunAdListener (the real SDK cannot be had here): the events of KsyunAdSdk.showAd().
 */
package com.ksc.ad.sdk;

public interface IKsyunAdListener {

    void onShowSuccess(String adSlotId);

    void onShowFailed(String adSlotId, int code, String message);

    void onADComplete(String adSlotId);

    void onADClick(String adSlotId);

    void onADClose(String adSlotId);
}
