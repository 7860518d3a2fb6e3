package com.valretix.inteface;

import android.app.Activity;
import android.view.View;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.listener.InterstitialAdEventListener;

import java.util.Map;

/**
 * 平台方统一接口方法
 * 不同平台的方法实现各不相同
 */
public interface NativePlatformInterface {

    /**
     * 平台方预加载广告的方法
     *
     * @param activity
     * @param appKey
     * @param appSecret
     * @param thirdPartyBlockId
     * @param native_advanced
     * @param callback
     */
    void preload(Activity activity, String appKey, String appSecret, String thirdPartyBlockId, String native_advanced, InterstitialAdEventListener callback);

    /**
     * 平台方展示广告的方法
     *
     * @param activity
     * @param bean          ---> 整体广告信息
     * @param parentLayout
     */
    void show(Activity activity, NativeAdBeanPro bean, View parentLayout);

    /**
     * 点击元素的接口方法
     *
     * @param parentLayout
     * @param bean           ---> 整体广告信息
     */
    void click(View parentLayout,NativeAdBeanPro bean);


    /**
     * 带附加参数的点击方法
     */
    void click(View view, Map<String, Float> map,NativeAdBeanPro bean);


    /**
     * 解绑view
     *
     * @param parentLayout
     * @param bean           ---> 整体广告信息
     */
    void unbindView(View parentLayout, NativeAdBeanPro bean);


    /**
     * 获取对应平台的状态码方法
     * 通过三方给到的错误码 获取对应平台的状态码方法
     *
     * @param mErrorCode
     */
    int getStatusCode(String mErrorCode);

}
