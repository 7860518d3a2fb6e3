/*
 * Stand-in for Mintegral's MIntegralSDK (the real SDK cannot be had here): the SDK's set-up; not the
 * real SDK. getMTGConfigurationMap holds the app id and app key; init() takes them in (the app id is
 * the base of the native ads' image urls, see Campaign). preload() asks for ads ahead of a load; the
 * stand-in serves every load at once, so it keeps nothing ahead.
 */
package com.mintegral.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MIntegralSDK {

    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_KEY = "appKey";

    private static volatile String sAppId;

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_APP_ID, appId);
        map.put(KEY_APP_KEY, appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context) {
        sAppId = configuration.get(KEY_APP_ID);
    }

    public void preload(Map<String, Object> properties) {
    }

    /** The app id given at init (null before), for the stand-in's own ads. */
    public static String appId() {
        return sAppId;
    }
}
