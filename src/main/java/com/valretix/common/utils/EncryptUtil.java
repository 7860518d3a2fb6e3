package com.valretix.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers for request signing.
 */
public class EncryptUtil {

    /**
     * The SHA-1 digest of the UTF-8 bytes of data as 40 lower-case hex digits; "" for null.
     */
    public static String encryptSHA1ToString(String data) {
        if (data == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return StringUtil.toHex(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
