package com.valretix;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mintegral (Mobvista), Baidu, InMobi and AdMob: blocks whose config names the network load and show through its
 * adapter and the SDK's stand-in (src/test/resources/data/mintegral-baidu-inmobi-admob.json). One test per ad type
 * covers the networks: the adapters and the SDKs keep what their first load was given (activity, account id) for the
 * process.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MintegralBaiduInMobiAdMobTest {

    private StandInServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("src/test/resources/data/mintegral-baidu-inmobi-admob.json");
        TestSupport.grantPermissions();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.initSdk();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** What reaches the app's interstitial and video listeners. */
    static class Events implements ValretixInterstitialAd.AdInteractionListener, ValretixInterstitialAd.AdLoadListener,
            ValretixVideoAd.AdListener {
        final List<String> list = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onAdDisplayed() {
            list.add("displayed");
        }

        @Override
        public void onAdClicked() {
            list.add("clicked");
        }

        @Override
        public void onAdDismissed() {
            list.add("dismissed");
        }

        @Override
        public void onAdError(int errorCode, String errorMessage) {
            list.add("error " + errorCode);
        }

        @Override
        public void onAdLoaded(String blockId) {
            list.add("loaded " + blockId);
        }

        @Override
        public void onAdLoadFailed(String blockId, int errorCode, String errorMessage) {
            list.add("load failed " + blockId + " " + errorCode + " " + errorMessage);
        }

        @Override
        public void onAdLoaded() {
            list.add("loaded");
        }

        @Override
        public void onAdLoadFailed(int code, String msg) {
            list.add("loadFailed " + code);
        }

        @Override
        public void onAdDisplayed(String blockId) {
            list.add("displayed " + blockId);
        }

        @Override
        public void onAdClicked(String blockId) {
            list.add("clicked " + blockId);
        }

        @Override
        public void onAdDismissed(String blockId, boolean isComplete) {
            list.add("dismissed " + blockId + " " + isComplete);
        }

        @Override
        public void onAdError(String blockId, int code, String msg) {
            list.add("error " + blockId + " " + code + " " + msg);
        }
    }

    /** The view the network's stand-in put over the host for the ad (by its content description). */
    private View overlay(String description) {
        ArrayList<View> out = new ArrayList<>();
        host.getWindow().getDecorView().findViewsWithText(out, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.isEmpty() ? null : out.get(0);
    }

    private static void close(View ad) {
        ArrayList<View> close = new ArrayList<>();
        ad.findViewsWithText(close, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
    }

    /** Shows the interstitial block, clicks the ad and closes it; returns what reached the app. */
    private List<String> showInterstitial(ValretixInterstitialAd ad, String blockId, String description) throws Exception {
        TestSupport.waitFor(blockId + " ready", 10000, () -> ad.isReady(blockId));
        Thread.sleep(2100); // the SDK's guard against repeated touches
        Events events = new Events();
        ad.show(host, blockId, events);
        TestSupport.waitFor(blockId + " on screen", 5000, () -> overlay(description) != null);
        View shown = overlay(description);
        shown.performClick();
        close(shown);
        shadowOf(Looper.getMainLooper()).idle();
        return events.list;
    }

    /** A splash screen: its activity, the container it gives the SDK, and what reaches its listener. */
    static class Splash implements IValretixAdsListener {
        final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        final Activity activity = controller.get();
        final FrameLayout container = new FrameLayout(activity);
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        Splash(String blockId) {
            activity.setContentView(container);
            new ValretixSplashAd(activity, container, blockId, this);
        }

        /** As a splash screen does when the splash ends, it goes on to the app. */
        void close() {
            controller.pause().stop().destroy();
        }

        /** The platform's view, in the wrapper the SDK puts into the container. */
        View adView() {
            return ((ViewGroup) container.getChildAt(0)).getChildAt(0);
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
        }

        @Override
        public void onAdsFailure(String blockId, ValretixAdsError error, String message) {
            events.add("failure " + error + " " + message);
        }
    }

    private static void advance(long millis) {
        for (long t = 0; t < millis; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /**
     * Each network's interstitial adapter keeps the activity of its first preload (as in an app, where the ads live in
     * one activity), so one test shows them all in the host, and then tries the blocks whose loads fail: InMobi refuses
     * a placement id <= 0, its adapter one that is not a number.
     */
    @Test
    public void interstitialThroughEachNetworkAndFailedLoads() throws Exception {
        Events loads = new Events();
        ValretixInterstitialAd ad = new ValretixInterstitialAd(host, loads);
        String shownClickedClosed = "[displayed, clicked, dismissed]";
        assertEquals(shownClickedClosed, showInterstitial(ad, "INTMV", "Mintegral interstitial mtg-int").toString());
        assertEquals(shownClickedClosed,
                showInterstitial(ad, "INTMVCY", "Mintegral interstitial video mtg-int-video").toString());
        assertEquals(shownClickedClosed, showInterstitial(ad, "INTBD", "Baidu interstitial bd-int").toString());
        assertEquals(shownClickedClosed, showInterstitial(ad, "INTIM", "InMobi interstitial 1201").toString());
        // AdMob's adapter passes no click on (its onAdClicked is empty).
        assertEquals("[displayed, dismissed]",
                showInterstitial(ad, "INTAM", "AdMob interstitial admob-int").toString());
        // The video interstitial was closed before it had played through.
        TestSupport.waitFor("reports", 5000, () -> TestSupport.reportCount(server, "05", 2) == 5
                && TestSupport.reportCount(server, "06", 2) == 4 && TestSupport.reportCount(server, "07", 2) == 5
                && TestSupport.reportCount(server, "16", 2) == 1);

        assertTrue(loads.list.toString(), loads.list.contains("load failed INTIMBAD 1001 No AD ready.")
                && loads.list.contains("load failed INTIMNAN 1001 No AD ready."));
        assertFalse(ad.isReady("INTIMBAD"));
        assertFalse(ad.isReady("INTIMNAN"));
        Thread.sleep(2100);
        Events refused = new Events();
        ad.show(host, "INTIMBAD", refused);
        assertEquals("[error 1001]", refused.list.toString());
    }

    /**
     * Runs first (name order): the InMobi SDK takes its account id, here the stand-in's URL that the screenshot's URL
     * is formed from, once per process, and each test's stand-in has a port of its own.
     */
    @Test
    public void baiduAndInMobiSplashAndAFailedLoad() throws Exception {
        Splash baidu = new Splash("SPLBD");
        TestSupport.waitFor("Baidu present", 10000, () -> baidu.events.contains("present"));
        assertEquals("Baidu splash bd-spl", baidu.adView().getContentDescription());
        baidu.adView().performClick();
        advance(5500);
        assertEquals("[present, click, dismissed COMPLETED]", baidu.events.toString());
        baidu.close();

        // InMobi's native ad gives a screenshot (stubs/server/files/1401/screenshot.png), shown over the container.
        Splash inMobi = new Splash("SPLIM");
        TestSupport.waitFor("InMobi present", 10000, () -> inMobi.events.contains("present"));
        ImageView image = (ImageView) inMobi.adView();
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        image.performClick();
        advance(5500);
        assertEquals("[present, click, dismissed COMPLETED]", inMobi.events.toString());
        inMobi.close();

        Splash failed = new Splash("SPLIMBAD");
        TestSupport.waitFor("failure", 10000, () -> !failed.events.isEmpty());
        assertEquals("failure INTERNAL_ERROR Inmobi onAdLoadFailed", failed.events.get(0));
        assertFalse(failed.events.contains("present"));
        failed.close();
        TestSupport.waitFor("reports", 5000, () -> TestSupport.reportCount(server, "05", 4) == 2
                && TestSupport.reportCount(server, "06", 4) == 2 && TestSupport.reportCount(server, "07", 4) == 2);
    }

    /**
     * The video strategy serves any block from the one pool of loaded platforms; block VID names all four networks,
     * each allowed one show, so four shows go through each network once, in the order the rates draw. Then none is
     * left: the block is not ready and the app hears that no ad could load.
     */
    @Test
    public void rewardedVideoThroughEachNetworkOnceThenNoneLeft() throws Exception {
        Events events = new Events();
        ValretixVideoAd ad = new ValretixVideoAd(host, events);
        String[] screens = {"Mintegral reward video mtg-vid", "Baidu reward video bd-vid", "InMobi interstitial 1101",
                "AdMob rewarded video"};
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < screens.length; i++) {
            TestSupport.waitFor("VID ready", 10000, () -> ad.isReady("VID"));
            Thread.sleep(2100); // the SDK's guard against repeated touches
            events.list.clear();
            ad.show(host, "VID");
            String[] onScreen = new String[1];
            TestSupport.waitFor("a video on screen", 5000, () -> {
                for (String screen : screens) {
                    onScreen[0] = overlay(screen) != null ? screen : onScreen[0];
                }
                return onScreen[0] != null;
            });
            shown.add(onScreen[0]);
            overlay(onScreen[0]).performClick();
            advance(5500);
            assertEquals(null, overlay(onScreen[0]));
            List<String> played = new ArrayList<>(events.list);
            played.removeIf(event -> event.startsWith("load"));
            // AdMob's rewarded video listener has no click callback: its adapter passes none on.
            assertEquals(onScreen[0], onScreen[0] == screens[3] ? "[displayed VID, dismissed VID true]"
                    : "[displayed VID, clicked VID, dismissed VID true]", played.toString());
        }
        assertEquals(4, shown.size());
        assertFalse(ad.isReady("VID"));
        TestSupport.waitFor("no ad left", 20000, () -> events.list.contains("loadFailed 1001"));
        TestSupport.waitFor("reward reports", 5000, () -> TestSupport.reportCount(server, "08", 1) == 4);
    }
}
