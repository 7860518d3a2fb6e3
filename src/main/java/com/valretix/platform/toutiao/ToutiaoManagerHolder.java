/*
 * Initializes the TTAdSdk at most once per process and returns its ad manager. getInstance runs
 * doInit under a class lock with a double check of sInit, so only the first call's appId, appName
 * and context take effect, and later calls with other values simply return the manager. isSDKReady
 * needs both the flag and a non-null manager.
 */
package com.valretix.platform.toutiao;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class ToutiaoManagerHolder {
    private static boolean sInit;

    public static TTAdManager getInstance(String appId, String appName, Context context) {
        if (!sInit) {
            synchronized (ToutiaoManagerHolder.class) {
                if (!sInit) {
                    doInit(context, appId, appName);
                    sInit = true;
                }
            }
        }
        return TTAdSdk.getAdManager();
    }

    public static boolean isSDKReady() {
        return sInit && TTAdSdk.getAdManager() != null;
    }

    private static void doInit(Context context, String appId, String appName) {
        TTAdConfig tttAdConfig = new TTAdConfig.Builder()
                .appId(appId)
                .appName(appName)
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(true)
                .directDownloadNetworkType(new int[]{4})
                .supportMultiProcess(false)
                .build();
        // Passing the application context keeps the SDK from holding a reference to the caller's
        // activity.
        TTAdSdk.init(context.getApplicationContext(), tttAdConfig);
    }
}
