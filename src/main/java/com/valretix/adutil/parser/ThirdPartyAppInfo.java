package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App credentials of one third-party platform: its name (the factory key) and the app key and
 * secret the platform is initialised with.
 */
public class ThirdPartyAppInfo extends BaseModel {

    /**
     * 第三方平台名称
     */
    private static final String KEY_THIRD_PARTY_NAME = "thirdPartyName";

    /**
     * 第三方平台的appkey
     */
    private static final String KEY_THIRD_PARTY_APPKEY = "thirdPartyAppkey";

    /**
     * 第三方平台的appsecret
     */
    private static final String KEY_THIRD_PARTY_APPSECRET = "thirdPartyAppsecret";

    private String thirdPartyName;

    private String thirdPartyAppkey;

    private String thirdPartyAppsecret;

    public String getThirdPartyName() {
        return thirdPartyName;
    }

    public String getThirdPartyAppkey() {
        return thirdPartyAppkey;
    }

    public String getThirdPartyAppsecret() {
        return thirdPartyAppsecret;
    }

    @Override
    public void decode(JSONObject jObj) {
        if (null != jObj) {
            thirdPartyName = jObj.optString(KEY_THIRD_PARTY_NAME);
            thirdPartyAppkey = jObj.optString(KEY_THIRD_PARTY_APPKEY);
            thirdPartyAppsecret = jObj.optString(KEY_THIRD_PARTY_APPSECRET);
        }
    }

    @Override
    public JSONObject encode(Object object) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(KEY_THIRD_PARTY_NAME, thirdPartyName);
            jObj.put(KEY_THIRD_PARTY_APPKEY, thirdPartyAppkey);
            jObj.put(KEY_THIRD_PARTY_APPSECRET, thirdPartyAppsecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public String toString() {
        // The secret is left out of log output.
        return "ThirdPartyAppInfo{" +
                "name='" + thirdPartyName + '\'' +
                ", appkey='" + thirdPartyAppkey + '\'' +
                '}';
    }
}
