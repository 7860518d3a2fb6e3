package com.valretix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the SDK's SharedPreferences file. getInstance(Context, name) opens the file
 * once (BootstrapHelper uses "ValretixAds"); the static getters and setters then work on it.
 * Before that, getters return their defaults and setters do nothing.
 */
public class PrefUtil {

    private static final String TAG = "ValretixAds_PrefUtil";

    private static volatile PrefUtil sInstance;

    private final SharedPreferences mPreferences;

    private PrefUtil(Context context, String name) {
        mPreferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PrefUtil getInstance(Context context, String name) {
        if (sInstance == null) {
            synchronized (PrefUtil.class) {
                if (sInstance == null) {
                    sInstance = new PrefUtil(context, name);
                }
            }
        }
        return sInstance;
    }

    private static SharedPreferences prefs() {
        PrefUtil instance = sInstance;
        if (instance == null) {
            LogUtil.w(TAG, "PrefUtil used before getInstance");
            return null;
        }
        return instance.mPreferences;
    }

    public static int getInt(String key) {
        SharedPreferences sp = prefs();
        return sp == null ? 0 : sp.getInt(key, 0);
    }

    /**
     * The stored string, or "" when the key is missing.
     */
    public static String getString(String key) {
        SharedPreferences sp = prefs();
        return sp == null ? "" : sp.getString(key, "");
    }

    public static void putInt(String key, int value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public static void delete(String key) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }
}
