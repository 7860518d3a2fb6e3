package com.valretix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valretix.adx.AdxInterstitialActivity;
import com.valretix.factory.InterstitialFactory;
import com.valretix.platform.interstitial.BasePlatform;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interstitial ad. The mediation config holds the sample's own-exchange block INT1 and blocks served by the
 * GDT stand-in for the rules (the SDK keeps one interstitial config per process, so the class uses one data file).
 * The own-exchange test runs first: the SDK keeps that ad ready in singletons, while each test gets fresh storage.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterstitialTest {

    private static final String DATA = "src/test/resources/data/interstitial.json";

    private StandInServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(DATA);
        TestSupport.grantPermissions();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** Records what reaches the app's listeners. */
    private static class Events implements ValretixInterstitialAd.AdInteractionListener,
            ValretixInterstitialAd.AdLoadListener {
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onAdDisplayed() {
            seen.add("displayed");
        }

        @Override
        public void onAdClicked() {
            seen.add("clicked");
        }

        @Override
        public void onAdDismissed() {
            seen.add("dismissed");
        }

        @Override
        public void onAdError(int errorCode, String errorMessage) {
            seen.add("error " + errorCode);
        }

        @Override
        public void onAdLoaded(String blockId) {
            seen.add("loaded " + blockId);
        }

        @Override
        public void onAdLoadFailed(String blockId, int errorCode, String errorMessage) {
            seen.add("load failed " + blockId + " " + errorCode);
        }
    }

    /** Shows the block as the app does, past the SDK's 2 s guard against repeated touches, and runs the main looper. */
    private Events show(ValretixInterstitialAd ad, String blockId) throws Exception {
        Thread.sleep(2100);
        TestSupport.waitForQuiet(server);
        Events events = new Events();
        ad.show(host, blockId, events);
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /** The AdxInterstitialActivity the SDK started, created. */
    private static AdxInterstitialActivity startedInterstitial() throws Exception {
        Intent[] asked = new Intent[1];
        TestSupport.waitFor("AdxInterstitialActivity started", 5000,
                () -> (asked[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent started = asked[0];
        assertEquals(AdxInterstitialActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AdxInterstitialActivity.class, started).setup().get();
    }

    /** The ad image: it carries android.R.id.content, as the window's content frame does, so look inside the ad's layout. */
    private static ImageView adImage(Activity shown) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        return layout.findViewById(android.R.id.content);
    }

    /** The views the GDT stand-in put over the host for the position id. */
    private List<View> gdtViews(String posId) {
        ArrayList<View> out = new ArrayList<>();
        host.getWindow().getDecorView().findViewsWithText(out, "GDT interstitial " + posId,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out;
    }

    /** Closes the GDT stand-in's ad with its close control. */
    private void closeGdt(String posId) {
        ArrayList<View> close = new ArrayList<>();
        gdtViews(posId).get(0).findViewsWithText(close, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
    }

    private static boolean gdtLoaded(String... posIds) {
        for (String posId : posIds) {
            BasePlatform platform = InterstitialFactory.getInstance().getPlatform("GDT", posId);
            if (platform == null || platform.getStatusCode(null) != ValretixAdsConfig.STATUS_CODE_READY) {
                return false;
            }
        }
        return true;
    }

    private int reported(String eventType, String blockId) throws Exception {
        int n = 0;
        for (JSONObject report : TestSupport.reports(server)) {
            if (eventType.equals(report.optString("eventType")) && blockId.equals(report.optString("blockId"))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void adFromTheOwnExchangeShowsIsClickedAndCloses() throws Exception {
        TestSupport.initSdk();
        ValretixInterstitialAd ad = new ValretixInterstitialAd(host);
        TestSupport.waitFor("INT1 ready", 10000, () -> ad.isReady("INT1"));
        assertTrue(new File(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + "ad.png").isFile());

        Events closed = show(ad, "INT1");
        AdxInterstitialActivity shown = startedInterstitial();
        // The ad's border file is not on the server: the image shows with the default border.
        assertEquals(480, ((RoundedBitmapDrawable) adImage(shown).getDrawable()).getBitmap().getWidth());
        // The close button shows after the ad's delay of 1 s.
        View close = shown.findViewById(android.R.id.closeButton);
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(shown.isFinishing());
        assertEquals(Arrays.asList("displayed", "dismissed"), closed.seen);

        // Closing preloads the next ad.
        TestSupport.waitFor("INT1 ready again", 10000, () -> ad.isReady("INT1"));
        Events clicked = show(ad, "INT1");
        adImage(startedInterstitial()).performClick();
        assertEquals(Arrays.asList("displayed", "clicked", "dismissed"), clicked.seen);

        TestSupport.waitFor("reports", 5000, () -> TestSupport.reportCount(server, "15", 2) == 1
                && TestSupport.reportCount(server, "14", 2) == 4 && TestSupport.reportCount(server, "05", 2) == 2
                && TestSupport.reportCount(server, "06", 2) == 1 && TestSupport.reportCount(server, "07", 2) == 2);
        assertEquals(2, server.bodies("/track/show/interstitial").size());

        // A second block on the own exchange shares its one platform instance and so its loaded ad.
        TestSupport.waitFor("INT2 ready", 10000, () -> ad.isReady("INT2"));
        Events second = show(ad, "INT2");
        adImage(startedInterstitial()).performClick();
        assertEquals(Arrays.asList("displayed", "clicked", "dismissed"), second.seen);
        // The own exchange reports show, click and close under the block's slot.
        TestSupport.waitFor("INT2 reports", 5000, () -> reported("14", "INT2") == 1 && reported("05", "DSP_INT2") == 1
                && reported("06", "DSP_INT2") == 1 && reported("07", "DSP_INT2") == 1);
    }

    @Test
    public void badCallsUnknownBlocksAndAFailedPreloadAreRefused() throws Exception {
        Events early = new Events();
        ValretixInterstitialAd before = new ValretixInterstitialAd(host, early);
        before.show(host, "INT1", early);
        assertFalse(before.isReady("INT1"));
        assertEquals(Arrays.asList("load failed  2002", "error 2002"), early.seen);

        TestSupport.initSdk();
        Events loads = new Events();
        ValretixInterstitialAd ad = new ValretixInterstitialAd(host, loads);
        Events emptyBlock = new Events();
        ad.show(host, "", emptyBlock);
        assertEquals(Collections.singletonList("error 4001"), emptyBlock.seen);
        // FAIL's only platform has no position id: its preload fails, and the block reports it.
        TestSupport.waitFor("FAIL load failure", 10000, () -> loads.seen.contains("load failed FAIL 1001"));
        assertFalse(ad.isReady("FAIL"));
        assertFalse(ad.isReady("NOPE"));
        assertEquals(Collections.singletonList("error 1001"), show(ad, "FAIL").seen);
    }

    @Test
    public void choiceFollowsPriorityThenRateAndShowsAreCounted() throws Exception {
        TestSupport.initSdk();
        ValretixInterstitialAd ad = new ValretixInterstitialAd(host);
        TestSupport.waitFor("GDT ads loaded", 10000, () -> gdtLoaded("p1", "p2", "pg", "wa", "wb", "lb", "lp", "r"));
        assertTrue(ad.isReady("LIMP"));
        assertTrue(ad.isReady("LIMB"));

        // A ready prior platform beats the generic ones, the lowest index first.
        Events prio = show(ad, "PRIO");
        assertEquals(1, gdtViews("p1").size());
        closeGdt("p1");
        assertEquals(Arrays.asList("displayed", "dismissed"), prio.seen);

        // Among generic platforms the rate decides: rate 0 is never chosen.
        Events weighted = show(ad, "WGT");
        assertEquals(0, gdtViews("wa").size());
        assertEquals(1, gdtViews("wb").size());
        closeGdt("wb");
        assertEquals(Arrays.asList("displayed", "dismissed"), weighted.seen);

        // That generic GDT show counts for GDT everywhere: LIMP's GDT (showNumber 1) is now over its limit.
        assertFalse(ad.isReady("LIMP"));

        // LIMB allows one show a day.
        Events first = show(ad, "LIMB");
        closeGdt("lb");
        assertEquals(Arrays.asList("displayed", "dismissed"), first.seen);
        assertEquals(Collections.singletonList("error 5003"), show(ad, "LIMB").seen);
        assertFalse(ad.isReady("LIMB"));

        // RATE's rate 0 refuses isReady, but show does not draw the rate.
        assertFalse(ad.isReady("RATE"));
        Events rate = show(ad, "RATE");
        assertEquals(1, gdtViews("r").size());
        assertEquals(Collections.singletonList("displayed"), rate.seen);

        TestSupport.waitFor("limit and rate reports", 5000, () -> reported("1706", "LIMP") >= 1
                && reported("1704", "LIMB") >= 1 && reported("1705", "RATE") >= 1);
    }
}
