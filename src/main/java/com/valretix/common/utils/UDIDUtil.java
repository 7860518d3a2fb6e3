package com.valretix.common.utils;

import android.content.Context;

import java.util.UUID;

/**
 * A stable user/device id: a random UUID made once and kept in the SDK's preferences.
 */
public class UDIDUtil {

    private static final String PREF_NAME = "ValretixAds";
    private static final String KEY_UDID = "valretix_udid";

    private static String sUdid;

    public static synchronized String getUdid(Context context) {
        if (sUdid == null) {
            PrefUtil.getInstance(context, PREF_NAME);
            String saved = PrefUtil.getString(KEY_UDID);
            if (saved.length() == 0) {
                saved = UUID.randomUUID().toString();
                PrefUtil.putString(KEY_UDID, saved);
            }
            sUdid = saved;
        }
        return sUdid;
    }
}
