package com.valretix.common.utils;

/**
 * General helpers used for cache file names (not com.valretix.factory.Utils).
 */
public class Utils {

    /**
     * The MD5 digest of text as 32 lower-case hex digits; "" for null.
     */
    public static String md5(String text) {
        return StringUtil.md5(text);
    }
}
