package com.valretix.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Helpers around the app Context: permissions, installed packages, network state, orientation,
 * device ids and APK installation.
 */
public class ContextUtil {

    private static final String TAG = "ValretixAds_ContextUtil";

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static String sUUID;

    /**
     * True when the host app declares the permission in its manifest (and it is granted at install
     * time); runtime grants are checked separately by PermissionChecker.
     */
    public static boolean checkPermission(Context context, String permission) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            LogUtil.w(TAG, "checkPermission failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The device id from the TelephonyManager, or "" when it is not readable.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            if (!checkPermission(context, "android.permission.READ_PHONE_STATE")) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            LogUtil.w(TAG, "getIMEI failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * A UUID for this device, derived from ANDROID_ID (random for this process when that is
     * unavailable).
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getUUID(Context context) {
        if (sUUID == null) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                LogUtil.w(TAG, "getUUID failed: " + e.getMessage());
            }
            if (androidId == null || androidId.length() == 0) {
                sUUID = UUID.randomUUID().toString();
            } else {
                sUUID = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
            }
        }
        return sUUID;
    }

    /**
     * Drops control and non-ASCII characters and trims the result; "" for null.
     */
    public static String stringClean(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x20 && c < 0x7F) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            LogUtil.w(TAG, "isNetworkConnected failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean isApplicationInstalled(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The current Configuration orientation (Configuration.ORIENTATION_*).
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * 1 on Wi-Fi, 0 on a mobile network, -1 when there is no connection or another type.
     */
    public static int getNetworkTypeInt(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return -1;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 0;
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "getNetworkTypeInt failed: " + e.getMessage());
        }
        return -1;
    }

    /**
     * True when the file at path can be parsed as an APK.
     */
    public static boolean verifyApkAvailability(Context context, String path) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (Exception e) {
            LogUtil.w(TAG, "verifyApkAvailability failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens the system installer for the APK through the SDK's FileProvider. Returns true when the
     * installer activity was started.
     */
    public static boolean installPackage(Context context, File file) {
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".AdFileProvider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME_TYPE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "installPackage failed: " + e.getMessage());
            return false;
        }
    }
}
