package com.valretix;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The checker window. The server's config answer puts the app in dev mode (devMode "YES"); the checker is
 * built once per process, so the case without the overlay permission is in CheckerWithoutOverlayTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckerTest.OverlayGate.class)
public class CheckerTest {

    static final String DATA = "src/test/resources/data/checker.json";

    private StandInServer server;

    /** As the system does: an app's overlay window is refused unless the user let the app draw over other apps. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class OverlayGate extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (((WindowManager.LayoutParams) params).type == TYPE_APPLICATION_OVERLAY
                    && !Settings.canDrawOverlays(view.getContext())) {
                throw new WindowManager.BadTokenException("permission denied for this window type");
            }
            super.addView(view, params);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(DATA);
        TestSupport.grantPermissions();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** The overlay window of the given kind shown over the app (the checker's button or panel), or null. */
    static View overlay(Class<? extends View> kind) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (kind.isInstance(view) && view.getVisibility() == View.VISIBLE
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    /** A splash ad of block SPL1 in an activity of the app, shown until it presents. */
    static ActivityController<Activity> splash() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout container = new FrameLayout(controller.get());
        controller.get().setContentView(container);
        final boolean[] present = new boolean[1];
        new ValretixSplashAd(controller.get(), container, "SPL1", new IValretixAdsListener() {
            public void onAdsReady(String blockId) { }
            public void onAdsPresent(String blockId) { present[0] = true; }
            public void onAdsClick(String blockId) { }
            public void onAdsDismissed(String blockId, ValretixAds.FinishState state) { }
            public void onAdsFailure(String blockId, ValretixAdsError error, String message) { }
        });
        TestSupport.waitFor("splash present", 10000, () -> present[0]);
        return controller;
    }

    /** The texts of the view's tree, one a line. */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void devModeAnswerShowsTheCheckerWithAppInfoCheckCacheAndLog() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.initSdk();
        // The first ad's config answer turns dev mode on; the checker's button shows over the activities resumed since.
        splash().pause().stop().destroy();
        ActivityController<Activity> activity = splash();
        View button = overlay(ImageView.class);
        assertTrue("the checker's button shows", button != null && overlay(ScrollView.class) == null);
        button.performClick();
        View panel = overlay(ScrollView.class);
        assertTrue(text(panel), text(panel).contains("应用包名：com.valretix.ads\nSDK版本：4.4.6\n渠道ID：CURRENT00000\n"));
        // The integration check of the app's checkTask.json: the classes, components, asset and resource are there;
        // the channel meta-data is not.
        TestSupport.waitFor("check result", 5000, () -> text(panel).contains("Splash : Valretix")
                && text(panel).contains("Channel\nMetaData缺失：MG_CHANNEL_ID"));
        find(panel, "缓存检测").performClick();
        assertTrue(text(panel), text(panel).contains("ValretixSplash[") && text(panel).contains("] 就绪"));
        find(panel, "调用详情").performClick();
        TestSupport.waitFor("load and show in the log", 5000, () -> text(panel).contains("\"eventType\":\"05\"")
                && text(panel).contains("\"blockId\":\"SPL1\",\"eventType\":\"01\""));
        activity.pause().stop().destroy();
    }
}
