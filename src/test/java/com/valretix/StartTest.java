package com.valretix;

import com.valretix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start and stop the SDK. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(StandInServer.DEFAULT_DATA);
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** Records the outcome of one init. */
    private static class Result implements ValretixAds.InitCallback {
        int successes;
        Throwable error;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onError(Throwable throwable) {
            error = throwable;
        }
    }

    @Test
    public void initReportsStartAndExitReportsEnd() throws Exception {
        TestSupport.grantPermissions();
        Result result = new Result();
        ValretixAds.init(RuntimeEnvironment.getApplication(), TestSupport.APP_KEY, result);
        TestSupport.waitFor("init", 5000, () -> result.successes == 1);
        assertNull(result.error);
        assertTrue(ValretixAds.isSdkReady());
        assertTrue(new File(ValretixAdsConfig.AD_VIDEO_ROOT_PATH).isDirectory());
        assertTrue(new File(ValretixAdsConfig.AD_APK_ROOT_PATH).isDirectory());
        TestSupport.waitFor("init event 15", 5000, () -> TestSupport.reportCount(server, "15", 0) == 1);

        ValretixAds.onAppExit();
        assertFalse(ValretixAds.isSdkReady());
        TestSupport.waitFor("exit event 18", 5000, () -> TestSupport.reportCount(server, "18", 0) == 1);
    }

    @Test
    public void repeatedInitSucceedsWithoutStartingAgain() throws Exception {
        TestSupport.grantPermissions();
        Result result = new Result();
        ValretixAds.init(RuntimeEnvironment.getApplication(), TestSupport.APP_KEY, result);
        ValretixAds.init(RuntimeEnvironment.getApplication(), TestSupport.APP_KEY, result);
        TestSupport.waitFor("two successes", 5000, () -> result.successes == 2);
        TestSupport.waitFor("init event 15", 5000, () -> TestSupport.reportCount(server, "15", 0) > 0);
        TestSupport.settle(500);
        assertEquals(1, TestSupport.reportCount(server, "15", 0));
    }

    @Test
    public void restartAfterExitKeepsTheCacheFolders() throws Exception {
        TestSupport.grantPermissions();
        TestSupport.initSdk();
        String videoPath = ValretixAdsConfig.AD_VIDEO_ROOT_PATH;
        ValretixAds.onAppExit();
        TestSupport.initSdk();
        assertEquals(videoPath, ValretixAdsConfig.AD_VIDEO_ROOT_PATH);
    }

    @Test
    public void badArgumentsAndMissingPermissionReachOnError() throws Exception {
        Result nullContext = new Result();
        ValretixAds.init(null, TestSupport.APP_KEY, nullContext);
        assertEquals("The parameter 'appContext' can not be null!", nullContext.error.getMessage());

        Result emptyKey = new Result();
        ValretixAds.init(RuntimeEnvironment.getApplication(), "", emptyKey);
        assertEquals("The parameter 'appKey' can not be empty!", emptyKey.error.getMessage());

        Result noPermission = new Result();
        ValretixAds.init(RuntimeEnvironment.getApplication(), TestSupport.APP_KEY, noPermission);
        assertEquals("No READ_PHONE_STATE permission!", noPermission.error.getMessage());
        assertFalse(ValretixAds.isSdkReady());
        assertEquals(0, nullContext.successes + emptyKey.successes + noPermission.successes);
    }
}
