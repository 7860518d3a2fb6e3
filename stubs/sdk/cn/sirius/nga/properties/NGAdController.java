/*
 * Stand-in for Aliyun NGA's NGAdController (the real SDK cannot be had here): the common type of the controllers
 * handed to onReadyAd.
 */
package cn.sirius.nga.properties;

public interface NGAdController {
}
