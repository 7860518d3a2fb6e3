/*
 * Adds home-screen shortcuts that open an APK file through an ACTION_VIEW intent, and removes them
 * again for installed packages. createShortcut reads the label and icon from the archive file on
 * disk. unstallShortcut reads them from the installed app and rebuilds the same kind of intent,
 * pointing at AD_APK_ROOT_PATH plus the package name plus ".apk". Both methods hand the result to
 * ShortcutUtils and stop early if the matching launcher permission check fails. The lazily created
 * singleton holds no state.
 */
package com.valretix.adutil.apk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.utils.ShortcutUtils;
import com.valretix.common.utils.BitmapUtil;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;

import java.io.File;

/**
 * Description : 安装 apk 后在桌面创建对应的快捷方式
 * PackageName : com.valretix.adutil.apk
 */
public class ShortcutManager {

    private static final String TAG = "ValretixAds_AdxAdShortcutManager";

    private ShortcutManager() {
    }

    /**
     * Volatile plus the double-checked locking in getInstance ensures that threads racing on first
     * use all end up with one shared instance.
     */
    private static volatile ShortcutManager sInstance = null;

    public static ShortcutManager getInstance() {
        if (null == sInstance) {
            synchronized (ShortcutManager.class) {
                if (null == sInstance) {
                    sInstance = new ShortcutManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 在系统桌面创建快捷方式
     *
     * @param context
     * @param pkgPath
     */
    public void createShortcut(Context context, String pkgPath) {
        LogUtil.d(TAG, "系统桌面创建快捷方式");
        // This stops when ContextUtil.checkPermission reports that the install-shortcut permission
        // is missing, so no shortcut is attempted.
        if (!ContextUtil.checkPermission(context, "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            // 2,检查权限是否被配置
            LogUtil.e(TAG, "com.android.launcher.permission.INSTALL_SHORTCUT hadn't regited in the manifest!");
            return;
        }

        if (TextUtils.isEmpty(pkgPath)) {
            LogUtil.e(TAG, "pkgPath is null");
            return;
        }
        LogUtil.d(TAG, "pkgPath-->" + pkgPath);
        // 3.查找文件
        File fd = new File(pkgPath);
        // The path must point to an existing file, because the label, the icon and the intent Uri
        // are all taken from it.
        if (!fd.exists()) {
            LogUtil.w(TAG, pkgPath + " don't exist!");
            return;
        }
        Bitmap logo = null;
        String name = null;

        // 4.获取安装包信息
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo parses the APK without installing it and returns null for a file
        // it cannot parse. In that case name and logo stay null, and the shortcut is still added.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(pkgPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Both source paths are set to the archive so that getApplicationLabel and loadIcon
            // resolve their resources from the uninstalled file.
            appInfo.sourceDir = pkgPath;
            appInfo.publicSourceDir = pkgPath;
            name = pm.getApplicationLabel(appInfo).toString();
            // An icon failure is caught so that the shortcut is still created, with the label
            // only.
            try {
                Drawable icon = appInfo.loadIcon(pm);
                if (null != icon) {
                    logo = BitmapUtil.drawable2Bitmap(icon);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "load icon faild");
            }
        }

        // 5.拿到MIME信息
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        // The MIME type comes from the file extension; for example, "/x/app.apk" gives "apk",
        // which maps to the Android package-archive type.
        String mimetype = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(pkgPath));

        // 6.创建快捷方式安装Intent
        Uri uri = Uri.fromFile(fd);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the launcher,
        // outside any task of this app.
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(uri, mimetype);
        LogUtil.d(TAG, "createShortcut uri-->" + uri);
        // 7.调用取快捷方式工具类
        ShortcutUtils.addShortcut(context, installIntent, name, false, logo);
    }


    public static String getFileAllNameByUrl(String url) {
        String fileName = null;
        if (!TextUtils.isEmpty(url)) {
            int start = url.lastIndexOf("/") + 1;
            fileName = url.substring(start);
        }
        return fileName;
    }

    /**
     * 删除快捷方式
     *
     * @param context
     * @param pkgName APK 包名
     */
    public void unstallShortcut(Context context, String pkgName) {
        if (!ContextUtil.checkPermission(context, "com.android.launcher.permission.UNINSTALL_SHORTCUT")) {
            // 2,检查权限是否被配置
            LogUtil.w(TAG, "com.android.launcher.permission.UNINSTALL_SHORTCUT hadn't regited in the manifest!");
            return;
        }

        if (TextUtils.isEmpty(pkgName)) {
            // 3.如果包名为空
            LogUtil.e(TAG, "unstall packagename is empty");
            return;
        }

        // 只处理已安装的应用
        if (ContextUtil.isApplicationInstalled(context, pkgName)) {
            LogUtil.d(TAG, "删除快捷方式");
            String name = null;
            Bitmap logo = null;
            PackageManager pm = context.getPackageManager();
            try {
                // 6.获取应用信息
                ApplicationInfo appInfo = pm.getApplicationInfo(
                        pkgName, 0);

                // 7.获取应用名称
                name = pm.getApplicationLabel(appInfo).toString();
                Drawable icon = pm.getApplicationIcon(appInfo);
                logo = BitmapUtil.drawable2Bitmap(icon);

                // 8.创建快捷方式卸载Intent获取快捷方式工具类
                LogUtil.d(TAG, "removeShortcut name-->" + name + "  pkgName-->" + pkgName);

                // The intent is rebuilt the way createShortcut builds it, using the download
                // directory's "<package>.apk" path, and is paired with the installed app's label
                // and icon.
                String path = ValretixAdsConfig.AD_APK_ROOT_PATH + pkgName + ".apk";
                Uri uri = Uri.fromFile(new File(path));
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                String mime = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
                LogUtil.d(TAG, "mime-->" + mime);
                LogUtil.d(TAG, "uri-->" + uri);

                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(uri, mime);
                ShortcutUtils.removeShortcut(context, name, logo, installIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
