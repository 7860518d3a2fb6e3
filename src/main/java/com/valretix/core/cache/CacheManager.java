/*
 * Keeps one process-wide wrapper around an ACache store and adds per-block and per-platform
 * impression counters on top of it. Generic put and get calls pass straight through. The counters
 * are saved with a lifetime that ends at the next local midnight. Every method does nothing or
 * returns an empty value when the store is missing.
 */
package com.valretix.core.cache;

import android.text.TextUtils;

import com.valretix.core.ClientProperties;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 当前管理缓存类: ACache
 */

public class CacheManager {
    private static final String KEY_PREFIX_IMPRESSIONS = "__ad_impressions_";

    /**
     * Volatile so the double-checked locking in get() never hands another thread a half-built
     * instance.
     */
    private static volatile CacheManager INSTANCE = null;

    public static CacheManager get() {
        if (INSTANCE == null) {
            synchronized (CacheManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CacheManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * mACacheClient is null when no application context existed at the first get(), and the
     * singleton is never rebuilt. From then on every write here is dropped, and reads give null, 0
     * or an empty string.
     */
    public void put(String key, Serializable value) {
        if (mACacheClient != null)
            mACacheClient.put(key, value);
    }

    public void put(String key, Serializable value, int saveTime) {
        if (mACacheClient != null)
            mACacheClient.put(key, value, saveTime);
    }

    /**
     * Unchecked cast: a stored object of another type fails with ClassCastException where the
     * caller assigns the result.
     */
    public <T extends Serializable> T get(String key) {
        if (mACacheClient != null)
            return (T) mACacheClient.getAsObject(key);
        return null;
    }

    public void put(String key, String value) {
        if (mACacheClient != null)
            mACacheClient.put(key, value);
    }

    public void put(String key, String value, int saveTime) {
        if (mACacheClient != null)
            mACacheClient.put(key, value, saveTime);
    }

    public String getString(String key) {
        if (mACacheClient != null)
            return mACacheClient.getAsString(key);
        return "";
    }

    /**
     * 注意：如果时间错乱导致，跨天数据错乱。
     */
    public int getBlockShowNum(String blockId) {
        if (TextUtils.isEmpty(blockId) || mACacheClient == null) {
            return 0;
        }
        Object obj = mACacheClient.getAsObject(KEY_PREFIX_IMPRESSIONS + blockId);
        if (obj != null) {
            // Unboxes the Integer that saveBlockShowNum stored; a value of another type under this
            // key would throw ClassCastException.
            return (int) obj;
        }
        return 0;
    }

    public void saveBlockShowNum(String blockId, int showNum) {
        if (TextUtils.isEmpty(blockId) || mACacheClient == null) {
            return;
        }
        //缓存时间最大为第二天零时。
        int remainTime = getSecondsNextEarlyMorning();
        mACacheClient.put(KEY_PREFIX_IMPRESSIONS + blockId, showNum, remainTime);
    }

    public int getPlatformShowNum(String blockId, String platId) {
        if (TextUtils.isEmpty(blockId) || TextUtils.isEmpty(platId) || mACacheClient == null) {
            return 0;
        }
        // Block and platform ids are joined with no separator, e.g. "b1" and "p2" give
        // "__ad_impressions_b1p2".
        Object obj = mACacheClient.getAsObject(KEY_PREFIX_IMPRESSIONS + blockId + platId);
        if (obj != null) {
            return (int) obj;
        }
        return 0;
    }

    public void savePlatformShowNum(String blockId, String platId, int showNum) {
        if (TextUtils.isEmpty(blockId) || TextUtils.isEmpty(platId) || mACacheClient == null) {
            return;
        }
        //缓存时间最大为第二天零时。
        int remainTime = getSecondsNextEarlyMorning();
        mACacheClient.put(KEY_PREFIX_IMPRESSIONS + blockId + platId, showNum, remainTime);
    }

    /**
     * 获取到下一个第二天零点的秒数
     *
     * @return 秒数
     */
    private int getSecondsNextEarlyMorning() {
        Calendar cal = Calendar.getInstance();
        // Adding a day and then zeroing the time fields gives the start of tomorrow in the default
        // time zone.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Integer division drops the fraction: at 22:30:15.400 the gap is 5384.6 seconds and 5384
        // is returned.
        return (int) ((cal.getTimeInMillis() - System.currentTimeMillis()) / 1000);
    }

    private ACache mACacheClient;

    /**
     * 5 * 1024 * 1024 = 5,242,880; passed with the count of 100 to ACache.get in the constructor.
     */
    private static long MAX_CACHE_SIZE = 5 * 1024 * 1024L;   //缓存大小5M
    private static int MAX_CACHE_COUNT = 100;

    private CacheManager() {
        if (ClientProperties.sApplicationContext != null)
            mACacheClient = ACache.get(ClientProperties.sApplicationContext, MAX_CACHE_SIZE, MAX_CACHE_COUNT);
    }
}
