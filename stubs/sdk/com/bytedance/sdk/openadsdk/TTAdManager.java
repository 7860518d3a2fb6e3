/*
 * Stand-in for Toutiao's TTAdManager (the real SDK cannot be had here): not the real SDK.
 * createAdNative() gives a loader bound to the app id given at init. The stand-in needs no
 * permission, so requestPermissionIfNecessary asks for none.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    private final String mAppId;

    TTAdManager(String appId) {
        mAppId = appId;
    }

    public void requestPermissionIfNecessary(Context context) {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context, mAppId);
    }
}
