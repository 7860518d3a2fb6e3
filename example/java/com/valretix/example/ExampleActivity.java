package com.valretix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.valretix.IValretixAdsListener;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixNativeAd;
import com.valretix.ValretixSplashAd;
import com.valretix.adutil.parser.NativeAdBeanPro;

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
                showSplash();
                loadNative();
            }

            @Override
            public void onError(Throwable throwable) {
                print("init: error " + throwable.getMessage());
            }
        });
    }

    /** The splash ad of block SPL1 in a container that fills the screen. */
    void showSplash() {
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        new ValretixSplashAd(this, container, "SPL1", new IValretixAdsListener() {
            public void onAdsReady(String blockId) { print("splash: ready " + blockId); }
            public void onAdsPresent(String blockId) { print("splash: present " + blockId); }
            public void onAdsClick(String blockId) { print("splash: click " + blockId); }
            public void onAdsDismissed(String blockId, ValretixAds.FinishState state) { print("splash: dismissed " + state); }
            public void onAdsFailure(String blockId, ValretixAdsError error, String message) {
                print("splash: failure " + error + " " + message);
            }
        });
    }

    /** The native ad of block NAT1: its texts and files once loaded. */
    void loadNative() {
        final ValretixNativeAd[] nativeAd = new ValretixNativeAd[1];
        nativeAd[0] = new ValretixNativeAd(this, new ValretixNativeAd.NativeAdListener() {
            public void onAdLoaded(String blockId) {
                NativeAdBeanPro ad = nativeAd[0].getNativeAdBeanPro(blockId);
                print("native: loaded " + blockId + ": " + (ad == null ? null : ad.title + " / " + ad.desc
                        + ", icon " + ad.iconUrl + ", images " + ad.imageUrl));
            }
            public void onAdLoadFailed(String blockId, int code, String msg) { print("native: failed " + code + " " + msg); }
            public void onAdDisplayed(String blockId) { print("native: displayed " + blockId); }
            public void onAdClicked(String blockId) { print("native: clicked " + blockId); }
        });
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
