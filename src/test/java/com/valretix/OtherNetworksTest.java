package com.valretix;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.valretix.factory.InterstitialFactory;
import com.valretix.factory.VideoFactory;
import com.valretix.platform.interstitial.BasePlatform;
import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11 for the Unity, Vungle, Oneway, Aliyun, Uniplay, Adview, AppOnboard and Lmjoy networks, on their stand-ins
 * under stubs/sdk: each ad type's block names these networks, and the public API loads and shows the ad through them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherNetworksTest {

    private static final String DATA = "src/test/resources/data/net14.json";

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

    /** What reaches the app's video listener. */
    static class VideoEvents implements ValretixVideoAd.AdListener {
        final List<String> list = Collections.synchronizedList(new ArrayList<>());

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

    private static boolean videoLoaded(String name) {
        com.valretix.platform.video.BaseVideoPlatform platform =
                VideoFactory.getInstance().getPlatform(name, name.toLowerCase() + "-vid1");
        return platform != null && platform.getStatusCode() == 2;
    }

    @Test
    public void videoOfEachNetworkPlaysRewardsAndCloses() throws Exception {
        String[][] networks = {{"Unity", "Unity Ads"}, {"Vungle", "Vungle"}, {"Oneway", "Oneway"},
                {"Aliyun-common", "Aliyun NGA"}, {"Uniplay", "Uniplay"}, {"Adview", "AdView"},
                {"Apponboard", "AppOnboard"}, {"Lmjoy", "Lmjoy"}};
        TestSupport.initSdk();
        VideoEvents events = new VideoEvents();
        ValretixVideoAd ad = new ValretixVideoAd(host, events);
        for (String[] network : networks) {
            await(network[0] + " loaded", () -> videoLoaded(network[0]));
        }
        for (String[] network : networks) {
            events.list.clear();
            Thread.sleep(2100);
            await("VID1 ready", () -> ad.isReady("VID1"));
            ad.show(host, "VID1");
            await(network[1] + " shown", () -> !standInViews(network[1] + " ad").isEmpty());
            standInViews(network[1] + " ad").get(0).performClick();
            await(network[0] + " dismissed", () -> events.list.contains("dismissed VID1 true"));
            System.out.println(network[0] + " " + events.list);
        }
    }

    /** What reaches the app's interstitial listeners. */
    static class InterstitialEvents implements ValretixInterstitialAd.AdInteractionListener {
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
                return platform != null && platform.getStatusCode(null) == 2;
            });
        }
        for (String[] network : networks) {
            Thread.sleep(2100);
            await("INT_" + network[0] + " ready", () -> ad.isReady("INT_" + network[0]));
            InterstitialEvents events = new InterstitialEvents();
            ad.show(host, "INT_" + network[0], events);
            await(network[1] + " shown", () -> !standInViews(network[1] + " ad").isEmpty());
            standInViews(network[1] + " ad").get(0).performClick();
            standInViews(network[1] + " close").get(0).performClick();
            await(network[0] + " dismissed", () -> events.list.contains("dismissed"));
            System.out.println(network[0] + " " + events.list);
        }
    }
}
