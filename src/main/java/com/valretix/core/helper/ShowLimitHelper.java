package com.valretix.core.helper;

import android.text.TextUtils;

import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts impressions per key and per day, for comparison with the daily show limits of the
 * config. Keys are our block ids and "<type>" + platform name (+ "priorit" for prior configs).
 * Counts are kept in memory and saved to prefs, so they survive a restart of the app on the same
 * day; a count from an earlier day reads as 0.
 */
public class ShowLimitHelper {

    private static final String TAG = "ValretixAds_ShowLimitHelper";

    private static final String KEY_PREFIX = "show_limit_";

    private static final Map<String, ShowLimit> sShowLimits = new HashMap<>();

    /**
     * Returns today's count of a key, or null when the key has never been synced nor counted.
     */
    public static synchronized ShowLimit getShowLimit(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        ShowLimit showLimit = sShowLimits.get(key);
        if (showLimit == null) {
            showLimit = load(key);
            if (showLimit == null) {
                return null;
            }
            sShowLimits.put(key, showLimit);
        }
        return rollOver(key, showLimit);
    }

    /**
     * Registers a key of the current config: reads its count of today from prefs, or starts it
     * at 0.
     */
    public static synchronized void syncShowLimit(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        ShowLimit showLimit = load(key);
        if (showLimit == null) {
            showLimit = new ShowLimit(today());
            save(key, showLimit);
        }
        sShowLimits.put(key, rollOver(key, showLimit));
    }

    /**
     * Adds one impression to today's count of a key.
     */
    public static synchronized void updateShowLimit(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        ShowLimit showLimit = getShowLimit(key);
        if (showLimit == null) {
            showLimit = new ShowLimit(today());
            sShowLimits.put(key, showLimit);
        }
        showLimit.setImpression(showLimit.getImpression() + 1);
        save(key, showLimit);
        LogUtil.d(TAG, "update " + key + " -> " + showLimit);
    }

    /**
     * Replaces a count of an earlier day with a new count of 0 for today.
     */
    private static ShowLimit rollOver(String key, ShowLimit showLimit) {
        String today = today();
        if (today.equals(showLimit.getDate())) {
            return showLimit;
        }
        ShowLimit fresh = new ShowLimit(today);
        sShowLimits.put(key, fresh);
        save(key, fresh);
        return fresh;
    }

    private static ShowLimit load(String key) {
        String saved = PrefUtil.getString(KEY_PREFIX + key);
        if (TextUtils.isEmpty(saved)) {
            return null;
        }
        try {
            ShowLimit showLimit = new ShowLimit(null);
            showLimit.decode(new JSONObject(saved));
            return showLimit;
        } catch (JSONException e) {
            LogUtil.w(TAG, "Bad saved show limit of " + key + ": " + saved);
            return null;
        }
    }

    private static void save(String key, ShowLimit showLimit) {
        PrefUtil.putString(KEY_PREFIX + key, showLimit.encode(null).toString());
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
