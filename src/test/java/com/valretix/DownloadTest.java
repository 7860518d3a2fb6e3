package com.valretix;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An ad click opens its target; a download ad downloads the app, asks to install it and reports 41-44. */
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
        network(ConnectivityManager.TYPE_WIFI);
        TestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        ValretixAds.onAppExit();
        server.stop();
        // The tests of this class share the classes, and each test has folders of its own: forget the downloads in
        // progress and the FileProvider's folders, kept in statics.
        clearStatic(ApkDownloadService.class, "mDownloadMap");
        clearStatic(FileProvider.class, "sCache");
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    /** The first ad of the own exchange's answer under the key (adType or adType/blockId) of the data file (under the
     * app key, or the own exchange's key of the sample data). */
    private AdData.AdInfo ad(String dataFile, String key) throws Exception {
        return answer(dataFile, key).getAdInfos().get(0);
    }

    /** The own exchange's answer under the key of the data file, decoded. */
    private AdData answer(String dataFile, String key) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        JSONObject apps = new JSONObject(text.replace("{{host}}", server.url())).getJSONObject("apps");
        JSONObject dsp = apps.getJSONObject(TestSupport.APP_KEY).optJSONObject("dsp");
        JSONObject answer = (dsp != null ? dsp : apps.getJSONObject("demo-dsp-key").getJSONObject("dsp")).getJSONObject(key);
        AdData data = new AdData();
        data.decode(answer);
        return data;
    }

    /** Runs the service the SDK started, as the system would; it handles the intent on a thread of its own. */
    private ShadowService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(ApkDownloadService.class.getName(), intent.getComponent().getClassName());
        return shadowOf(Robolectric.buildIntentService(ApkDownloadService.class, intent).create().startCommand(0, 1).get());
    }

    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Puts the stand-in's app file at the path, as a parseable archive of the app. */
    private PackageInfo placeApk(File file) throws Exception {
        try (InputStream in = new URL(server.url() + "files/app.apk").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo archive = new PackageInfo();
        archive.packageName = APP;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
        return archive;
    }

    private int reports(String eventType, String adId) throws Exception {
        int n = 0;
        for (JSONObject report : TestSupport.reports(server)) {
            if (eventType.equals(report.optString("eventType")) && adId.equals(report.optString("adId"))) {
                n++;
            }
        }
        return n;
    }

    /** Asserts that the next started activity is the installer, opening the downloaded file through AdFileProvider. */
    private void assertInstallRequested(File file) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull("no install intent", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.valretix.ads.AdFileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor served = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(file.getName(), served.getString(served.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), served.getLong(served.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void downloadAdDownloadsInstallsAndReports() throws Exception {
        JumpHelper.getInstance().jump(activity, ad(DATA, "2"), "INT1");
        runStartedService();
        TestSupport.waitFor("download start 41", 10000, () -> reports("41", "ad-download") == 1);

        // The system's download manager fetches the file to where the request says, then broadcasts its completion.
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        Cursor cursor = dm.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(server.url() + "files/app.apk", shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(ValretixAdsConfig.AD_APK_ROOT_PATH, APP + ".apk").getCanonicalPath(), file.getCanonicalPath());
        PackageInfo archive = placeApk(file);
        // Meanwhile answers are decoded: each keeps its own ids.
        AdData download = answer(DATA, "2");
        assertEquals("bid-web", answer(DATA, "2/WEB1").getBidId());
        assertEquals("bid-download", download.getBidId());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstallRequested(file);
        TestSupport.waitFor("download end 42, install request 43", 10000,
                () -> reports("42", "ad-download") == 1 && reports("43", "ad-download") == 1);
        for (JSONObject report : TestSupport.reports(server)) {
            if (report.optString("eventType").startsWith("4")) {
                assertEquals("bid-download", report.optString("bidId"));
            }
        }

        // The user installs the app; the system announces it.
        shadowOf(app.getPackageManager()).installPackage(archive);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP));
        // Robolectric registers the manifest's receivers by their actions alone, so no intent with data matches them:
        // deliver it to the receivers of the action, as the system would.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED))) {
            receiver.onReceive(app, added);
        }
        TestSupport.waitFor("install 44", 10000, () -> reports("44", "ad-download") == 1);
    }

    /** Jump types 1, 2 and 3 open the store, the system browser and the in-app browser on the ad's target. */
    @Test
    public void storeBrowserAndInAppBrowserOpenTheTarget() throws Exception {
        // The ad's deep link is not used: its app is not installed.
        JumpHelper.getInstance().jump(activity, ad(DATA, "2/STORE1"), "INT1");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + APP, store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No app handles market links: the store's web page opens.
        String play = "https://play.google.com/store/apps/details?id=" + APP;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(play)), browser);
        shadowOf(app).checkActivities(true);
        JumpHelper.getInstance().jump(activity, ad(DATA, "2/STORE1"), "INT1");
        assertEquals(play, shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(false);

        AdData.AdInfo web = ad(StandInServer.DEFAULT_DATA, "2");
        assertEquals(AdData.JUMP_TYPE_SYSTEM_BROWSER, web.getBasicInfo().getJumpType());
        JumpHelper.getInstance().jump(activity, web, "INT1");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "landing/interstitial", view.getDataString());

        // The in-app browser covers the window with a page of the target, until its close button is pressed.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        int[] closed = new int[2];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed[1]++;
            }
        }, new IntentFilter(JumpHelper.ACTION_JUMP_CHANGE));
        JumpHelper.getInstance().jump(activity, ad(DATA, "2/WEB1"), "INT1", () -> closed[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children + 1, decor.getChildCount());
        ViewGroup page = (ViewGroup) decor.getChildAt(children);
        WebView webView = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof WebView) {
                webView = (WebView) page.getChildAt(i);
            }
        }
        assertEquals(server.url() + "landing/web", shadowOf(webView).getLastLoadedUrl());
        assertEquals(server.url() + "landing/web", ((EditText) page.findViewById(android.R.id.edit)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        page.findViewById(android.R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children, decor.getChildCount());
        assertArrayEquals(new int[]{1, 1}, closed);

        TestSupport.waitFor("store 12, browser 10, in-app browser 11", 10000, () -> reports("12", "ad-store") == 2
                && reports("10", "ad-interstitial") == 1 && reports("11", "ad-web") == 1);
    }

    /** An installed app opens by the ad's deep link, and is not downloaded again; no target URL, no jump. */
    @Test
    public void installedAppOpensByDeepLinkAndIsNotDownloaded() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = APP;
        shadowOf(app.getPackageManager()).installPackage(installed);
        AdData.AdInfo store = ad(DATA, "2/STORE1");
        JumpHelper.getInstance().jump(activity, store, "INT1");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("demoapp://open", open.getDataString());

        store.getBasicInfo().setTargetUrl("");
        JumpHelper.getInstance().jump(activity, store, "INT1");
        assertNull(shadowOf(app).getNextStartedActivity());

        // A download ad has no deep link: the service finds the app installed and downloads nothing.
        JumpHelper.getInstance().jump(activity, ad(DATA, "2"), "INT1");
        ShadowService service = runStartedService();
        TestSupport.waitFor("service done", 10000, service::isStoppedBySelf);
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** On a mobile network the download asks first; with none it does not start; it starts once per app, and again
     * after it failed; an app file downloaded before is installed at once. */
    @Test
    public void downloadAsksOnMobileStartsOnceAndInstallsAnEarlierFile() throws Exception {
        AdData.AdInfo download = ad(DATA, "2");
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        network(ConnectivityManager.TYPE_MOBILE);
        JumpHelper.getInstance().jump(activity, download, "INT1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        JumpHelper.getInstance().jump(activity, download, "INT1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        TestSupport.waitFor("download start 41", 10000, () -> reports("41", "ad-download") == 1);
        assertEquals(1, downloads.getRequestCount());

        network(ConnectivityManager.TYPE_WIFI);
        JumpHelper.getInstance().jump(activity, download, "INT1");
        ShadowService again = runStartedService();
        TestSupport.waitFor("service done", 10000, again::isStoppedBySelf);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在下载中: Demo App", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());

        // The download fails: the next tap starts it again.
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        Cursor cursor = dm.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        JumpHelper.getInstance().jump(activity, download, "INT1");
        runStartedService();
        TestSupport.waitFor("download start 41 again", 10000, () -> reports("41", "ad-download") == 2);
        assertEquals(2, downloads.getRequestCount());

        network(ConnectivityManager.TYPE_NONE);
        JumpHelper.getInstance().jump(activity, download, "INT1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("network error", ShadowToast.getTextOfLatestToast());

        // The app file lies where the service downloads to, from an earlier download.
        File file = new File(ValretixAdsConfig.AD_APK_ROOT_PATH, APP + ".apk");
        placeApk(file);
        network(ConnectivityManager.TYPE_WIFI);
        JumpHelper.getInstance().jump(activity, download, "INT1");
        ShadowService install = runStartedService();
        TestSupport.waitFor("service done", 10000, install::isStoppedBySelf);
        assertInstallRequested(file);
        assertEquals(2, downloads.getRequestCount());
        TestSupport.waitFor("install request 43", 10000, () -> reports("43", "ad-download") == 1);
    }
}
