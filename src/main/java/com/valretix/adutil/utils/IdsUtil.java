package com.valretix.adutil.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ZipUtil;

import java.io.File;
import java.util.List;

/**
 * 存放关于ID或后缀的工具类
 *
 */
public class IdsUtil {

    private static final String TAG = "ValretixAds_IdsUtil";
    private static final String META_DATA_MG_CHANNEL_ID = "MG_CHANNEL_ID";
    private static final String KEY_DEFAULT_CHANNEL_ID = "channel_id";
    private static final String DEFAULT_CHANNEL_ID = "CURRENT00000";

    /**
     * 获取渠道号
     *
     * @param context
     * @return
     */
    public static String getChannel(Context context) {
        String channelId = ResourceLoader.getDefault(context).getConfig(KEY_DEFAULT_CHANNEL_ID);
        if (TextUtils.isEmpty(channelId)) {
            try {
                ApplicationInfo ai = context
                        .getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                // Without meta-data this is null; the resulting exception is caught, and the
                // default is used.
                Bundle bundle = ai.metaData;
                channelId = bundle.getString(META_DATA_MG_CHANNEL_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(channelId)) {
                channelId = DEFAULT_CHANNEL_ID;
            }
        }
        return channelId;
    }

    public static String getFileNameByUrl(String url) {
        String temp = null;
        if (!TextUtils.isEmpty(url)) {
            temp = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
        }
        return temp;
    }

    public static String getFileAllNameByUrl(String url) {
        String temp = null;
        if (!TextUtils.isEmpty(url)) {
            temp = url.substring(url.lastIndexOf("/") + 1);
        }
        return temp;
    }

    /**
     * 获取文件后缀
     *
     * @param fileName
     * @return
     */
    public static String getFileFormat(String fileName) {
        String temp = null;
        if (null != fileName) {
            temp = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        return temp;
    }

    /**
     * 判断程序是否在后台
     *
     * @param context 用于获取 ActivityManager RunningTasks
     * @return true 代表应用程序已经退到后台(不包括杀死线程)
     */
    public static boolean isAppIsInBackground(Context context) {
        if (context == null) {
            return false;
        }
        // Defaults to background, so a null process list or a caught exception reports the app as
        // in the background.
        boolean isInBackground = true;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null != activityManager) {
                // API 21 and above checks foreground processes; older versions scan the top
                // activity of running tasks.
                if (Build.VERSION.SDK_INT > 20) {
                    List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            // Package names hosted by the foreground process.
                            String[] packageNames = process.pkgList;
                            for (String packageName : packageNames) {
                                if (packageName.equals(context.getPackageName())) {
                                    isInBackground = false;
                                }
                            }
                        }
                    }
                } else {
                    List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
                    for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
                        if (taskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "isInBackground:" + isInBackground);
        return isInBackground;
    }

    /**
     * 解压zip
     *
     * @param url zip的地址
     * @return 始终返回false
     */
    public static boolean unzip(String url) {
        try {
            String format = IdsUtil.getFileFormat(url); //文件格式 文件名
            if ("rar".equals(format)) {
                //文件格式为rar时不可解压
                LogUtil.e(TAG, "The package should be zip instead of rar");
                return false;
            }

            String sdZipPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileAllNameByUrl(url);// zip below sd path
            String sdIndexZipPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(url); // 解压后所在的目录路径

            File zipFile = new File(sdZipPath);

            if (zipFile.exists()) {
                File indexFile = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH
                        + url.substring(url.lastIndexOf("/") + 1) + "/");
                if (!indexFile.exists() && !indexFile.isDirectory()) {
                    indexFile.mkdirs();
                }

                File tempIndexFile = new File(sdIndexZipPath); // 解压后文件夹路径

                if (!tempIndexFile.exists()) {
                    tempIndexFile.mkdirs();
                }
                ZipUtil.unzipFile(zipFile, sdIndexZipPath + "/"); // 解压

            } else {
                LogUtil.e(TAG, "lost the zip");
            }

            return false;

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "failed to up zip");
        }
        return false;
    }
}
