package com.valretix.inteface;

import android.app.Activity;

import com.valretix.listener.InterstitialAdEventListener;

/**
 * Contract each interstitial ad platform implements: preload, show and the status code.
 */
public interface InterstitialPlatformInterface {

    /**
     * 平台方预加载广告的方法
     *
     * @param listener told of the load and of the later show, click and close
     */
    void preload(Activity activity, String appKey, String thirdBlockId, String appSecret, String ourBlockId, InterstitialAdEventListener listener);

    /**
     * 平台方展示广告的方法
     */
    void show(Activity activity, String thirdBlockId, String ourBlockId);

    /**
     * 获取对应平台的状态码方法
     *
     * @return one of ValretixAdsConfig.STATUS_CODE_*
     */
    int getStatusCode(String thirdBlockId);
}
