package com.valretix;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.valretix.adx.AdxVideoActivity;
import com.valretix.adx.view.AdxJavaScriptInterface;
import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rewarded video from the own exchange ("Valretix" block VID1 → AdxVideoActivity). The rules it rests on are
 * in VideoRulesTest (a JVM of its own: the SDK keeps the loaded ad and its first activity in singletons).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private StandInServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(StandInServer.DEFAULT_DATA);
        TestSupport.grantPermissions();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** What reaches the app's AdListener. */
    static class Events implements ValretixVideoAd.AdListener {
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

    /** Shows the block and builds the AdxVideoActivity the SDK asked for. */
    static AdxVideoActivity showAndOpen(StandInServer server, ValretixVideoAd ad, Activity host, String blockId)
            throws Exception {
        String video = ValretixAdsConfig.AD_VIDEO_ROOT_PATH + File.separator + "video.mp4";
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        TestSupport.waitForQuiet(server);
        TestSupport.waitFor(blockId + " ready", 10000, () -> ad.isReady(blockId));
        ad.show(host, blockId);
        final Intent[] started = new Intent[1];
        TestSupport.waitFor("AdxVideoActivity started", 10000, () -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        assertEquals(AdxVideoActivity.class.getName(), started[0].getComponent().getClassName());
        AdxVideoActivity activity = Robolectric.buildActivity(AdxVideoActivity.class, started[0]).setup().get();
        // the end-card page is built two seconds after the activity
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The framework's player prepares the cached video with the given length and plays it. */
    static ShadowVideoView play(AdxVideoActivity activity, int durationMillis) {
        ShadowVideoView player = shadowOf(find(activity.getWindow().getDecorView(), VideoView.class));
        assertEquals(new File(ValretixAdsConfig.AD_VIDEO_ROOT_PATH, "video.mp4"), new File(player.getVideoPath()));
        player.setDuration(durationMillis);
        player.getOnPreparedListener().onPrepared(null);
        return player;
    }

    /** The end card shows the unpacked index.html; the page's buttons call the bridge the activity registered. */
    static AdxJavaScriptInterface endCard(AdxVideoActivity activity) throws Exception {
        TestSupport.settle(200);
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals("file://" + new File(ValretixAdsConfig.AD_HTML_ROOT_PATH, "endcard/index.html").getPath(),
                shadowOf(page).getLastLoadedUrl());
        return (AdxJavaScriptInterface) shadowOf(page).getJavascriptInterface("ValretixNativeObject");
    }

    @Test
    public void rewardedVideoPlaysToTheEndCardAndRewards() throws Exception {
        TestSupport.initSdk();
        Events events = new Events();
        ValretixVideoAd ad = new ValretixVideoAd(host, events);
        TestSupport.waitFor("VID1 ready", 10000, () -> ad.isReady("VID1"));
        TestSupport.waitFor("loaded", 5000, () -> events.list.contains("loaded"));
        assertTrue(new File(ValretixAdsConfig.AD_HTML_ROOT_PATH, "endcard.zip").isFile());

        AdxVideoActivity activity = showAndOpen(server, ad, host, "VID1");
        ShadowVideoView player = play(activity, 1000);
        TestSupport.waitFor("displayed", 5000, () -> events.list.contains("displayed VID1"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(ad.onBackPressed());
        TestSupport.waitFor("reward event 08", 10000, () -> TestSupport.reportCount(server, "08", 1) == 1);
        player.getOnCompletionListener().onCompletion(null);
        endCard(activity).download();
        TestSupport.settle(200);

        assertTrue(activity.isFinishing());
        Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(server.url() + "landing/video", landing.getDataString());
        TestSupport.waitFor("dismissed", 5000, () -> events.list.contains("dismissed VID1 true"));
        assertTrue(events.list.contains("clicked VID1"));
        assertEquals(1, TestSupport.reportCount(server, "05", 1));
        assertEquals(1, TestSupport.reportCount(server, "07", 1));
        assertFalse(events.list.toString(), events.list.stream().anyMatch(e -> e.startsWith("error")));
    }
}
