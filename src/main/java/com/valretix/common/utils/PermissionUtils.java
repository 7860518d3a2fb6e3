/*
 * Checks permission names against a fixed list and writes any matches to a warning log.
 */
package com.valretix.common.utils;

public class PermissionUtils {
  /**
   * Permissions that are reported in a warning log when found
   */
  private static String[] sSensitivePermissions = {
      "android.permission.ACCESS_FINE_LOCATION",
      "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
      "android.permission.SYSTEM_ALERT_WINDOW",
      "android.permission.WRITE_SETTINGS",
      "android.permission.READ_PHONE_STATE",
      "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.BLUETOOTH",
      "android.permission.CAMERA",
      "android.permission.READ_LOGS",
      "android.permission.READ_SMS",
      "android.permission.RECEIVE_SMS"
  };

  public static boolean hasSensitivePermisson(String[] permissions) {
    StringBuilder builder = new StringBuilder();
    // A null array throws NullPointerException here; an empty one returns false and logs nothing.
    if (permissions.length == 0) {
      return false;
    }

    boolean hasSensitivePermisson = false;

    // Each input is compared to every list entry, so a repeated input name is logged once per
    // occurrence, each followed by a comma.
    for (String permission : permissions) {
      for (String sensitiveItem : sSensitivePermissions) {
        if (permission.equals(sensitiveItem)) {
          hasSensitivePermisson = true;
          builder.append(permission).append(",");
        }
      }
    }

    // Logs only when a match was found.
    if (hasSensitivePermisson) {
      LogUtil.w("PermissionUtils", builder.toString());
    }
    return hasSensitivePermisson;
  }

}
