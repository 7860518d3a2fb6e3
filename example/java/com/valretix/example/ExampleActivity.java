package com.valretix.example;

import android.app.Activity;
import android.os.Bundle;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;

/**
 * The host app's part: points the SDK's hosts at the server it is given, starts the SDK and prints what comes back.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_HOST = "host";
    public static final String APP_KEY = "demo-app-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String host = getIntent().getStringExtra(EXTRA_HOST);
        ValretixAdsConfig.CONFIG_HOST = host;
        ValretixAdsConfig.STAT_HOST = host + "stat/";

        ValretixAds.init(getApplicationContext(), APP_KEY, new ValretixAds.InitCallback() {
            @Override
            public void onSuccess() {
                print("init: success, sdk ready = " + ValretixAds.isSdkReady() + ", version " + ValretixAds.getSdkVersion());
            }

            @Override
            public void onError(Throwable throwable) {
                print("init: error " + throwable.getMessage());
            }
        });
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
