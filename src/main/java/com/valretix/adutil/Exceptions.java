/*
 * Static helpers that send warning and error messages to LogUtil under one fixed tag.
 */
package com.valretix.adutil;

import com.valretix.common.utils.LogUtil;

/**
 * 异常
 */

public final class Exceptions {

    private static final String TAG = "ValretixAds_Exceptions";

    public static void warning(String msg) {
        LogUtil.w(TAG, msg);
    }

    public static void error(String msg) {
        LogUtil.e(TAG, msg);
    }

}
