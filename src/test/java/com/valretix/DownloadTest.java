package com.valretix;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.valretix.adutil.JumpHelper;
import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.parser.AdData;
import com.valretix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: an ad click opens its target; a download ad downloads the app, asks to install it and reports 41-44. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String DATA = "src/test/resources/data/download.json";
    private static final String APP = "com.example.demoapp";

    private StandInServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(DATA);
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        server.stop();
    }

    /** The first ad of the own exchange's answer under the key (adType or adType/blockId) of the data file. */
    private AdData.AdInfo ad(String dataFile, String key) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject(text.replace("{{host}}", server.url()))
                .getJSONObject("apps").getJSONObject(TestSupport.APP_KEY).getJSONObject("dsp").getJSONObject(key);
        AdData data = new AdData();
        data.decode(answer);
        return data.getAdInfos().get(0);
    }

    /** Runs the service the SDK started, as the system would. */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(ApkDownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(ApkDownloadService.class, intent).create().startCommand(0, 1);
    }

    private int reports(String eventType) throws Exception {
        int n = 0;
        for (JSONObject report : TestSupport.reports(server)) {
            if (eventType.equals(report.optString("eventType")) && "ad-download".equals(report.optString("adId"))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void downloadAdDownloadsInstallsAndReports() throws Exception {
        JumpHelper.getInstance().jump(activity, ad(DATA, "2"), "INT1");
        runStartedService();
        TestSupport.waitFor("download start 41", 10000, () -> reports("41") == 1);

        // The system's download manager fetches the file to where the request says, then broadcasts its completion.
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        Cursor cursor = dm.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(ValretixAdsConfig.AD_APK_ROOT_PATH, APP + ".apk").getCanonicalPath(), file.getCanonicalPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = APP;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull("no install intent", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.valretix.ads.AdFileProvider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(Paths.get(StandInServer.FILES, "app.apk")), Files.readAllBytes(file.toPath()));
        try (Cursor served = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(APP + ".apk", served.getString(served.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), served.getLong(served.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        TestSupport.waitFor("download end 42 and install request 43", 10000, () -> reports("42") == 1 && reports("43") == 1);

        // The user installs the app; the system announces it.
        shadowOf(app.getPackageManager()).installPackage(archive);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP));
        // Robolectric registers the manifest's receivers by their actions alone, so no intent with data matches them:
        // deliver it to the receivers of the action, as the system would.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED))) {
            receiver.onReceive(app, added);
        }
        TestSupport.waitFor("install 44", 10000, () -> reports("44") == 1);
    }
}
