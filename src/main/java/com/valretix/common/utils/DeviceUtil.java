package com.valretix.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Hardware identifiers of the device.
 */
public class DeviceUtil {

    private static final String TAG = "ValretixAds_DeviceUtil";

    /**
     * The Wi-Fi MAC address ("xx:xx:xx:xx:xx:xx"), read from the wlan0 interface or else from the
     * WifiManager; "" when neither gives one.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Throwable e) {
            LogUtil.w(TAG, "read wlan0 failed: " + e.getMessage());
        }
        try {
            if (ContextUtil.checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
                String mac = info == null ? null : info.getMacAddress();
                if (mac != null) {
                    return mac;
                }
            }
        } catch (Throwable e) {
            LogUtil.w(TAG, "getMacAddress failed: " + e.getMessage());
        }
        return "";
    }
}
