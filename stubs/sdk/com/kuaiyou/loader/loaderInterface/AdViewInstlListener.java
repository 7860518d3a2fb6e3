/*
 * Stand-in for AdView's AdViewInstlListener (the real SDK cannot be had here): the events of AdViewInstlManager.
 */
package com.kuaiyou.loader.loaderInterface;

public interface AdViewInstlListener {

    void onAdReady();

    void onAdReceived();

    void onAdDisplayed();

    void onAdClicked();

    void onAdFailedReceived(String error);

    void onAdClosed();
}
