package com.valretix.adutil.utils;

import android.os.Environment;
import android.util.Log;

import com.valretix.ValretixAdsConfig;
import com.valretix.common.utils.LogUtil;

import java.io.File;

/**
 * 根据外部存储中的标记文件开启调试模式或开发者模式
 *
 */
public class EnvironmentJudge {

    /**
     * Marker files in the root of external storage; only their existence is checked, not their
     * content.
     */
    private static final String NAME_DEBUG_FILE = "mobgiaddebug.txt";
    private static final String NAME_DEV_MODE_FILE = "mobgiaddev2.txt"; // If config this file,it will enter DEV MODE 2

    /**
     * 环境切换
     */
    public static void environmentChange() {
        // Only switches the flag on; a missing file never turns debug mode off. Storage errors are
        // logged and ignored.
        try {
            File debug = new File(Environment.getExternalStorageDirectory(), NAME_DEBUG_FILE);
            if (debug.exists()) {
                ValretixAdsConfig.DEBUG_MODE = true;
                LogUtil.setDebug(true);
            }
        } catch (Exception ex) {
            Log.d("ValretixAds", "Failed to open valretix ads log.");
        }
    }

    /**
     * Sets the DEV_MODE_2 flag that CheckPlugin.tryBuild requires before it builds the tool.
     */
    public static void checkDeveloperTool(){
        try {
            File devModeFile = new File(Environment.getExternalStorageDirectory(), NAME_DEV_MODE_FILE);
            if (devModeFile.exists()) {
                ValretixAdsConfig.DEV_MODE_2 = true;
            }
        } catch (Exception ex) {
            Log.d("ValretixAds", "Failed to open developer tool.");
        }
    }
}
