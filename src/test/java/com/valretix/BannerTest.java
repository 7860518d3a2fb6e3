package com.valretix;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Banner ads, on the banner config (adType 7) of src/test/resources/data/bannerfeed.json: BAN1 is served by GDT
 * and Toutiao (weighted), BAN2 by GDT (index 1) and Toutiao (index 2) as prior platforms shown once each, then AdMob
 * (weighted), BAN3 by AdMob with a block limit of one show a day; the banners rotate every 20000 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private StandInServer server;
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("src/test/resources/data/bannerfeed.json");
        TestSupport.grantPermissions();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** What reaches the app's listeners, in order, e.g. "loaded BAN1", "error BAN3 5003". */
    private static class Events implements ValretixBannerAd.AdLoadListener, ValretixBannerAd.AdInteractionListener {
        final List<String> log = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onAdLoaded(String blockId) {
            log.add("loaded " + blockId);
        }

        @Override
        public void onAdLoadFailed(String blockId, int error, String errorMessage) {
            log.add("load failed " + blockId + " " + error);
        }

        @Override
        public void onAdDisplay(String blockId) {
            log.add("display " + blockId);
        }

        @Override
        public void onAdClicked(String blockId) {
            log.add("click " + blockId);
        }

        @Override
        public void onAdClose(String blockId) {
            log.add("close " + blockId);
        }

        @Override
        public void onAdError(String blockId, int error, String errorMessage) {
            log.add("error " + blockId + " " + error);
        }

        int count(String event) {
            return Collections.frequency(new ArrayList<>(log), event);
        }
    }

    /** Loads the banner and waits for its load callback. */
    private static void load(ValretixBannerAd ad, Events events, String blockId) throws Exception {
        int loads = events.count("loaded " + blockId);
        ad.loadAd(events);
        TestSupport.waitFor("load of " + blockId, 10000, () -> events.count("loaded " + blockId) > loads);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the banner and returns the content description of the banner view put in the container. */
    private String show(ValretixBannerAd ad, Events events, String blockId) throws Exception {
        int displays = events.count("display " + blockId);
        ad.showAd(container, events);
        TestSupport.waitFor("display of " + blockId, 10000, () -> events.count("display " + blockId) > displays);
        assertEquals(1, container.getChildCount());
        return String.valueOf(container.getChildAt(0).getContentDescription());
    }

    private static View findByDescription(ViewGroup group, String description) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (description.contentEquals(String.valueOf(child.getContentDescription()))) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findByDescription((ViewGroup) child, description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void bannerLoadsShowsInContainerAndReportsClickAndClose() throws Exception {
        TestSupport.initSdk();
        Events events = new Events();
        ValretixBannerAd ad = ValretixBannerAd.create(activity, "BAN1");

        load(ad, events, "BAN1");
        assertTrue(ad.isReady());
        String banner = show(ad, events, "BAN1");
        assertTrue(banner, banner.equals("GDT banner gdt-ban1") || banner.equals("Toutiao banner tt-ban1"));

        container.getChildAt(0).performClick();
        TestSupport.waitFor("click", 5000, () -> events.count("click BAN1") == 1);
        // GDT's close control or Toutiao's dislike control closes it.
        View close = findByDescription(container, banner.startsWith("GDT") ? "close" : "dislike");
        assertNotNull(close);
        close.performClick();
        TestSupport.waitFor("close", 5000, () -> events.count("close BAN1") == 1);
        assertEquals(0, container.getChildCount());
        TestSupport.waitFor("show, click and close reports", 10000, () -> TestSupport.reportCount(server, "05", 7) == 1
                && TestSupport.reportCount(server, "06", 7) == 1 && TestSupport.reportCount(server, "07", 7) == 1);
    }

    @Test
    public void badCallsGetTheEmptyBannerOrNoPlatform() throws Exception {
        Events events = new Events();
        // Before init: an EmptyBanner.
        ValretixBannerAd early = ValretixBannerAd.create(activity, "BAN1");
        early.loadAd(events);
        early.showAd(container, events);
        assertEquals(List.of("load failed BAN1 2001", "error BAN1 2001"), events.log);

        TestSupport.initSdk();
        events.log.clear();
        ValretixBannerAd.create(activity, "").loadAd(events);
        assertEquals(List.of("load failed  2001"), events.log);

        ValretixBannerAd unknown = ValretixBannerAd.create(activity, "NOPE");
        unknown.loadAd(events);
        TestSupport.waitFor("load failure", 10000, () -> events.count("load failed NOPE 2004") == 1);
        assertFalse(unknown.isReady());
        unknown.showAd(container, events);
        assertEquals("error NOPE 1001", events.log.get(events.log.size() - 1));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void priorPlatformsGoByIndexUntilTheirLimitThenWeightedOnesAndBannersRotateAtTheInterval() throws Exception {
        TestSupport.initSdk();
        Events events = new Events();
        ValretixBannerAd ad = ValretixBannerAd.create(activity, "BAN2");

        load(ad, events, "BAN2");
        assertEquals("GDT banner gdt-ban2", show(ad, events, "BAN2"));
        // GDT gets 20000 ms from the config as its refresh time: the next banner comes 20 s after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(1, events.count("display BAN2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, events.count("display BAN2"));

        // GDT is over its one show a day, so the next prior platform shows, then the weighted one.
        load(ad, events, "BAN2");
        assertEquals("Toutiao banner tt-ban2", show(ad, events, "BAN2"));
        load(ad, events, "BAN2");
        assertEquals("AdMob banner admob-ban2", show(ad, events, "BAN2"));
    }

    @Test
    public void blockOverItsShowLimitIsNotShown() throws Exception {
        TestSupport.initSdk();
        Events events = new Events();
        ValretixBannerAd ad = ValretixBannerAd.create(activity, "BAN3");
        load(ad, events, "BAN3");
        show(ad, events, "BAN3");

        load(ad, events, "BAN3");
        ad.showAd(container, events);
        assertEquals("error BAN3 5003", events.log.get(events.log.size() - 1));
        TestSupport.waitFor("over-limit report", 10000, () -> TestSupport.reportCount(server, "1704", 7) == 1);
    }
}
