package com.valretix;

import android.os.Environment;
import android.widget.ImageView;

import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The checker built without the overlay permission: in a JVM of its own, as the checker is built once per
 * process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckerTest.OverlayGate.class)
public class CheckerWithoutOverlayTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(CheckerTest.DATA);
        TestSupport.grantPermissions();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    @Test
    public void withoutOverlayPermissionInitSucceedsAndTheCheckerDoesNotShow() throws Exception {
        // The developer's device is in dev mode (the marker file), but the user did not let the app draw overlays.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mobgiaddev2.txt").createNewFile());
        TestSupport.initSdk();
        assertTrue(ValretixAdsConfig.DEV_MODE_2 && ValretixAds.isSdkReady());
        CheckerTest.splash();
        assertNull(CheckerTest.overlay(ImageView.class));
    }
}
