/*
 * Static checks of whether the app holds permissions the SDK uses, each returning a boolean except
 * checkOtherIndispensablePermission, which only logs what is missing.
 */
package com.valretix.core.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;

/**
 * 检查App是否已具备SDK运行所需要的权限
 *
 */
public final class PermissionChecker {

    private static final String TAG = "ValretixAds_PermissionChecker";

    public static boolean checkPhoneStatePermission(Context context) {
        // Requires both ContextUtil.checkPermission and a runtime grant from
        // ContextCompat.checkSelfPermission; && stops at the first false, so the runtime check
        // runs only when the first passes.
        return ContextUtil.checkPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermissionAndExternalStoreReady(Context context) {
        // The storage state is tested first, so when it is anything other than MEDIA_MOUNTED, such
        // as read-only, the method returns false without any permission check.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                ContextUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkWriteExternalStoragePermission(Context context) {
        return ContextUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns nothing and does not throw on a missing permission, so callers cannot branch on it;
     * only the error log records the result.
     */
    public static void checkOtherIndispensablePermission(Context context) {
        if (!checkAccessWifiStatePermission(context)) {
            LogUtil.e(TAG, "The android.permission.ACCESS_WIFI_STATE permission does not exist!");
        }
        if (!checkGetTasksPermission(context)) {
            LogUtil.e(TAG, "The android.permission.GET_TASKS permission does not exist!");
        }
    }

    public static boolean checkInternetPermission(Context context) {
        // Unlike the phone-state and storage checks, this and the following single-permission
        // checks consult only ContextUtil, with no runtime grant check.
        return ContextUtil.checkPermission(context, Manifest.permission.INTERNET);
    }

    public static boolean checkAccessNetworkStatePermission(Context context) {
        return ContextUtil.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static boolean checkAccessWifiStatePermission(Context context) {
        return ContextUtil.checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static boolean checkGetTasksPermission(Context context) {
        return ContextUtil.checkPermission(context, Manifest.permission.GET_TASKS);
    }

    public static boolean checkRequestInstallPackagesPermission(Context context) {
        // Below API 23 this returns true without calling ContextUtil at all.
        return Build.VERSION.SDK_INT >= 23 ?
                ContextUtil.checkPermission(context, Manifest.permission.REQUEST_INSTALL_PACKAGES)
                : true;
    }

    public static boolean checkWakeLockPermission(Context context) {
        return ContextUtil.checkPermission(context, Manifest.permission.WAKE_LOCK);
    }
}
