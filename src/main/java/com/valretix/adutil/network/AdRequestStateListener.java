package com.valretix.adutil.network;

import com.valretix.ValretixAdsError;

import java.util.Map;

/**
 * Progress of a config request made by HttpHelper.getConfig.
 */
public interface AdRequestStateListener {

    void onRequestStart();

    /**
     * @param data for an aggregation config the parsed parts ("appBlockIdList", "thirdPartyAppInfo",
     *             "thirdBlockList", "globalConfig", "serverInfo"); for a DSP config the raw
     *             JSONObject under "AdData"
     */
    void onRequestSuccess(int adType, Map<String, Object> data);

    void onRequestFailed(int adType, ValretixAdsError error);
}
