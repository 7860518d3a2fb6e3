/*
 * Reports app installs that came from the SDK's own downloads. onReceive keeps only the
 * package-added and package-replaced broadcasts and hands them to onMessageReceived. For an added
 * package, onMessageReceived takes the package name from the intent data and looks it up in
 * ApkDownloadService's download map. When the stored ad info matches that name, it reports event
 * "44" through AdxReportHelper; a replaced package is only logged.
 */
package com.valretix.adutil.apk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;

/**
 * Description : 应用安装广播接受者
 * PackageName : com.valretix.adutil.apk
 */
public class ApkInstallReceiver extends BroadcastReceiver {

    private static final String TAG = "ValretixAds_ApkInstallReceiver";

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            // Intent {act=android.intent.action.PACKAGE_ADDED dat=package:com.nd.android.pandahome2 cmp=com.android.packageinstaller/.PackageInstallerActivity (has extras) }
            // Intent {act=android.intent.action.PACKAGE_REPLACED dat=package:com.sds.android.ttpod cmp=com.android.packageinstaller/.PackageInstallerActivity (has extras)
            String action = intent.getAction();
            // The data string has the form shown in the sample intents above, e.g.
            // "package:com.example.app", and may be null.
            String data = intent.getDataString();
            // A broadcast with no action is dropped, and any action other than the two checked
            // below is ignored.
            if (TextUtils.isEmpty(action)) {
                LogUtil.w(TAG, "intent failed");
                return;
            }
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                onMessageReceived(context, action, data);
            } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                onMessageReceived(context, action, data);
            }
        }
    }

    @SuppressLint("LongLogTag")
    private void onMessageReceived(Context context, String action, String data) {
        if (null == context || TextUtils.isEmpty(action)) {
            LogUtil.w(TAG, "onMessageReceived params error!!!");
            return;
        }
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            LogUtil.d(TAG, "ACTION_PACKAGE_ADDED");
            // The colon check guards the split: "package:com.example.app" splits into ["package",
            // "com.example.app"], so index 1 holds the package name.
            if (!TextUtils.isEmpty(data) && data.contains(":")) {
                String[] strSplit = data.split(":");
                String packageName = strSplit[1];
                if (TextUtils.isEmpty(packageName)) {
                    return;
                }
                // The map only holds packages whose download ApkDownloadService enqueued and has
                // not dropped as failed, so installs of unrelated apps are never reported.
                AdData.AdInfo adInfo = ApkDownloadService.getAdInfoByPackageName(packageName);
                // The name check confirms that the stored ad info really describes the package
                // that was just installed.
                if (null != adInfo && packageName.equals(adInfo.getBasicInfo().getPackageName())) {
                    AdxReportHelper.report(adInfo, "44");
                }
                LogUtil.d(TAG, "packageName-->" + packageName);
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            LogUtil.d(TAG, "ACTION_PACKAGE_REPLACED");
        }
    }

}
