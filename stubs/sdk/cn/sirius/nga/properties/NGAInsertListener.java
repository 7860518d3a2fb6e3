/*
 * Stand-in for Aliyun NGA's NGAInsertListener (the real SDK cannot be had here): the events of an interstitial.
 */
package cn.sirius.nga.properties;

public interface NGAInsertListener {

    <T extends NGAdController> void onReadyAd(T controller);

    void onErrorAd(int code, String message);

    void onRequestAd();

    void onShowAd();

    void onClickAd();

    void onCloseAd();
}
