package com.valretix.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads the host app's name and version from the PackageManager.
 */
public class PackageUtil {

    private static final String TAG = "ValretixAds_PackageUtil";

    /**
     * The host app's label, or "" when it cannot be read.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            LogUtil.w(TAG, "getAppName failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * The host app's versionName, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            LogUtil.w(TAG, "getVersionName failed: " + e.getMessage());
            return "";
        }
    }
}
