package com.valretix.adutil.utils;

import android.content.Context;

import com.valretix.common.utils.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads SDK settings packed with the app, such as "channel_id", from the assets file
 * {@value #CONFIG_FILE} (java properties format). Without that file every setting is null and
 * callers use their own fallback.
 */
public class ResourceLoader {

    private static final String TAG = "ValretixAds_ResourceLoader";

    private static final String CONFIG_FILE = "valretix_config.properties";

    private static ResourceLoader sDefault;

    private final Properties mConfig = new Properties();

    private ResourceLoader(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_FILE);
            mConfig.load(in);
        } catch (FileNotFoundException e) {
            LogUtil.d(TAG, "No " + CONFIG_FILE + " in assets.");
        } catch (IOException e) {
            LogUtil.w(TAG, "Failed to read " + CONFIG_FILE + ": " + e);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // The settings are already read.
                }
            }
        }
    }

    /**
     * Returns the loader of the app's assets, reading the file on the first call.
     */
    public static synchronized ResourceLoader getDefault(Context context) {
        if (null == sDefault) {
            sDefault = new ResourceLoader(context);
        }
        return sDefault;
    }

    /**
     * @return the setting, or null when the file or the key is missing
     */
    public String getConfig(String key) {
        return mConfig.getProperty(key);
    }
}
