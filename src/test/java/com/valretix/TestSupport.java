package com.valretix;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.valretix.stubs.StandInServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server the SDK's hosts point at, the user's permission grants, and waiting for the
 * SDK's background work while the main looper runs.
 */
public final class TestSupport {

    public static final String APP_KEY = "demo-app-key";

    private TestSupport() {
    }

    /** Starts the stand-in on the given data file and points the SDK's config and stat hosts at it. */
    public static StandInServer startServer(String dataFile) throws Exception {
        if (Boolean.getBoolean("valretix.log")) {
            ShadowLog.stream = System.out;
        }
        StandInServer server = new StandInServer(new File(dataFile)).start();
        ValretixAdsConfig.CONFIG_HOST = server.url();
        ValretixAdsConfig.STAT_HOST = server.url() + "stat/";
        return server;
    }

    /** The user grants the runtime permissions the SDK checks; the device's storage has free space. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets background work and the main looper run for a while. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the SDK's loading has settled: the stand-in hears nothing for a second. An app shows an ad some time
     * after it loaded; a reload still in flight makes the platform not ready for a moment.
     */
    public static void waitForQuiet(StandInServer server) throws Exception {
        final int[] heard = {-1};
        final long[] quietSince = {0};
        waitFor("a quiet second", 30000, () -> {
            int now = server.requests().size();
            if (now != heard[0]) {
                heard[0] = now;
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 1000;
        });
    }

    /** The reports the stat stand-in received. */
    public static List<JSONObject> reports(StandInServer server) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String body : server.bodies("/stat/")) {
            out.add(new JSONObject(body));
        }
        return out;
    }

    /** The number of reports of the event (and ad type, unless negative) the stat stand-in received. */
    public static int reportCount(StandInServer server, String eventType, int adType) throws Exception {
        int n = 0;
        for (JSONObject report : reports(server)) {
            if (eventType.equals(report.optString("eventType")) && (adType < 0 || report.optInt("adType") == adType)) {
                n++;
            }
        }
        return n;
    }

    /** Starts the SDK with the demo app key and waits for its callback; fails on an error. */
    public static void initSdk() throws Exception {
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        ValretixAds.init(RuntimeEnvironment.getApplication(), APP_KEY, new ValretixAds.InitCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(Throwable throwable) {
                error[0] = throwable;
                done[0] = true;
            }
        });
        waitFor("init", 10000, () -> done[0]);
        if (error[0] != null) {
            throw new AssertionError("init failed: " + error[0].getMessage(), error[0]);
        }
    }
}
