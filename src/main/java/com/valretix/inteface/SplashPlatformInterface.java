package com.valretix.inteface;

import android.app.Activity;
import android.view.ViewGroup;

import com.valretix.listener.SplashAdListener;

/**
 * Contract each splash ad platform implements: preload, show in a parent layout, and the activity
 * lifecycle calls.
 */
public interface SplashPlatformInterface {

    /**
     * 平台方预加载广告的方法
     * @param activity
     * @param thirdPartyAppKey
     * @param ThirdPartyAppSecret
     * @param thirdPartyBlockId
     * @param extraParam
     * @param callback
     */
    void preload(Activity activity,String thirdPartyAppKey, String ThirdPartyAppSecret, String thirdPartyBlockId, String extraParam, SplashAdListener callback);

    /**
     * 平台方展示广告的方法
     * @param parentLayout
     * @param appKey
     * @param blockId
     */
    void show(ViewGroup parentLayout,String appKey,String blockId);

    /**
     * Maps an error code from the third-party platform to this SDK's own status code.
     */
    int getStatusCode(String mErrorCode);

    void  onPause();

    void onResume();

    void onDestroy();
}
