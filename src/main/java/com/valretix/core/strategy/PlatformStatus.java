/*
 * Immutable record of one platform event: a status code from the constants below, the platform id,
 * an optional block id and an error code with message. The shorter constructors delegate to the
 * five-argument one, filling in a null block id when none is given and error code -1 with an empty
 * message when no error is given.
 */
package com.valretix.core.strategy;

public class PlatformStatus {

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

    /**
     * Holds one of the codes 10 to 17 above; the constructors do not check it, so any int is
     * stored.
     */
    private int status;
    private String platformId;
    private String blockId;
    private int errorCode;
    private String errorMsg;

    public PlatformStatus(int status, String platformId) {
        this(null, status, platformId, -1, "");
    }

    public PlatformStatus(int status, String platformId, int errorCode, String errorMsg) {
        this(null, status, platformId, errorCode, errorMsg);
    }

    public PlatformStatus(String blockId, int status, String platformId) {
        this(blockId, status, platformId, -1, "");
    }

    public PlatformStatus(String blockId, int status, String platformId, int errorCode, String errorMsg) {
        this.blockId = blockId;
        this.status = status;
        this.platformId = platformId;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getStatus() {
        return status;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getPlatformId() {
        return platformId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
