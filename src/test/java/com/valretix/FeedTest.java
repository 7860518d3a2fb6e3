package com.valretix;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.ValretixFeedAd;
import com.valretix.ads.api.ValretixFeedAdHandler;
import com.valretix.platform.feed.FeedAdLayout;
import com.valretix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Feed ads, on the feed config (adType 8) of src/test/resources/data/bannerfeed.json: FEED1 is served by
 * Toutiao, whose app id is the stand-in's files URL (its ads' images are icon.png and ad.png there), FEED2 by
 * Mintegral.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * One stand-in for the class: the SDK keeps the feed config of its first sync for the process, and with it the
     * stand-in's URL in the Toutiao app id that its ads' image URLs are built from.
     */
    private static StandInServer server;
    private Activity activity;
    private LinearLayout item;
    private FrameLayout container;
    private Button action;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer("src/test/resources/data/bannerfeed.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        // The app's list item: the container the ad goes into, and its own action button.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        item = new LinearLayout(activity);
        container = new FrameLayout(activity);
        action = new Button(activity);
        item.addView(container, new LinearLayout.LayoutParams(480, 320));
        item.addView(action);
        activity.setContentView(item);
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
    }

    /** The number of feed reports of the event for the block. */
    private static int reportCount(String eventType, String blockId) throws Exception {
        int n = 0;
        for (JSONObject report : TestSupport.reports(server)) {
            if (eventType.equals(report.optString("eventType")) && report.optInt("adType") == 8
                    && blockId.equals(report.optString("blockId"))) {
                n++;
            }
        }
        return n;
    }

    /** What reaches the app's listeners, e.g. "error 4001", "show Toutiao tt-feed1 #1". */
    private static class Events implements FeedAdLoadListener, FeedAdInteractionListener {
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        volatile List<ValretixFeedAd> ads;

        @Override
        public void onAdLoaded(List<ValretixFeedAd> ads) {
            this.ads = ads;
            log.add("loaded " + ads.size());
        }

        @Override
        public void onAdError(int errorCode, String errorMessage) {
            log.add("error " + errorCode);
        }

        @Override
        public void onAdShow(ValretixFeedAd ad) {
            log.add("show " + ad.getTitle());
        }

        @Override
        public void onAdClicked(ValretixFeedAd ad) {
            log.add("click " + ad.getTitle());
        }
    }

    private static Events load(ValretixFeedAdHandler handler, String blockId) throws Exception {
        Events events = new Events();
        handler.loadAd(new FeedAdParams(blockId, 2, 480, 320), events);
        TestSupport.waitFor("feed load of " + blockId, 10000, () -> !events.log.isEmpty());
        return events;
    }

    @Test
    public void feedAdsLoadWithTextsAndImagesAndARegisteredViewShowsAndReportsClicks() throws Exception {
        TestSupport.initSdk();
        ValretixFeedAdHandler handler = ValretixFeedAdHandler.create(RuntimeEnvironment.getApplication());
        Events events = load(handler, "FEED1");

        assertEquals(List.of("loaded 2"), events.log);
        ValretixFeedAd ad = events.ads.get(1);
        assertEquals("Toutiao tt-feed1 #2", ad.getTitle());
        assertEquals("Toutiao native ad 2 of code tt-feed1", ad.getDescription());
        assertEquals(server.url() + "files/icon.png?code=tt-feed1&n=2", ad.getIconUrl());
        assertEquals(server.url() + "files/ad.png?code=tt-feed1&n=2", ad.getImageUrl());
        assertEquals("查看详情", ad.getActionText());
        assertEquals(10.0, ad.getRating(), 0);

        ad.registerView(item, container, List.of(action), List.of(), events);
        TestSupport.waitFor("show", 10000, () -> events.log.contains("show Toutiao tt-feed1 #2"));
        // The ad's layout holds its image, downloaded from the stand-in (ad.png, 480x320).
        FeedAdLayout layout = (FeedAdLayout) container.getChildAt(0);
        ImageView image = (ImageView) layout.getChildAt(0);
        TestSupport.waitFor("image", 10000, () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        action.performClick();
        assertEquals("click Toutiao tt-feed1 #2", events.log.get(events.log.size() - 1));
        TestSupport.waitFor("show and click reports", 10000, () -> reportCount("05", "FEED1") == 1
                && reportCount("06", "FEED1") == 1);
        ad.release();
    }

    @Test
    public void mintegralBlockLoadsAndShowsThroughItsAdapter() throws Exception {
        TestSupport.initSdk();
        ValretixFeedAdHandler handler = ValretixFeedAdHandler.create(RuntimeEnvironment.getApplication());
        Events events = load(handler, "FEED2");

        assertEquals(List.of("loaded 2"), events.log);
        ValretixFeedAd ad = events.ads.get(0);
        assertEquals("Mintegral mtg-feed2 #1", ad.getTitle());
        assertEquals("Open", ad.getActionText());
        ad.registerView(item, container, List.of(action), List.of(), events);
        assertTrue(container.getChildAt(0) instanceof FeedAdLayout);
        action.performClick();
        TestSupport.waitFor("click", 10000, () -> events.log.contains("click Mintegral mtg-feed2 #1"));
        assertEquals("show Mintegral mtg-feed2 #1", events.log.get(1));
    }

    @Test
    public void badCallsReachOnAdErrorWithTheCodesValues() throws Exception {
        // Before init, then with an empty block id and with a block the config does not hold.
        ValretixFeedAdHandler early = ValretixFeedAdHandler.create(RuntimeEnvironment.getApplication());
        assertEquals(List.of("error 2002"), load(early, "FEED1").log);

        TestSupport.initSdk();
        ValretixFeedAdHandler handler = ValretixFeedAdHandler.create(RuntimeEnvironment.getApplication());
        assertEquals(List.of("error 4001"), load(handler, "").log);
        assertEquals(List.of("error 2004"), load(handler, "NOPE").log);
    }
}
