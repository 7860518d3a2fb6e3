package com.valretix;

import android.app.Activity;

import com.valretix.adx.AdxVideoActivity;
import com.valretix.factory.VideoFactory;
import com.valretix.platform.video.BaseVideoPlatform;
import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the rewarded video rests on. A class of its own: the SDK keeps its state (loaded ad, first
 * activity, show counts) in singletons, so each showing test needs a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    private StandInServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("src/test/resources/data/video.json");
        TestSupport.grantPermissions();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** What reaches the app's deprecated listener. */
    private static class LegacyEvents implements IValretixAdsListener {
        final List<String> list = new ArrayList<>();

        @Override
        public void onAdsReady(String blockId) {
            list.add("ready");
        }

        @Override
        public void onAdsPresent(String blockId) {
            list.add("present " + blockId);
        }

        @Override
        public void onAdsClick(String blockId) {
            list.add("click " + blockId);
        }

        @Override
        public void onAdsDismissed(String blockId, ValretixAds.FinishState state) {
            list.add("dismissed " + blockId + " " + state);
        }

        @Override
        public void onAdsFailure(String blockId, ValretixAdsError error, String message) {
            list.add("failure " + error);
        }
    }

    @Test
    public void skippingBeforeTheRewardPointGivesNoRewardAndUsesUpTheShowLimit() throws Exception {
        VideoTest.Events early = new VideoTest.Events();
        new ValretixVideoAd(host, early).show(host, "VID1");
        assertEquals("[loadFailed 2002, error VID1 2002 ValretixAds(SDK) initialize failed.]", early.list.toString());

        TestSupport.initSdk();
        LegacyEvents events = new LegacyEvents();
        ValretixVideoAd ad = new ValretixVideoAd(host, events);
        TestSupport.waitFor("VID2 ready", 10000, () -> ad.isReady("VID2"));
        assertFalse(ad.isReady("NOPE"));

        AdxVideoActivity activity = VideoTest.showAndOpen(server, ad, host, "VID2");
        // a long video: the progress bar stays far below the reward point (800/1000)
        VideoTest.play(activity, 1000000);
        TestSupport.waitFor("present", 5000, () -> events.list.contains("present VID2"));
        TestSupport.settle(1500);
        activity.findViewById(android.R.id.closeButton).performClick();
        VideoTest.endCard(activity).close();
        TestSupport.settle(200);
        assertTrue(activity.isFinishing());

        TestSupport.waitFor("dismissed", 5000, () -> events.list.contains("dismissed VID2 SKIPPED"));
        assertEquals(0, TestSupport.reportCount(server, "08", -1));
        // VID2 may show once a day; VID1 has no limit and the next ad is loaded for it
        TestSupport.waitFor("VID1 ready again", 10000, () -> ad.isReady("VID1"));
        assertFalse(ad.isReady("VID2"));
        TestSupport.waitFor("limit event 1704", 5000, () -> TestSupport.reportCount(server, "1704", -1) > 0);
    }

    /** A singleton platform named with a level is one instance for all the slots of that level. */
    @Test
    public void aSingletonPlatformWithALevelIsOneInstanceForItsSlots() {
        BaseVideoPlatform first = VideoFactory.getInstance().createPlatform("Valretix1", "demo-dsp-key", "", "S1");
        assertNotNull(first);
        assertSame(first, VideoFactory.getInstance().createPlatform("Valretix1", "demo-dsp-key", "", "S2"));
        assertSame(first, VideoFactory.getInstance().getPlatform("Valretix1", "S2"));
    }
}
