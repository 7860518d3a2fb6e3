package com.valretix.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import java.util.Locale;

/**
 * Device facts for the "device" block of ad requests and reports.
 */
public class SystemUtil {

    private static final String TAG = "ValretixAds_SystemUtil";

    /**
     * The system WebView's default user agent; falls back to the http.agent property.
     */
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            LogUtil.w(TAG, "getUserAgent failed: " + e.getMessage());
            String agent = System.getProperty("http.agent");
            return agent == null ? "" : agent;
        }
    }

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * The SIM operator code (MCC+MNC), the network operator code when there is no SIM, or "".
     */
    public static String getOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            String operator = tm.getSimOperator();
            if (operator == null || operator.length() == 0) {
                operator = tm.getNetworkOperator();
            }
            return operator == null ? "" : operator;
        } catch (Exception e) {
            LogUtil.w(TAG, "getOperator failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * "wifi", "2g", "3g", "4g", "5g", "unknown", or "none" when there is no connection.
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "unknown";
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                default:
                    return "unknown";
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "getNetworkType failed: " + e.getMessage());
            return "unknown";
        }
    }

    /**
     * The device id (IMEI/MEID), or "" when it is not readable.
     */
    public static String getIMEI(Context context) {
        return ContextUtil.getIMEI(context);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            LogUtil.w(TAG, "getAndroidId failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * "portrait", "landscape" or "undefined", from the current configuration.
     */
    public static String getScreenDirection(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "portrait";
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        }
        return "undefined";
    }

    /**
     * The diagonal of the screen in inches with one decimal, e.g. "6.1".
     */
    public static String getPhysicalScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.xdpi <= 0 || dm.ydpi <= 0) {
            return "";
        }
        double width = dm.widthPixels / (double) dm.xdpi;
        double height = dm.heightPixels / (double) dm.ydpi;
        return String.format(Locale.US, "%.1f", Math.sqrt(width * width + height * height));
    }
}
