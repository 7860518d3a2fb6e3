package com.valretix.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valretix.ValretixAds;
import com.valretix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example app under Robolectric against the config and stat server stand-in: the user grants the
 * permissions the SDK asks for, the app starts, and what the stand-in received is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The device's external storage is mounted and has free space.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
            // The developer's device is in dev mode (the marker file the SDK reads): the checker shows over the app.
            new File(Environment.getExternalStorageDirectory(), "mobgiaddev2.txt").createNewFile();
            Intent intent = new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_HOST, server.url());
            Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            settle(6000);
            // The system starts the activities the SDK asked for (the interstitial's AdxInterstitialActivity).
            for (Intent asked; (asked = shadowOf(app).getNextStartedActivity()) != null; ) {
                Robolectric.buildActivity(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked).setup();
            }
            settle(500);
            tapChecker();
            ValretixAds.onAppExit();
            ExampleActivity.print("exit: sdk ready = " + ValretixAds.isSdkReady());
            settle(1000);
            StringBuilder events = new StringBuilder();
            for (String report : server.bodies("/stat/")) {
                JSONObject json = new JSONObject(report);
                events.append(' ').append(json.optInt("adType")).append(':').append(json.optString("eventType"));
            }
            ExampleActivity.print("stand-in received " + server.requests().size() + " requests; reports (adType:event):" + events);
        } finally {
            server.stop();
        }
    }

    /** The developer taps the checker's "C" button over the app and reads the panel that opens. */
    static void tapChecker() throws InterruptedException {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof ImageView) {
                view.performClick();
                break;
            }
        }
        settle(500);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof ScrollView) {
                ExampleActivity.print("checker panel:\n" + text(view));
            }
        }
    }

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

    /** Lets the SDK's background work and the main looper run for a while, as a running app would. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
