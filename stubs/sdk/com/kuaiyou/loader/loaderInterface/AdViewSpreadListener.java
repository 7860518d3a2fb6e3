/*
 * Stand-in for AdView's AdViewSpreadListener (the real SDK cannot be had here): the events of AdViewSpreadManager.
 */
package com.kuaiyou.loader.loaderInterface;

public interface AdViewSpreadListener {

    void onAdReceived();

    void onAdFailedReceived(String error);

    void onAdDisplayed();

    void onAdClicked();

    void onAdSpreadPrepareClosed();

    void onAdClosed();

    void onAdClosedByUser();

    void onAdNotifyCustomCallback(int callBackType, int value);
}
