package com.valretix;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native ad, and the native-template interstitial. The SDK keeps the native config (blocks, platforms,
 * their ads) for the whole process, and the GDT stand-in's image URLs name the server: so one server serves the whole
 * class, and the methods run in name order, the first one seeing the blocks' first loads.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NativeTest {

    private static final String DATA = "src/test/resources/data/native.json";

    private static StandInServer server;

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = TestSupport.startServer(DATA);
        } else if (Boolean.getBoolean("valretix.log")) {
            ShadowLog.stream = System.out;
        }
        TestSupport.grantPermissions();
        TestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The SDK's singletons outlive the method, but the main looper's queue does not: first let the SDK finish what it
     * started (loads, downloads), until the server has heard nothing for a second.
     */
    @After
    public void tearDown() throws Exception {
        int seen = -1;
        while (seen != server.requests().size()) {
            seen = server.requests().size();
            TestSupport.settle(1000);
        }
        ValretixAds.onAppExit();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app's native ad screen: what reaches its listener. */
    static class Listener implements ValretixNativeAd.NativeAdListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onAdLoaded(String blockId) {
            events.add("loaded " + blockId);
        }

        @Override
        public void onAdLoadFailed(String blockId, int code, String msg) {
            events.add("failed " + blockId + " " + code + " " + msg);
        }

        @Override
        public void onAdDisplayed(String blockId) {
            events.add("displayed " + blockId);
        }

        @Override
        public void onAdClicked(String blockId) {
            events.add("clicked " + blockId);
        }
    }

    /** The reports of the event for the block (ours, or the own exchange's block for its ad events). */
    private static int reports(String eventType, String blockId) throws Exception {
        int n = 0;
        for (JSONObject report : TestSupport.reports(server)) {
            if (eventType.equals(report.optString("eventType")) && blockId.equals(report.optString("blockId"))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void a_nativeAdIsLoadedHandedOutAndReported() throws Exception {
        Listener listener = new Listener();
        ValretixNativeAd ad = new ValretixNativeAd(activity, listener);
        // NATEMPTY: the own exchange answers with no ad at all.
        TestSupport.waitFor("NAT1, NATBAD and NATEMPTY", 10000, () -> listener.events.contains("loaded NAT1")
                && listener.events.contains("failed NATBAD 1001 No AD ready.")
                && listener.events.contains("failed NATEMPTY 1001 No AD ready."));

        NativeAdBeanPro bean = ad.getNativeAdBeanPro("NAT1");
        assertEquals("Valretix", bean.platformName);
        assertEquals("native ad description", bean.title);
        assertEquals("native description", bean.desc);
        assertEquals(ValretixAdsConfig.AD_NATIVE_ROOT_PATH + "icon.png", bean.iconUrl);
        assertEquals(ValretixAdsConfig.AD_NATIVE_ROOT_PATH + "ad.png", bean.imageUrl.get(0));
        // (The ad counts as loaded once both files exist, which may be while the last one is still being written.)
        TestSupport.waitFor("files", 5000, () -> new File(StandInServer.FILES, "icon.png").length()
                == new File(bean.iconUrl).length() && new File(StandInServer.FILES, "ad.png").length()
                == new File(bean.imageUrl.get(0)).length());
        // An empty block id, and a block the config does not hold: no ad.
        assertNull(ad.getNativeAdBeanPro(""));
        assertNull(ad.getNativeAdBeanPro("NOPE"));

        FrameLayout container = new FrameLayout(activity);
        ad.onAdExposure(container, bean);
        ad.onAdClick(container, null, bean);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url() + "landing/native", browser.getDataString());
        ad.onAdClose(container, bean);
        assertTrue(listener.events.toString(), listener.events.contains("displayed NAT1")
                && listener.events.contains("clicked NAT1"));
        TestSupport.waitFor("show, click and close reports", 5000, () -> reports("05", "DSP_NAT1") == 1
                && reports("06", "DSP_NAT1") == 1 && reports("07", "DSP_NAT1") == 1
                && !server.bodies("/track/show/native").isEmpty() && !server.bodies("/track/click/native").isEmpty());
    }

    /** The app takes the block's ad, shows it and closes it; the platform that served it. */
    private String show(ValretixNativeAd ad, String blockId) throws Exception {
        NativeAdBeanPro[] bean = new NativeAdBeanPro[1];
        TestSupport.waitFor("ad of " + blockId, 10000, () -> (bean[0] = ad.getNativeAdBeanPro(blockId)) != null);
        FrameLayout container = new FrameLayout(activity);
        ad.onAdExposure(container, bean[0]);
        ad.onAdClose(container, bean[0]);
        return bean[0].platformName;
    }

    @Test
    public void p_priorPlatformFirstThenWeightedChoiceWithinShowLimits() throws Exception {
        ValretixNativeAd ad = new ValretixNativeAd(activity, new Listener());
        // Both platforms of both blocks hold an ad (the own exchange reports it on its own block).
        TestSupport.waitFor("ads of NATPRIOR and NATRATE", 30000, () -> reports("04", "DSP_NATPRIOR") > 0
                && reports("04", "NATPRIOR") > 0 && reports("04", "DSP_NATRATE") > 0 && reports("04", "NATRATE") > 0);
        // The prior list first (Valretix, showNumber 1), then the general list (GDT); the block's showLimit 2 is
        // then reached: no ad, and the refusal is reported (1704).
        assertEquals("Valretix", show(ad, "NATPRIOR"));
        assertEquals("GDT", show(ad, "NATPRIOR"));
        assertNull(ad.getNativeAdBeanPro("NATPRIOR"));
        TestSupport.waitFor("limit report", 5000, () -> reports("1704", "NATPRIOR") == 1);

        // Weighted by rate: GDT (1.0), not Valretix (0.0). GDT's showNumber 1 keeps it from loading again: Valretix
        // serves, and loads its next ad, while GDT asked its SDK only once.
        assertEquals("GDT", show(ad, "NATRATE"));
        int loaded = reports("04", "DSP_NATRATE");
        assertEquals("Valretix", show(ad, "NATRATE"));
        TestSupport.waitFor("next own-exchange ad", 10000, () -> reports("04", "DSP_NATRATE") > loaded);
        assertEquals(1, reports("03", "NATRATE"));
        // The files of that ad were on disk already: it is loaded (and reported) once.
        TestSupport.settle(500);
        assertEquals(loaded + 1, reports("04", "DSP_NATRATE"));
    }

    @Test
    public void t_templateInterstitialShowsTheNativeCard() throws Exception {
        ValretixInterstitialAd interstitial = new ValretixInterstitialAd(activity);
        // isReady preloads as well: first let the preload of the config's answer ask the own exchange.
        TestSupport.waitFor("own exchange request", 10000,
                () -> server.bodies("/adx/v2/dsp").toString().contains("DSP_INTYS"));
        TestSupport.waitFor("INTYS ready", 10000, () -> interstitial.isReady("INTYS"));
        List<String> events = new ArrayList<>();
        interstitial.show(activity, "INTYS", new ValretixInterstitialAd.AdInteractionListener() {
            public void onAdDisplayed() {
                events.add("displayed");
            }

            public void onAdClicked() {
                events.add("clicked");
            }

            public void onAdDismissed() {
                events.add("dismissed");
            }

            public void onAdError(int code, String message) {
                events.add("error " + code + " " + message);
            }
        });
        TestSupport.waitFor("displayed", 5000, () -> events.contains("displayed"));
        // Over the activity: a layer with the card (image, icon, title, ...) and the close button.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ViewGroup card = (ViewGroup) ((ViewGroup) layer.getChildAt(0)).getChildAt(0);
        assertEquals("native ad description", ((TextView) card.getChildAt(2)).getText().toString());
        card.performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(server.url() + "landing/native", browser.getDataString());
        layer.getChildAt(1).performClick();
        assertEquals("[displayed, clicked, dismissed]", events.toString());
        assertNull(layer.getParent());
        TestSupport.waitFor("reports", 5000, () -> reports("14", "INTYS") == 1 && reports("05", "DSP_INTYS") == 1
                && reports("06", "DSP_INTYS") == 1 && reports("07", "DSP_INTYS") == 1);
    }
}
