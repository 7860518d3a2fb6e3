/*
 * Holds one platform's loading limits, which are a minimum-speed flag and value plus a
 * lazy-loading flag and delay, and maps them to and from a JSON object. decode turns 1/0 integers
 * into booleans, and encode writes them back as 1/0 under the same four keys. A decoded object
 * therefore encodes back to matching JSON.
 */
package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:映射某个平台id的一组额外信息
 */
public class ExtraInfo extends BaseModel {

    // =========================== JSON ===========================
    /**
     * 是否限制最小网速 1：限制，0：不限制
     */
    private static final String KEY_LIMIT_MINIMUM_SPEED = "limit_minimum_speed";

    /**
     * 最小网速
     */
    private static final String KEY_MINIMUM_SPEED = "minimum_speed";

    /**
     * 是否缓加载 1：是，0：不是
     */
    private static final String KEY_LAZY_LOADING = "lazy_loading";

    /**
     * 缓加载时间
     */
    private static final String KEY_LAZY_LOADING_TIME = "lazy_loading_time";
    // =========================== JSON ===========================

    /**
     * 是否限制最小网速
     */
    private boolean isLimitMiniSpeed;

    /**
     * 最小网速
     */
    private int miniSpeed;

    /**
     * 是否缓加载
     */
    private boolean isLazyLoading;

    /**
     * 缓加载时间
     */
    private int lazyLoadingTime;

    public boolean isLimitMiniSpeed() {
        return isLimitMiniSpeed;
    }

    public void setLimitMiniSpeed(boolean limitMiniSpeed) {
        isLimitMiniSpeed = limitMiniSpeed;
    }

    public int getMiniSpeed() {
        return miniSpeed;
    }

    public void setMiniSpeed(int miniSpeed) {
        this.miniSpeed = miniSpeed;
    }

    public boolean isLazyLoading() {
        return isLazyLoading;
    }

    public void setLazyLoading(boolean lazyLoading) {
        isLazyLoading = lazyLoading;
    }

    public int getLazyLoadingTime() {
        return lazyLoadingTime;
    }

    public void setLazyLoadingTime(int lazyLoadingTime) {
        this.lazyLoadingTime = lazyLoadingTime;
    }

    @Override
    public void decode(JSONObject jObj) {
        // A null or empty object leaves every field as it was; absent keys read as 0 through
        // optInt, so a missing flag means false. Example: {"limit_minimum_speed":1} gives
        // isLimitMiniSpeed true and miniSpeed 0, while a flag value of 2 also counts as false
        // because only 1 is true.
        if (null != jObj && jObj.length() > 0) {

            // 是否限制最小网速，1：限制
            isLimitMiniSpeed = jObj.optInt(KEY_LIMIT_MINIMUM_SPEED) == 1;

            // 最小网速
            miniSpeed = jObj.optInt(KEY_MINIMUM_SPEED);

            // 是否需要缓加载，1：需要
            isLazyLoading = jObj.optInt(KEY_LAZY_LOADING) == 1;

            // 缓加载时间
            lazyLoadingTime = jObj.optInt(KEY_LAZY_LOADING_TIME);
        }
    }

    @Override
    public JSONObject encode(Object object) {
        JSONObject jObj = new JSONObject();
        try {
            // Booleans go out as 1 or 0, the only form decode treats as a flag.
            jObj.put(KEY_LIMIT_MINIMUM_SPEED, isLimitMiniSpeed ? 1 : 0);
            jObj.put(KEY_MINIMUM_SPEED, miniSpeed);
            jObj.put(KEY_LAZY_LOADING, isLazyLoading ? 1 : 0);
            jObj.put(KEY_LAZY_LOADING_TIME, lazyLoadingTime);

        } catch (JSONException e) {
            // A JSONException is only printed, and whatever keys were already put are still
            // returned.
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public String toString() {
        return "ExtraInfo{" +
                "isLimitMiniSpeed=" + isLimitMiniSpeed +
                ", miniSpeed=" + miniSpeed +
                ", isLazyLoading=" + isLazyLoading +
                ", lazyLoadingTime=" + lazyLoadingTime +
                '}';
    }
}
