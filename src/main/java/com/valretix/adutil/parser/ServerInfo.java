package com.valretix.adutil.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server-side details of a mediation config: the config id shown by the checker and sent in
 * reports, and the user type sent in reports.
 */
public class ServerInfo extends BaseModel {

    private static final String KEY_CONFIG_ID = "configId";

    private static final String KEY_USER_TYPE = "userType";

    private String configId;

    private String userType;

    public String getConfigId() {
        return configId;
    }

    public String getUserType() {
        return userType;
    }

    @Override
    public void decode(JSONObject jObj) {
        if (null != jObj) {
            configId = jObj.optString(KEY_CONFIG_ID);
            userType = jObj.optString(KEY_USER_TYPE);
        }
    }

    @Override
    public JSONObject encode(Object object) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(KEY_CONFIG_ID, configId);
            jObj.put(KEY_USER_TYPE, userType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
                "configId='" + configId + '\'' +
                ", userType='" + userType + '\'' +
                '}';
    }
}
