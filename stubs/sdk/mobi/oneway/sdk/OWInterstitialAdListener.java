/*
 * Stand-in for Oneway's OWInterstitialAdListener (the real SDK cannot be had here): the events of OWInterstitialAd.
 */
package mobi.oneway.sdk;

public interface OWInterstitialAdListener {

    void onAdReady();

    void onAdShow(String tag);

    void onAdClick(String tag);

    void onAdClose(String tag, OnewayAdCloseType type);

    void onAdFinish(String tag, OnewayAdCloseType type);

    void onSdkError(OnewaySdkError error, String message);
}
