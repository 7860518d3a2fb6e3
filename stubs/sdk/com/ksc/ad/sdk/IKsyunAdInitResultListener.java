/*
 * Stand-in for Kingsoft's IKsyunAdInitResultListener (the real SDK cannot be had here): the outcome of
 * KsyunAdSdk.init().
 */
package com.ksc.ad.sdk;

import java.util.Map;

public interface IKsyunAdInitResultListener {

    void onSuccess(Map<String, String> result);

    void onFailure(int code, String message);
}
