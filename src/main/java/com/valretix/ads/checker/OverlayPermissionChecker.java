/*
 * Decides whether the app may draw overlay windows, choosing a test by API level. From O it adds
 * and removes a tiny window, from M it asks Settings.canDrawOverlays, and from KitKat it queries
 * AppOpsManager through reflection. Below KitKat it assumes permission.
 */
package com.valretix.ads.checker;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

class OverlayPermissionChecker {
    /**
     * 检测权限
     *
     */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return canDrawOverlayByWindow(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return canDrawOverlaySettings(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return canDrawOverlayByAppOps(context);
        } else {
            return true;
        }
    }

    /**
     * Probes by actually adding a zero-size, untouchable, unfocusable view and removing it at
     * once. Adding throws without permission, and any exception, including one from removal,
     * counts as no permission.
     */
    private static boolean canDrawOverlayByWindow(Context context) {
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false; //getSystemService might return null
            View viewToAdd = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    0, 0, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static boolean canDrawOverlaySettings(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean canDrawOverlayByAppOps(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode;
            try {
                // checkOp is looked up by reflection and called with a numeric op code, the
                // calling uid and this package name. A missing method or a failed call prints the
                // error and returns false.
                Method dispatchMethod = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                mode = (int) dispatchMethod.invoke(mgr, 24, Binder.getCallingUid(), context.getPackageName());
            } catch (Exception  e) {
                e.printStackTrace();
                return false;
            }
            // Only MODE_ALLOWED counts; ignored, errored or default modes all mean no permission.
            return (AppOpsManager.MODE_ALLOWED == mode);
        }
        return false;
    }
}
