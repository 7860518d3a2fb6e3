package com.valretix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valretix.IValretixAdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.ValretixBannerAd;
import com.valretix.ValretixInterstitialAd;
import com.valretix.ValretixNativeAd;
import com.valretix.ValretixSplashAd;
import com.valretix.ValretixVideoAd;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.ValretixFeedAd;
import com.valretix.ads.api.ValretixFeedAdHandler;
import com.valretix.adutil.parser.NativeAdBeanPro;

import java.util.List;

/**
 * The host app's part: points the SDK's hosts at the server it is given, starts the SDK and prints what comes back.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_HOST = "host";
    public static final String APP_KEY = "demo-app-key";

    /** The screen: the ads' containers one below the other. */
    private LinearLayout root;
    private ValretixInterstitialAd interstitial;
    private ValretixVideoAd video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        String host = getIntent().getStringExtra(EXTRA_HOST);
        ValretixAdsConfig.CONFIG_HOST = host;
        ValretixAdsConfig.STAT_HOST = host + "stat/";

        ValretixAds.init(getApplicationContext(), APP_KEY, new ValretixAds.InitCallback() {
            @Override
            public void onSuccess() {
                print("init: success, sdk ready = " + ValretixAds.isSdkReady() + ", version " + ValretixAds.getSdkVersion());
                showSplash();
                loadNative();
                loadBanner();
                loadFeed();
                showInterstitialWhenReady();
                loadVideo();
            }

            @Override
            public void onError(Throwable throwable) {
                print("init: error " + throwable.getMessage());
            }
        });
    }

    /** The splash ad of block SPL1 in its container. */
    void showSplash() {
        FrameLayout container = new FrameLayout(this);
        root.addView(container);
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

    /** Loads the banner of block BAN1 and shows it in this activity. */
    private void loadBanner() {
        final FrameLayout slot = new FrameLayout(this);
        root.addView(slot);
        final ValretixBannerAd banner = ValretixBannerAd.create(this, "BAN1");
        banner.loadAd(new ValretixBannerAd.AdLoadListener() {
            @Override
            public void onAdLoaded(String blockId) {
                banner.showAd(slot);
                print("banner: loaded " + blockId + ", shown " + slot.getChildAt(0).getContentDescription());
            }

            @Override
            public void onAdLoadFailed(String blockId, int error, String errorMessage) {
                print("banner: load failed " + error + " " + errorMessage);
            }
        });
    }

    /** Loads two feed ads of block FEED1. */
    private void loadFeed() {
        ValretixFeedAdHandler.create(this).loadAd(new FeedAdParams("FEED1", 2, 480, 320), new FeedAdLoadListener() {
            @Override
            public void onAdLoaded(List<ValretixFeedAd> ads) {
                for (ValretixFeedAd ad : ads) {
                    print("feed: " + ad.getTitle() + " | " + ad.getDescription() + " | " + ad.getImageUrl());
                }
            }

            @Override
            public void onAdError(int errorCode, String errorMessage) {
                print("feed: error " + errorCode + " " + errorMessage);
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
