/*
 * Stand-in for Aliyun NGA's NGAInsertController (the real SDK cannot be had here): the handle of a loaded
 * interstitial, handed to NGAInsertListener.onReadyAd.
 */
package cn.sirius.nga.properties;

public interface NGAInsertController extends NGAdController {

    void showAd();

    void cancelAd();

    void closeAd();
}
