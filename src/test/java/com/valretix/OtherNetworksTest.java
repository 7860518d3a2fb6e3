package com.valretix;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.factory.InterstitialFactory;
import com.valretix.factory.VideoFactory;
import com.valretix.platform.interstitial.BasePlatform;
import com.valretix.platform.video.BaseVideoPlatform;
import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Unity, Vungle, Oneway, Aliyun, Uniplay, Adview, AppOnboard and Lmjoy networks, on their stand-ins
 * under stubs/sdk: each ad type's block names these networks, and the public API loads and shows the ad through them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherNetworksTest {

    private static final String DATA = "src/test/resources/data/other-networks.json";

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

    /** The views a stand-in shows ("<SDK> ad", "<SDK> close"), over the host or in an application window. */
    private List<View> standInViews(String description) {
        List<View> roots = new ArrayList<>();
        roots.add(host.getWindow().getDecorView());
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        roots.addAll(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
        ArrayList<View> out = new ArrayList<>();
        for (View root : roots) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            out.addAll(found);
        }
        return out;
    }

    /** Waits for the condition while the clock runs on: the stand-ins and the adapters post delayed work. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(what, 20000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Waits until each video network's adapter has loaded its ad. */
    private static void awaitVideos(String... names) throws Exception {
        for (String name : names) {
            await(name + " loaded", () -> {
                BaseVideoPlatform platform = VideoFactory.getInstance().getPlatform(name, name.toLowerCase() + "-vid1");
                return platform != null && platform.getStatusCode() == ValretixAdsConfig.STATUS_CODE_READY;
            });
        }
    }

    /** Shows VID1 (past the SDK's 2 s guard against repeated touches) and waits for the stand-in's ad of the SDK. */
    private View showVideo(ValretixVideoAd ad, VideoTest.Events events, String sdk) throws Exception {
        Thread.sleep(2100);
        await("VID1 ready", () -> ad.isReady("VID1"));
        events.list.clear();
        ad.show(host, "VID1");
        await(sdk + " shown", () -> !standInViews(sdk + " ad").isEmpty());
        return standInViews(sdk + " ad").get(0);
    }

    /** The video's events up to its dismissal (the next ad's load follows). */
    private static List<String> untilDismissed(VideoTest.Events events) throws Exception {
        await("dismissed", () -> events.list.stream().anyMatch(e -> e.startsWith("dismissed")));
        List<String> out = new ArrayList<>(events.list);
        out.removeIf(e -> e.equals("loaded"));
        return out;
    }

    /**
     * VID1 names all video networks as prior platforms, in this order (a lower index goes first), each shown once;
     * Unity, Vungle, Oneway and Adview twice: the second time the ad is closed before its end and is not rewarded (each
     * adapter maps its SDK's own skip result).
     */
    @Test
    public void videoOfEachNetworkPlaysRewardsAndCloses() throws Exception {
        String[][] networks = {{"Unity", "Unity Ads"}, {"Vungle", "Vungle"}, {"Oneway", "Oneway"},
                {"Aliyun-common", "Aliyun NGA"}, {"Uniplay", "Uniplay"}, {"Adview", "AdView"},
                {"Apponboard", "AppOnboard"}, {"Lmjoy", "Lmjoy"}};
        TestSupport.initSdk();
        VideoTest.Events events = new VideoTest.Events();
        ValretixVideoAd ad = new ValretixVideoAd(host, events);
        for (String[] network : networks) {
            awaitVideos(network[0]);
        }
        assertEquals("loaded", events.list.get(0));
        for (String[] network : networks) {
            showVideo(ad, events, network[1]).performClick();
            // AdView's and AppOnboard's video listeners have no click event.
            boolean clicks = !network[0].equals("Adview") && !network[0].equals("Apponboard");
            assertEquals(network[0], clicks ? Arrays.asList("displayed VID1", "clicked VID1", "dismissed VID1 true")
                    : Arrays.asList("displayed VID1", "dismissed VID1 true"), untilDismissed(events));
            if (Arrays.asList("Unity", "Vungle", "Oneway", "Adview").contains(network[0])) {
                awaitVideos(network[0]);
                showVideo(ad, events, network[1]);
                standInViews(network[1] + " close").get(0).performClick();
                assertEquals(network[0], Arrays.asList("displayed VID1", "dismissed VID1 false"), untilDismissed(events));
            }
        }
    }

    @Test
    public void interstitialOfEachNetworkShowsIsClickedAndCloses() throws Exception {
        String[][] networks = {{"Oneway", "Oneway"}, {"Aliyun-common", "Aliyun NGA"}, {"Uniplay", "Uniplay"},
                {"Adview", "AdView"}};
        TestSupport.initSdk();
        ValretixInterstitialAd ad = new ValretixInterstitialAd(host);
        for (String[] network : networks) {
            await(network[0] + " loaded", () -> {
                BasePlatform platform = InterstitialFactory.getInstance().getPlatform(network[0],
                        network[0].toLowerCase() + "-int1");
                return platform != null && platform.getStatusCode(null) == ValretixAdsConfig.STATUS_CODE_READY;
            });
        }
        for (String[] network : networks) {
            Thread.sleep(2100);
            await("INT_" + network[0] + " ready", () -> ad.isReady("INT_" + network[0]));
            MintegralBaiduInMobiAdMobTest.Events events = new MintegralBaiduInMobiAdMobTest.Events();
            ad.show(host, "INT_" + network[0], events);
            await(network[1] + " shown", () -> !standInViews(network[1] + " ad").isEmpty());
            standInViews(network[1] + " ad").get(0).performClick();
            standInViews(network[1] + " close").get(0).performClick();
            await(network[0] + " dismissed", () -> events.list.contains("dismissed"));
            assertEquals(network[0], Arrays.asList("displayed", "clicked", "dismissed"), events.list);
        }
    }

    /** A splash screen of the app on SPL1 (AdView): what reaches its listener. */
    private List<String> splash(FrameLayout container) {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        new ValretixSplashAd(host, container, "SPL1", new IValretixAdsListener() {
            @Override
            public void onAdsReady(String blockId) {
                events.add("ready " + blockId);
            }

            @Override
            public void onAdsPresent(String blockId) {
                events.add("present " + blockId);
            }

            @Override
            public void onAdsClick(String blockId) {
                events.add("click " + blockId);
            }

            @Override
            public void onAdsDismissed(String blockId, ValretixAds.FinishState state) {
                events.add("dismissed " + blockId + " " + state);
            }

            @Override
            public void onAdsFailure(String blockId, ValretixAdsError error, String message) {
                events.add("failure " + blockId + " " + error);
            }
        });
        return events;
    }

    /** The AdView splash shows in the app's container; its skip button skips it, else it runs out and completes. */
    @Test
    public void adviewSplashPresentsIsClickedAndSkippedOrCompletes() throws Exception {
        TestSupport.initSdk();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        host = first.get();
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        List<String> skipped = splash(container);
        await("AdView splash shown", () -> !standInViews("AdView ad").isEmpty());
        View shown = standInViews("AdView ad").get(0);
        assertTrue(shown.getParent() == container || shown.getParent().getParent() == container);
        shown.performClick();
        standInViews("AdView close").get(0).performClick();
        await("skipped", () -> skipped.contains("dismissed SPL1 SKIPPED"));
        assertEquals(Arrays.asList("present SPL1", "click SPL1", "dismissed SPL1 SKIPPED"), skipped);

        List<String> completed = splash(container);
        await("completed", () -> completed.contains("dismissed SPL1 COMPLETED"));
        assertEquals(Arrays.asList("present SPL1", "dismissed SPL1 COMPLETED"), completed);

        // The app ends its splash activity and later shows the splash again in a new one: the SDK reuses the adapter.
        first.pause().stop().destroy();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout again = new FrameLayout(host);
        host.setContentView(again);
        List<String> second = splash(again);
        await("AdView splash shown again", () -> !standInViews("AdView close").isEmpty());
        standInViews("AdView close").get(0).performClick();
        await("skipped again", () -> second.contains("dismissed SPL1 SKIPPED"));
        assertEquals(Arrays.asList("present SPL1", "dismissed SPL1 SKIPPED"), second);
        // Each of the three splashes is reported shown; the two skips are reported skipped.
        await("reports", () -> TestSupport.reportCount(server, "05", 4) == 3 && TestSupport.reportCount(server, "16", 4) == 2);
    }

    @Test
    public void uniplayNativeAdIsLoadedShownAndClicked() throws Exception {
        TestSupport.initSdk();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        ValretixNativeAd ad = new ValretixNativeAd(host, new ValretixNativeAd.NativeAdListener() {
            @Override
            public void onAdLoaded(String blockId) {
                events.add("loaded " + blockId);
            }

            @Override
            public void onAdLoadFailed(String blockId, int code, String msg) {
                events.add("loadFailed " + blockId + " " + code);
            }

            @Override
            public void onAdDisplayed(String blockId) {
                events.add("displayed " + blockId);
            }

            @Override
            public void onAdClicked(String blockId) {
                events.add("clicked " + blockId);
            }
        });
        await("NAT1 loaded", () -> events.contains("loaded NAT1"));
        NativeAdBeanPro bean = ad.getNativeAdBeanPro("NAT1");
        assertEquals("Uniplay ad 1 of " + server.url() + "files", bean.title);
        // The icon and image the stand-in named were downloaded from the stand-in server.
        assertEquals(new File(StandInServer.FILES, "icon.png").length(), new File(bean.iconUrl).length());
        assertEquals(new File(StandInServer.FILES, "ad.png").length(), new File(bean.imageUrl.get(0)).length());

        FrameLayout view = new FrameLayout(host);
        ad.onAdExposure(view, bean);
        ad.onAdClick(view, new HashMap<>(), bean);
        ad.onAdClose(view, bean);
        await("clicked", () -> events.contains("clicked NAT1"));
        List<String> shown = new ArrayList<>(events);
        // The exposure starts the next ad's load.
        shown.removeIf(e -> e.equals("loaded NAT1"));
        assertEquals(Arrays.asList("displayed NAT1", "clicked NAT1"), shown);
        await("reports", () -> TestSupport.reportCount(server, "05", 5) == 1 && TestSupport.reportCount(server, "06", 5) == 1);
    }
}
