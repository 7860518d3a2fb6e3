/*
 * Pairs an event code with the platform wrapper it concerns, for delivery through ResultReceiver.
 * The code constants carry the same values, 10 to 17, as those in PlatformStatus, and the
 * constructor stores the code without checking it.
 */
package com.valretix.core.strategy;

public class Result {

    /**
     * 平台开始请求
     */
    public static final int LOAD_START = 10;
    /**
     * 请求成功
     */
    public static final int LOAD_SUCCESSFUL = 11;
    /**
     * 请求失败
     */
    public static final int LOAD_FAILED = 12;
    /**
     * 展示成功
     */
    public static final int DISPLAY_SUCCESSFUL = 13;
    /**
     * 展示失败
     */
    public static final int DISPLAY_FAILED = 14;
    /**
     * 点击
     */
    public static final int CLICK = 15;
    /**
     * 正常关闭
     */
    public static final int DISMISS_REWARD = 16;
    /**
     * 跳过
     */
    public static final int DISMISS_SKIPPED = 17;


    private int code;
    private VideoAdStrategy.PlatformWrapper platform;

    public Result(int code, VideoAdStrategy.PlatformWrapper platform) {
        this.code = code;
        this.platform = platform;
    }

    public int getCode() {
        return code;
    }

    public VideoAdStrategy.PlatformWrapper getPlatform() {
        return platform;
    }
}
