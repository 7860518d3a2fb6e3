/*
 * Keeps one shared holder for the Mintegral SDK and a flag saying whether initialization has
 * succeeded. getInstance creates the holder lazily. doSDKInit skips work once the flag is set, and
 * otherwise builds a configuration map from the app id and key, then initializes the SDK.
 * isSDKReady reads the flag.
 */
package com.valretix.platform.mobvista;

import android.content.Context;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.valretix.core.RequestCallback;

import java.util.Map;

public class MTGAdManagerHolder {


    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile MTGAdManagerHolder ourInstance;


    private boolean isSDKInitialized;


    public static MTGAdManagerHolder getInstance() {
        if (ourInstance == null) {
            synchronized (MTGAdManagerHolder.class) {
                // The second check inside the lock stops a thread that waited on the lock from
                // creating a second instance.
                if (ourInstance == null) {
                    ourInstance = new MTGAdManagerHolder();
                }
            }


        }
        return ourInstance;
    }


    private MTGAdManagerHolder() {
    }


    public void doSDKInit(Context context, String appId, String appKey, final RequestCallback listener) {
        if (isSDKInitialized) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {

            try {
                MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                Map<String, String> conMap = sdk.getMTGConfigurationMap(appId, appKey);
                sdk.init(conMap, context);
                // The flag is set only after init returns without throwing, so a failed attempt
                // leaves it false and a later call tries again.
                isSDKInitialized = true;
            } catch (Exception e) {
                if (listener != null) {
                    // Any exception from the factory, the map or init ends here with code -1, and
                    // onComplete is not called.
                    listener.onError(-1, "MobVista SDK 初始化失败!");
                }
                return;
            }
            if (listener != null) {
                listener.onComplete();
            }


        }
    }


    public boolean isSDKReady() {
        return isSDKInitialized;
    }
}
