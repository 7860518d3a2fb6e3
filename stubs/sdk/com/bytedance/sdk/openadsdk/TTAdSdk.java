/*
 * Stand-in for Toutiao's TTAdSdk (the real SDK cannot be had here): the SDK's entry; not the real
 * SDK. init() builds the ad manager for the config's app id; getAdManager() returns it (null before
 * init).
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    private static volatile TTAdManager sAdManager;

    private TTAdSdk() {
    }

    public static TTAdManager init(Context context, TTAdConfig config) {
        sAdManager = new TTAdManager(config.mAppId);
        return sAdManager;
    }

    public static TTAdManager getAdManager() {
        return sAdManager;
    }
}
