/*
 * Stand-in for the GDT SDK's AdError (the real SDK cannot be had here): the error object that the
 * stand-in ads hand to their listeners' error callbacks; not the real SDK.
 */
package com.qq.e.comm.util;

public class AdError {

    private final int mErrorCode;
    private final String mErrorMsg;

    public AdError(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
