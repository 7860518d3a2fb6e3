package com.valretix.core.annotation;

/**
 * 广告类型
 *
 */
public enum AdType {
    //开屏
    TYPE_SPLASH_AD,
    //插屏
    TYPE_INSET_AD,
    //横幅
    TYPE_BANNER_AD,
    //原生
    TYPE_NATIVE_AD,
    //激励视频
    TYPE_REWARD_VIDEO_AD,
}
