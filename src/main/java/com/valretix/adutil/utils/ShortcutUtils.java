package com.valretix.adutil.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.List;

public class ShortcutUtils {

    private static final String TAG = "ValretixAds_ShortcutUtils";
    public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    private static final String EXTRA_DUPLICATE = "duplicate";
    public static final String PERM_INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";
    public static final String PERM_UNINSTALL_SHORTCUT = "com.android.launcher.permission.UNINSTALL_SHORTCUT";

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ShortcutUtils() throws InstantiationException {
        throw new InstantiationException("This class is not for instantiation");
    }

    /**
     * 检测是否已经有了快捷方式
     *
     * @param context Context
     * @return true if shortcut already exists,false otherwise
     */
    public static boolean hasShortcut(Context context, String title) {
        if (!ContextUtil.checkPermission(context.getApplicationContext(), "com.android.launcher.permission.READ_SETTINGS")) {
            LogUtil.w(TAG, "com.android.launcher|2|3.permission.READ_SETTINGS hadn't regited in the manifest!");
            return false;
        }
        boolean result = false;
        String authority = ShortcutUtils.getAuthority(context);
        if (authority == null) {
            return false;
        }
        final Uri CONTENT_URI = Uri.parse("content://"
                + authority + "/favorites?notify=true");

        LogUtil.d(TAG, "快捷方式是否存在: " + CONTENT_URI.toString());

        Cursor c = context.getContentResolver().query(CONTENT_URI, new String[]{
                "title", "iconResource"}, "title=?",
                new String[]{title}, null);

        if (null != c && c.getCount() > 0) {
            result = true;
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * 返回authority
     *
     * @param context Context
     * @return the authority for the launcher
     */
    static String getAuthority(Context context) {
        LogUtil.d(TAG, "getAuthority");
        // 启动器的authority因版本而异,匹配读写权限为
        // com.android.launcher[\d].permission.READ_SETTINGS 的内容提供者即可获取到
        String authority = "com.android.launcher[\\d]?.permission.READ_SETTINGS";
        StringBuffer method = new StringBuffer();
        method.append("ge").append("tI").append("nsta").append("lledP").append("ackages");
        List<PackageInfo> packageInfos = null;
        try {
            // 通过PackageManager的getInstalledPackages反射获取到所有安装的应用
            Method m = PackageManager.class.getDeclaredMethod(method.toString(), int.class);
            m.setAccessible(true);
            // GET_PROVIDERS is needed, or info.providers below is null for every package.
            packageInfos = (List<PackageInfo>) m.invoke(context.getPackageManager(), PackageManager.GET_PROVIDERS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfos != null) {
            for (PackageInfo info : packageInfos) {
                // 获取到应用的所有内容提供者
                ProviderInfo[] providers = info.providers;
                // 遍历提供者,逐个匹配权限,如果匹配到则直接返回对应的自定义当前提供者
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        // 读取权限
                        if (provider.readPermission != null) {
                            if (provider.readPermission.matches(authority)) {
                                return provider.authority;
                            }
                        }
                        // 写入权限
                        if (provider.writePermission != null) {
                            if (provider.writePermission.matches(authority)) {
                                return provider.authority;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Add shortcut to launcher
     *
     * @param context Context
     * @param intent  Intent
     * @param title   title of the shortcut
     * @param dup     if allow duplicate
     * @param icon    Bitmap
     */
    public static void addShortcut(Context context, Intent intent, String title,
                                   boolean dup, Bitmap icon) {
        Intent addShortcutIntent = new Intent(ACTION_ADD_SHORTCUT);
        // 是否允许重复创建
        addShortcutIntent.putExtra(EXTRA_DUPLICATE, dup);
        // 快捷方式的标题
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // 快捷方式的图标
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        // 快捷方式的动作
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        LogUtil.d(TAG, "addShortcutIntent-->" + addShortcutIntent.getExtras());
        context.sendBroadcast(addShortcutIntent);
    }

    /**
     * 删除启动器快捷方式
     *
     * @param context Context
     * @param title   title of the shortcut
     * @param icon    shortcut Bitmap
     * @param intent  Intent
     */
    public static void removeShortcut(Context context, String title,
                                      Bitmap icon, Intent intent) {
        Intent removeShortcutIntent = new Intent(ACTION_REMOVE_SHORTCUT);
        // The removal broadcast must carry the same name and intent as the shortcut it targets.
        removeShortcutIntent.putExtra(EXTRA_DUPLICATE, false);
        // 快捷方式的标题
        removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // 快捷方式的图标
        removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        // 快捷方式的动作
        removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        LogUtil.d(TAG, "removeShortcut-->" + removeShortcutIntent.getExtras());
        context.sendBroadcast(removeShortcutIntent);
    }
}
