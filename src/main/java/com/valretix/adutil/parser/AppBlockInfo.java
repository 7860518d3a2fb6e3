package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of our ad blocks in a mediation config: its id, its daily show limit and the probability
 * that a show request for it is let through.
 */
public class AppBlockInfo extends BaseModel {

    /**
     * 我方广告位ID
     */
    private static final String KEY_OUR_BLOCK_ID = "ourBlockId";

    /**
     * 每日展示上限, "0"表示不限制
     */
    private static final String KEY_SHOW_LIMIT = "showLimit";

    /**
     * 广告位展示概率(0~1)
     */
    private static final String KEY_RATE = "rate";

    private String ourBlockId;

    /**
     * A numeric string; "0" means unlimited. Callers parse it themselves.
     */
    private String showLimit;

    private double rate;

    public String getOurBlockId() {
        return ourBlockId;
    }

    public String getShowLimit() {
        return showLimit;
    }

    public double getRate() {
        return rate;
    }

    /**
     * The show limit is kept as the string it was sent as, a JSON number becoming its decimal
     * text. The rate may be a number or a numeric string; a missing rate decodes as 0.
     */
    @Override
    public void decode(JSONObject jObj) {
        if (null != jObj) {
            ourBlockId = jObj.optString(KEY_OUR_BLOCK_ID);
            showLimit = jObj.optString(KEY_SHOW_LIMIT);
            rate = jObj.optDouble(KEY_RATE, 0);
        }
    }

    @Override
    public JSONObject encode(Object object) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(KEY_OUR_BLOCK_ID, ourBlockId);
            jObj.put(KEY_SHOW_LIMIT, showLimit);
            jObj.put(KEY_RATE, rate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public String toString() {
        return "AppBlockInfo{" +
                "ourBlockId='" + ourBlockId + '\'' +
                ", showLimit='" + showLimit + '\'' +
                ", rate=" + rate +
                '}';
    }
}
