/*
 * Stand-in for Aliyun NGA's NGAVideoListener (the real SDK cannot be had here): the events of a rewarded video.
 */
package cn.sirius.nga.properties;

public interface NGAVideoListener {

    void onRequestAd();

    <T extends NGAdController> void onReadyAd(T controller);

    void onShowAd();

    void onCompletedAd();

    void onClickAd();

    void onCloseAd();

    void onErrorAd(int code, String message);
}
