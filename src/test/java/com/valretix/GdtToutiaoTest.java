package com.valretix;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GDT and Toutiao: blocks whose config names the network load and show through its adapter and the
 * stand-in of its SDK (stubs/sdk/com/qq/e, stubs/sdk/com/bytedance/sdk/openadsdk). The SDK keeps its platforms, and the
 * Toutiao stand-in the app id (the server's URL) of its first init, for the whole process: the methods run in name
 * order, so that each run takes the same path.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GdtToutiaoTest {

    private static final String DATA = "src/test/resources/data/gdt-toutiao.json";

    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(DATA);
        TestSupport.grantPermissions();
        TestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** What reaches the app's interstitial listener. */
    static class Events implements ValretixInterstitialAd.AdInteractionListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onAdDisplayed() {
            events.add("shown");
        }

        @Override
        public void onAdClicked() {
            events.add("clicked");
        }

        @Override
        public void onAdDismissed() {
            events.add("closed");
        }

        @Override
        public void onAdError(int code, String message) {
            events.add("error " + code + " " + message);
        }
    }

    /** The view with the content description inside the activity's content (the stand-ins' full-screen ads). */
    private View find(String description) {
        ArrayList<View> out = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(out, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.isEmpty() ? null : out.get(out.size() - 1);
    }

    private void showInterstitial(ValretixInterstitialAd ad, String blockId, String network) throws Exception {
        TestSupport.waitFor(blockId + " ready", 10000, () -> ad.isReady(blockId));
        TestSupport.settle(2100); // a show within 2 s of the last one is taken for a mistaken touch
        Events events = new Events();
        ad.show(activity, blockId, events);
        TestSupport.waitFor(blockId + " shown", 5000, () -> events.events.contains("shown"));
        View screen = find(network);
        assertNotNull(screen);
        screen.performClick();
        find("close").performClick();
        TestSupport.waitFor(blockId + " closed", 5000, () -> events.events.contains("closed"));
        assertEquals("[shown, clicked, closed]", events.events.toString());
    }

    /** The ad layer the stand-in or the SDK put last over the activity's content. */
    private ViewGroup topLayer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /** A native-template interstitial (InterstitialNativeManager): its card's button, then its close control. */
    private void showTemplateInterstitial(ValretixInterstitialAd ad, String blockId) throws Exception {
        TestSupport.waitFor(blockId + " ready", 10000, () -> ad.isReady(blockId));
        TestSupport.settle(2100); // a show within 2 s of the last one is taken for a mistaken touch
        Events events = new Events();
        ad.show(activity, blockId, events);
        TestSupport.waitFor(blockId + " shown", 5000, () -> events.events.contains("shown"));
        ViewGroup layer = topLayer();
        TestSupport.waitFor(blockId + " card", 5000, () -> button(layer) != null);
        button(layer).performClick();
        layer.getChildAt(1).performClick();
        TestSupport.waitFor(blockId + " closed", 5000, () -> events.events.contains("closed"));
        assertEquals("[shown, clicked, closed]", events.events.toString());
    }

    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What reaches the app's splash and video listeners. */
    static class AdEvents implements IValretixAdsListener, ValretixVideoAd.AdListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onAdsReady(String blockId) {
        }

        @Override
        public void onAdsPresent(String blockId) {
            events.add("shown");
        }

        @Override
        public void onAdsClick(String blockId) {
            events.add("clicked");
        }

        @Override
        public void onAdsDismissed(String blockId, ValretixAds.FinishState state) {
            events.add("closed " + state);
        }

        @Override
        public void onAdsFailure(String blockId, ValretixAdsError error, String message) {
            events.add("error " + message);
        }

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdLoadFailed(int code, String msg) {
            events.add("load failed " + code);
        }

        @Override
        public void onAdDisplayed(String blockId) {
            events.add("shown " + blockId);
        }

        @Override
        public void onAdClicked(String blockId) {
            events.add("clicked " + blockId);
        }

        @Override
        public void onAdDismissed(String blockId, boolean isComplete) {
            events.add("closed " + blockId + " " + isComplete);
        }

        @Override
        public void onAdError(String blockId, int code, String msg) {
            events.add("error " + blockId + " " + code);
        }
    }

    private AdEvents splash(String blockId, FrameLayout container) throws Exception {
        AdEvents events = new AdEvents();
        new ValretixSplashAd(activity, container, blockId, events);
        TestSupport.waitFor(blockId + " shown", 10000, () -> events.events.contains("shown"));
        return events;
    }

    /** Lets the stand-ins' timers run: the main looper's clock moves on. */
    private static void advance(long millis) {
        for (long t = 0; t < millis; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** The stand-in view (by content description) inside the group. */
    private static View described(ViewGroup group, String description) {
        ArrayList<View> found = new ArrayList<>();
        group.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void gdtAdsLoadAndShowThroughItsAdapters() throws Exception {
        // The first loads are awaited through the load listener: polling isReady meanwhile would start preloads on the
        // main thread while the config's callback starts them on its HTTP thread.
        List<String> loaded = new ArrayList<>();
        ValretixInterstitialAd interstitial = new ValretixInterstitialAd(activity, new ValretixInterstitialAd.AdLoadListener() {
            public void onAdLoaded(String blockId) {
                loaded.add(blockId);
            }

            public void onAdLoadFailed(String blockId, int errorCode, String errorMessage) {
            }
        });
        TestSupport.waitFor("interstitials loaded", 10000,
                () -> loaded.containsAll(Arrays.asList("INT_GDT", "INT_GDTYS", "INT_TT", "INT_TTCY", "INT_TTYS")));
        showInterstitial(interstitial, "INT_GDT", "GDT interstitial");
        showTemplateInterstitial(interstitial, "INT_GDTYS");

        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdEvents splash = splash("SPL_GDT", container);
        described(container, "GDT splash").performClick();
        advance(6000);
        assertEquals("[shown, clicked, closed COMPLETED]", splash.events.toString());

        // The template splash: the SDK's page shows the GDT native ad, and the page's script reports the tap.
        container.removeAllViews();
        AdEvents template = new AdEvents();
        new ValretixSplashAd(activity, container, "SPL_GDTYS", template);
        TestSupport.waitFor("template page", 10000, () -> container.getChildCount() > 0
                && ((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof WebView);
        WebView page = (WebView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        ShadowWebView shadowPage = shadowOf(page);
        shadowPage.getWebChromeClient().onProgressChanged(page, 100);
        TestSupport.waitFor("template shown", 5000, () -> template.events.contains("shown"));
        assertTrue(shadowPage.getLastLoadedUrl(), shadowPage.getLastLoadedUrl().contains("GDT native ad 1 of position icon.png?gdt-ys-spl"));
        Object bridge = shadowPage.getJavascriptInterface("ValretixVideoNativeObject");
        bridge.getClass().getMethod("onClick").invoke(bridge);
        bridge.getClass().getMethod("onClose").invoke(bridge);
        TestSupport.waitFor("template closed", 5000, () -> template.events.size() == 3);
        assertEquals("[shown, clicked, closed COMPLETED]", template.events.toString());

        List<String> nativeEvents = new ArrayList<>();
        ValretixNativeAd nativeAd = new ValretixNativeAd(activity, new ValretixNativeAd.NativeAdListener() {
            public void onAdLoaded(String blockId) {
                nativeEvents.add("loaded " + blockId);
            }

            public void onAdLoadFailed(String blockId, int code, String msg) {
                nativeEvents.add("failed " + blockId);
            }

            public void onAdDisplayed(String blockId) {
                nativeEvents.add("shown " + blockId);
            }

            public void onAdClicked(String blockId) {
                nativeEvents.add("clicked " + blockId);
            }
        });
        TestSupport.waitFor("native ad", 10000, () -> nativeEvents.contains("loaded NAT_GDT"));
        // NAT_BAD names no GDT position id: the adapter refuses to load it.
        TestSupport.waitFor("native failure", 10000, () -> nativeEvents.contains("failed NAT_BAD"));
        NativeAdBeanPro bean = nativeAd.getNativeAdBeanPro("NAT_GDT");
        assertEquals("GDT icon.png?gdt-nat #1", bean.title);
        assertTrue(bean.iconUrl, new File(bean.iconUrl).length() > 0);
        FrameLayout card = new FrameLayout(activity);
        container.addView(card);
        nativeAd.onAdExposure(card, bean);
        nativeAd.onAdClick(card, bean);
        nativeAd.onAdClose(card, bean);
        assertTrue(nativeEvents.toString(), nativeEvents.contains("shown NAT_GDT") && nativeEvents.contains("clicked NAT_GDT"));

        TestSupport.waitFor("reports", 5000, () -> TestSupport.reportCount(server, "05", 2) == 2
                && TestSupport.reportCount(server, "06", 2) == 2 && TestSupport.reportCount(server, "07", 2) == 2
                && TestSupport.reportCount(server, "05", 4) == 2 && TestSupport.reportCount(server, "06", 4) == 2
                && TestSupport.reportCount(server, "05", 5) == 1 && TestSupport.reportCount(server, "06", 5) == 1);
    }

    @Test
    public void toutiaoAdsLoadAndShowThroughItsAdapters() throws Exception {
        ValretixInterstitialAd interstitial = new ValretixInterstitialAd(activity);
        showInterstitial(interstitial, "INT_TT", "Toutiao interstitial");
        showInterstitial(interstitial, "INT_TTCY", "Toutiao full-screen video");
        showTemplateInterstitial(interstitial, "INT_TTYS");

        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdEvents splash = splash("SPL_TT", container);
        described(container, "Toutiao splash").performClick();
        described(container, "skip").performClick();
        assertEquals("[shown, clicked, closed SKIPPED]", splash.events.toString());

        TestSupport.waitFor("reports", 5000, () -> TestSupport.reportCount(server, "05", 2) == 3
                && TestSupport.reportCount(server, "06", 2) == 3 && TestSupport.reportCount(server, "07", 2) == 3
                && TestSupport.reportCount(server, "05", 4) == 1 && TestSupport.reportCount(server, "06", 4) == 1);
    }

    /** The stat stand-in heard that the network's video loaded. */
    private boolean loaded(String network) throws Exception {
        for (JSONObject report : TestSupport.reports(server)) {
            if ("04".equals(report.optString("eventType")) && report.optInt("adType") == 1
                    && network.equals(report.optString("dspId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rewardedVideosPlayThroughGdtGdtTemplateAndToutiao() throws Exception {
        AdEvents events = new AdEvents();
        ValretixVideoAd video = new ValretixVideoAd(activity, (ValretixVideoAd.AdListener) events);
        // One pool serves every video block; its prior order (each shown once) gives GDT, GDT_YS, then Toutiao.
        TestSupport.waitFor("videos loaded", 10000, () -> loaded("GDT") && loaded("GDT_YS") && loaded("Toutiao"));
        assertTrue(video.isReady("VID_GDT"));
        video.show(activity, "VID_GDT");
        TestSupport.waitFor("GDT video", 5000, () -> find("GDT reward video") != null);
        find("GDT reward video").performClick();
        advance(6000);
        assertEquals("[shown VID_GDT, clicked VID_GDT, closed VID_GDT true]", events.events.toString());

        events.events.clear();
        TestSupport.waitFor("template video ready", 10000, () -> video.isReady("VID_GDTYS"));
        TestSupport.settle(2100); // a show within 2 s of the last one is taken for a mistaken touch
        video.show(activity, "VID_GDTYS");
        TestSupport.waitFor("template video card", 5000, () -> button(topLayer()) != null);
        ViewGroup layer = topLayer();
        button(layer).performClick();
        advance(6000); // the template's show time (5 s) makes the play complete
        layer.getChildAt(1).performClick();
        TestSupport.waitFor("template video closed", 5000, () -> events.events.size() == 3);
        assertEquals("[shown VID_GDTYS, clicked VID_GDTYS, closed VID_GDTYS true]", events.events.toString());

        events.events.clear();
        TestSupport.waitFor("Toutiao video ready", 10000, () -> video.isReady("VID_TT"));
        TestSupport.settle(2100);
        video.show(activity, "VID_TT");
        TestSupport.waitFor("Toutiao video", 5000, () -> find("Toutiao reward video") != null);
        find("Toutiao reward video").performClick();
        advance(6000);
        // (the pool's platforms, each shown once, are then used up: the app hears that no video loads)
        assertEquals("[shown VID_TT, clicked VID_TT, closed VID_TT true]", events.events.subList(0, 3).toString());

        TestSupport.waitFor("reports", 5000, () -> TestSupport.reportCount(server, "05", 1) == 3
                && TestSupport.reportCount(server, "06", 1) == 3 && TestSupport.reportCount(server, "07", 1) == 3);
    }

    @Test
    public void showBeforeReadyReachesTheAppAsAnError() throws Exception {
        // A block whose GDT position id is empty: the adapter refuses to load, so the block is never ready.
        ValretixInterstitialAd interstitial = new ValretixInterstitialAd(activity);
        TestSupport.waitFor("GDT interstitial ready", 10000, () -> interstitial.isReady("INT_GDT"));
        assertFalse(interstitial.isReady("INT_BAD"));
        Events events = new Events();
        TestSupport.settle(2100); // a show within 2 s of the last one is taken for a mistaken touch
        interstitial.show(activity, "INT_BAD", events);
        assertEquals("[error 1001 No AD ready.]", events.events.toString());
    }
}
