package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Impression count of one show-limit key on one day, as kept by ShowLimitHelper.
 */
public class ShowLimit extends BaseModel {

    private static final String KEY_DATE = "date";

    private static final String KEY_IMPRESSION = "impression";

    /**
     * The day the count belongs to, as yyyyMMdd in local time.
     */
    private String date;

    private int impression;

    public ShowLimit(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public int getImpression() {
        return impression;
    }

    public void setImpression(int impression) {
        this.impression = impression;
    }

    @Override
    public void decode(JSONObject jObj) {
        if (null != jObj) {
            date = jObj.optString(KEY_DATE);
            impression = jObj.optInt(KEY_IMPRESSION);
        }
    }

    @Override
    public JSONObject encode(Object object) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(KEY_DATE, date);
            jObj.put(KEY_IMPRESSION, impression);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public String toString() {
        return "ShowLimit{" +
                "date='" + date + '\'' +
                ", impression=" + impression +
                '}';
    }
}
