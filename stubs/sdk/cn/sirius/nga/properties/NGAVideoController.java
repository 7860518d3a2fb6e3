/*
 * Stand-in for Aliyun NGA's NGAVideoController (the real SDK cannot be had here): the handle of a loaded rewarded
 * video, handed to NGAVideoListener.onReadyAd.
 */
package cn.sirius.nga.properties;

public interface NGAVideoController extends NGAdController {

    boolean hasCacheAd();

    void showAd();

    void destroyAd();
}
