package com.valretix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash ad. The SDK keeps its config state in singletons for the whole process, and a block closed by
 * the server (3003) stays closed for it: so the methods run in name order, the one that closes the block last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SplashTest {

    private static final String DATA = "src/test/resources/data/splash.json";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(DATA);
        TestSupport.grantPermissions();
        TestSupport.initSdk();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** A splash screen of the app: its activity, the container it gives the SDK, and what reaches its listener. */
    static class Splash implements IValretixAdsListener {
        final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        final FrameLayout container = new FrameLayout(controller.get());
        final List<String> events = new ArrayList<>();
        final ValretixSplashAd ad;

        Splash(String blockId) {
            controller.get().setContentView(container);
            ad = new ValretixSplashAd(controller.get(), container, blockId, this);
        }

        boolean has(String event) {
            return events.contains(event);
        }

        /** As a splash screen does when the splash ends, it goes on to the app. */
        void close() {
            controller.pause().stop().destroy();
        }

        @Override
        public void onAdsReady(String blockId) {
            events.add("ready");
        }

        @Override
        public void onAdsPresent(String blockId) {
            events.add("present");
        }

        @Override
        public void onAdsClick(String blockId) {
            events.add("click");
        }

        @Override
        public void onAdsDismissed(String blockId, ValretixAds.FinishState state) {
            events.add("dismissed " + state);
            controller.get().finish();
        }

        @Override
        public void onAdsFailure(String blockId, ValretixAdsError error, String message) {
            events.add("failure " + error + " " + message);
        }
    }

    private static Splash show(String blockId) throws Exception {
        Splash splash = new Splash(blockId);
        TestSupport.waitFor("present of " + blockId, 10000, () -> splash.has("present"));
        return splash;
    }

    /** Lets the SDK's timers run: the main looper's clock moves on by the given time. */
    private static void advance(long millis) {
        for (long t = 0; t < millis; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @Test
    public void ownExchangeSplashShowsCountsDownAndTakesClickAndSkip() throws Exception {
        Splash splash = show("SPL1");
        ViewGroup wrapper = (ViewGroup) splash.container.getChildAt(0);
        ImageView image = (ImageView) wrapper.getChildAt(0);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        TextView skip = (TextView) wrapper.getChildAt(1);
        assertEquals("跳过广告 5", skip.getText().toString());
        advance(6000);
        assertEquals("[present, dismissed COMPLETED]", splash.events.toString());
        TestSupport.waitFor("show and close reports", 5000, () -> TestSupport.reportCount(server, "05", 4) == 1
                && TestSupport.reportCount(server, "07", 4) == 1 && !server.bodies("/track/show/splash").isEmpty());
        splash.close();

        Splash second = show("SPL1");
        second.container.performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url() + "landing/splash", browser.getDataString());
        second.container.findViewById(android.R.id.progress).performClick();
        assertEquals("[present, click, dismissed SKIPPED]", second.events.toString());
        TestSupport.waitFor("click and skip reports", 5000, () -> TestSupport.reportCount(server, "06", 4) == 1
                && TestSupport.reportCount(server, "16", 4) == 1);
        second.close();
    }

    @Test
    public void priorityListFirstThenWeightedChoiceWithinShowLimits() throws Exception {
        // Prior list by index (Valretix 1 before GDT 2) until Valretix used up its showNumber 1; the general list is
        // not consulted while a prior list exists.
        String[] expected = {"Valretix", "GDT"};
        for (String name : expected) {
            Splash splash = show("SPLPRIOR");
            assertEquals(name, splash.ad.getPlatformName());
            splash.close();
        }
        // Weighted by rate: GDT (1.0) and never Valretix (0.0), until GDT used up its showNumber 2.
        expected = new String[]{"GDT", "GDT", "Valretix"};
        for (String name : expected) {
            Splash splash = show("SPLRATE");
            assertEquals(name, splash.ad.getPlatformName());
            splash.close();
        }
        // The block's showLimit 1: the second splash is refused and reported (1704).
        show("SPLLIMIT").close();
        Splash refused = new Splash("SPLLIMIT");
        TestSupport.waitFor("refusal", 5000, () -> !refused.events.isEmpty());
        assertEquals("[failure INTERNAL_ERROR The impressions is out of limits.]", refused.events.toString());
        TestSupport.waitFor("limit report", 5000, () -> TestSupport.reportCount(server, "1704", -1) == 1);
    }

    @Test
    public void templateSplashShowsTheNativeAdInThePage() throws Exception {
        Splash splash = new Splash("SPLYS");
        TestSupport.waitFor("template page", 10000, () -> webView(splash) != null);
        WebView page = webView(splash);
        ShadowWebView shadow = shadowOf(page);
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().endsWith("splash_template/index.html"));
        // The page has loaded: the SDK hands it the ad.
        shadow.getWebChromeClient().onProgressChanged(page, 100);
        TestSupport.waitFor("present", 5000, () -> splash.has("present"));
        String setData = shadow.getLastLoadedUrl();
        assertTrue(setData, setData.startsWith("javascript:setData(") && setData.contains("native ad description")
                && setData.contains("\"ownAppName\":\"Demo App\""));
        // The page's script calls the bridge when the ad is tapped.
        Object bridge = shadow.getJavascriptInterface("ValretixVideoNativeObject");
        bridge.getClass().getMethod("onClick").invoke(bridge);
        TestSupport.waitFor("click", 5000, () -> splash.has("dismissed COMPLETED"));
        assertEquals("[present, click, dismissed COMPLETED]", splash.events.toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        TestSupport.waitFor("show report", 5000, () -> !server.bodies("/track/show/native").isEmpty());
        splash.close();
    }

    private static WebView webView(Splash splash) {
        ViewGroup wrapper = (ViewGroup) splash.container.getChildAt(0);
        return wrapper != null && wrapper.getChildAt(0) instanceof WebView ? (WebView) wrapper.getChildAt(0) : null;
    }

    @Test
    public void timeoutsAndAFailedDownloadReachOnAdsFailure() throws Exception {
        // The config server does not answer: the config load times out after 3 s.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            List<Socket> held = java.util.Collections.synchronizedList(new ArrayList<>());
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        held.add(silent.accept());
                    }
                } catch (IOException closed) {
                    // the test is done with it
                }
            });
            accept.start();
            ValretixAdsConfig.CONFIG_HOST = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            Splash splash = new Splash("SPL1");
            TestSupport.settle(300);
            advance(3500);
            assertEquals("[failure INTERNAL_ERROR Load config timeout.]", splash.events.toString());
            splash.close();
            silent.close();
            for (Socket socket : held) {
                socket.close();
            }
            TestSupport.settle(1000);
        }

        // A template splash without a template URL fails its preload at once, and the dispatcher's 3 s timer adds
        // nothing. (This also shows that a load after a timed-out one is not dropped.)
        File noTemplate = File.createTempFile("splash", ".json");
        noTemplate.deleteOnExit();
        String text = new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8);
        Files.write(noTemplate.toPath(), text.replace("{{host}}files/splash_template.zip", "")
                .getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = TestSupport.startServer(noTemplate.getPath());
        Splash silentPlatform = new Splash("SPLYS");
        TestSupport.waitFor("dispatch", 5000, () -> "Valretix_YS".equals(silentPlatform.ad.getPlatformName()));
        advance(3500);
        assertEquals("[failure INTERNAL_ERROR Html url is empty.]", silentPlatform.events.toString());
        silentPlatform.close();

        // The ad image is missing on the server.
        Splash missing = new Splash("SPLBAD");
        TestSupport.waitFor("failure", 10000, () -> !missing.events.isEmpty());
        assertTrue(missing.events.toString(), missing.events.get(0).startsWith(
                "failure INTERNAL_ERROR Adx splash ads download ad resource failed"));
        // The ad's wait time (3 s) passes: the download failure stays the only answer.
        advance(3500);
        assertEquals(missing.events.toString(), 1, missing.events.size());
        missing.close();
    }

    @Test
    public void wrongConfigNoNetworkAndClosedBlockReachOnAdsFailure() throws Exception {
        Splash unknown = new Splash("SPLNOTHIRD");
        TestSupport.waitFor("config error", 5000, () -> !unknown.events.isEmpty());
        assertEquals("[failure INTERNAL_ERROR The aggregation blockId does not match.]", unknown.events.toString());
        unknown.close();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash offline = new Splash("SPL1");
        assertEquals("[failure INITIALIZE_FAILED Network disconnect!]", offline.events.toString());
        offline.close();
        shadowOf(cm).setActiveNetworkInfo(network);

        server.stop();
        server = TestSupport.startServer("src/test/resources/data/splash-closed.json");
        Splash closed = new Splash("SPL1");
        TestSupport.waitFor("closed block", 5000, () -> !closed.events.isEmpty());
        assertEquals("[failure INTERNAL_ERROR Http onRequestFailed]", closed.events.toString());
        closed.close();
    }
}
