/*
 * Stand-in for InMobi's InMobiSdk (the real SDK cannot be had here): the SDK's one-time set-up; not
 * the real SDK. init() takes the account id; the stand-in ads refuse to load before it (their
 * request fails with REQUEST_INVALID), and the account id is the base of the native ads' image
 * urls (see InMobiNative).
 */
package com.inmobi.sdk;

import android.content.Context;

public final class InMobiSdk {

    private static volatile String sAccountId;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId) {
        sAccountId = accountId;
    }

    /** The account id given at init (null before), for the stand-in's own ads. */
    public static String accountId() {
        return sAccountId;
    }
}
