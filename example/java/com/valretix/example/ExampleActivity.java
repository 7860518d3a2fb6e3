package com.valretix.example;

import android.app.Activity;
import android.os.Bundle;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixInterstitialAd;

/**
 * The host app's part: points the SDK's hosts at the server it is given, starts the SDK and prints what comes back.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_HOST = "host";
    public static final String APP_KEY = "demo-app-key";

    private ValretixInterstitialAd interstitial;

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
                showInterstitialWhenReady();
            }

            @Override
            public void onError(Throwable throwable) {
                print("init: error " + throwable.getMessage());
            }
        });
    }

    /** The interstitial: shown once its block has loaded. */
    private void showInterstitialWhenReady() {
        interstitial = new ValretixInterstitialAd(this, new ValretixInterstitialAd.AdLoadListener() {
            @Override
            public void onAdLoaded(String blockId) {
                print("interstitial: " + blockId + " loaded, ready = " + interstitial.isReady(blockId));
                interstitial.show(ExampleActivity.this, blockId, new ValretixInterstitialAd.AdInteractionListener() {
                    @Override
                    public void onAdDisplayed() {
                        print("interstitial: displayed");
                    }

                    @Override
                    public void onAdClicked() {
                        print("interstitial: clicked");
                    }

                    @Override
                    public void onAdDismissed() {
                        print("interstitial: dismissed");
                    }

                    @Override
                    public void onAdError(int errorCode, String errorMessage) {
                        print("interstitial: error " + errorCode + " " + errorMessage);
                    }
                });
            }

            @Override
            public void onAdLoadFailed(String blockId, int errorCode, String errorMessage) {
                print("interstitial: " + blockId + " load failed " + errorCode + " " + errorMessage);
            }
        });
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
