/*
 * Listens for connectivity-change broadcasts through one receiver registered on the application
 * context, and forwards the action string first to the native, insert and video strategies and
 * then to the dsp video, interstitial and native objects held in ClientProperties.sdkMap.
 * register() and unregister() create and drop the single static receiver, so they should be
 * paired, and ClientProperties.sApplicationContext must be set before either runs.
 */
package com.valretix.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.valretix.adx.AdxAdInterstitialSDK;
import com.valretix.adx.AdxAdNativeSDK;
import com.valretix.adx.AdxAdVideoSDK;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.strategy.InsertAdStrategy;
import com.valretix.core.strategy.NativeAdStrategy;
import com.valretix.core.strategy.VideoAdStrategy;

/**
 * 处理网络连接变化时的广播
 *
 */
public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = "ValretixAds_NetworkReceiver";

    private static NetworkReceiver mReceiver;

    private NetworkReceiver() {

    }

    public static void register() {
        // The static null check makes repeat calls no-ops, so the receiver is registered at most
        // once until unregister clears it.
        if (null == mReceiver) {
            mReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            ClientProperties.sApplicationContext.registerReceiver(mReceiver, filter);
        }
    }

    public static void unregister() {
        // An exception from unregisterReceiver is only logged, and because it is thrown before the
        // assignment, mReceiver keeps its value.
        try {
            if (null != mReceiver) {
                ClientProperties.sApplicationContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "NetworkStateReceiver unregister failed.");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            LogUtil.w(TAG, "NetworkReceiver#onReceive: intent failed.");
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            LogUtil.w(TAG, "NetworkReceiver#onReceive: connectivity change.");
            NativeAdStrategy.get().onMessageReceived(action);
            InsertAdStrategy.get().onMessageReceived(action);
            VideoAdStrategy.get().onMessageReceived(action);
            // 通知dsp广告
            if (ClientProperties.sdkMap.size() > 0) {
                if (ClientProperties.sdkMap.containsKey("dspvideo")) {//dsp视频
                    ((AdxAdVideoSDK) ClientProperties.sdkMap.get("dspvideo")).onMessageReceived(action);
                }
                if (ClientProperties.sdkMap.containsKey("dspinterstitial")) {//dsp插屏
                    ((AdxAdInterstitialSDK) ClientProperties.sdkMap.get("dspinterstitial")).onMessageReceived(action);
                }
                if (ClientProperties.nativeName.size() > 0) {//原生
                    // Native entries are matched by name prefix: with nativeName ["dspnative1",
                    // "other"], only sdkMap.get("dspnative1") is notified.
                    for (int i = 0; i < ClientProperties.nativeName.size(); i++) {
                        String name = ClientProperties.nativeName.get(i);
                        if (name.startsWith("dspnative")) {
                            ((AdxAdNativeSDK) ClientProperties.sdkMap.get(name)).onMessageReceived(action);
                        }
                    }
                }
            }
        }
    }
}
