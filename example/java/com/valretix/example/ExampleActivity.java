package com.valretix.example;

import android.app.Activity;
import android.os.Bundle;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixVideoAd;

/**
 * The host app's part: points the SDK's hosts at the server it is given, starts the SDK and prints what comes back.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_HOST = "host";
    public static final String APP_KEY = "demo-app-key";

    private ValretixVideoAd video;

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
                loadVideo();
            }

            @Override
            public void onError(Throwable throwable) {
                print("init: error " + throwable.getMessage());
            }
        });
    }

    /** The rewarded video of block VID1: prints whether it is ready once its files are loaded. */
    private void loadVideo() {
        video = new ValretixVideoAd(this, new ValretixVideoAd.AdListener() {
            public void onAdLoaded() { print("video: loaded, VID1 ready = " + video.isReady("VID1")); }
            public void onAdLoadFailed(int code, String msg) { print("video: load failed " + code + " " + msg); }
            public void onAdDisplayed(String blockId) { print("video: displayed " + blockId); }
            public void onAdClicked(String blockId) { print("video: clicked " + blockId); }
            public void onAdDismissed(String blockId, boolean rewarded) { print("video: dismissed, rewarded = " + rewarded); }
            public void onAdError(String blockId, int code, String msg) { print("video: error " + code + " " + msg); }
        });
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
