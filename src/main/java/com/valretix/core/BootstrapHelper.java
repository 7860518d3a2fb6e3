/*
 * Brings the ad SDK up once per process and tears it down again. init checks permissions and free
 * external storage, starts a session, sets up reporting, cache folders, lifecycle and network
 * listeners and a heartbeat, then marks the SDK ready and reports the start. The single instance
 * also listens for app visibility: going to the background starts a one-minute countdown that
 * reports an exit and flags a session refresh, and coming back acts on that flag. release undoes
 * the setup and clears the ready flag so init can run again. State shared with the rest of the SDK
 * lives in static fields of ClientProperties and ValretixAdsConfig.
 */
package com.valretix.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.constant.Constants;
import com.valretix.common.utils.FileUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.app.AppVisibilityListener;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.app.NetworkReceiver;
import com.valretix.core.app.PermissionChecker;
import com.valretix.core.strategy.InsertAdStrategy;
import com.valretix.core.strategy.NativeAdStrategy;
import com.valretix.core.strategy.SplashAdStrategy;
import com.valretix.core.strategy.VideoAdStrategy;
import com.valretix.core.tasks.SessionHeartbeatTask;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK 进入的唯一通道，引导 SDK 一些必要的初始化操作。
 */
public final class BootstrapHelper implements AppVisibilityListener {

    private static final String TAG = "ValretixAds_BootstrapHelper";

    /**
     * SD卡最小空间，小于该值初始化失败
     */
    private static final long MIN_STORAGE_SPACE = 5L * 1024 * 1024;

    /**
     * Set true only at the end of a fully successful init, and false again on failure or at the
     * end of release; init and release both check it first so their work is not repeated.
     */
    private AtomicBoolean isSdkReady = new AtomicBoolean(false);

    /**
     * 刷新 Session 计时器
     */
    private CountDownTimer mSessionRefreshTimer;

    /**
     * Private so the only instance is the one held by InnerInstance.
     */
    private BootstrapHelper() {

    }

    /**
     * The JVM initializes InnerInstance on its first access, so the object is created once,
     * lazily, on the first call here.
     */
    public static BootstrapHelper get() {
        return InnerInstance.mInstance;
    }

    /**
     * The SDK's folder below the cache root, as ValretixAdsConfig gives it before any init.
     */
    private static final String AD_FOLDER = ValretixAdsConfig.AD_ROOT_PATH;

    public boolean isSdkReady() {
        return isSdkReady.get();
    }

    /**
     * 初始化 SDK。
     *
     * @param appKey   移动广告平台的 APP_KEY 值
     * @param callback 初始化的回调。
     */
    public void init(Context context, String appKey, final ValretixAds.InitCallback callback) {
        // A second init does no work but still reports success, so callers may call it repeatedly.
        if (isSdkReady.get()) {
            LogUtil.w(TAG, "ValretixAds is already initialized. Repeated initialization will do nothing.");
            if (null != callback) callback.onSuccess();
            return;
        }
        try {
            // Runs before any check so sApplicationContext and sAppKey are set for every step
            // below; they stay set even if a later check fails.
            ClientProperties.init(context.getApplicationContext(), appKey);
            // The permission and storage checks send their own error to the callback, so a false
            // result just returns with the SDK still not ready.
            if (!checkPermissions(context, callback)) {
                return;
            }
            if (!checkStorageSpace(callback)) {
                return;
            }
            // Starts a fresh session id and landing time before any report below is posted.
            ClientProperties.refreshSession();
            // 初始化缓存 PrefUtil
            PrefUtil.getInstance(ClientProperties.sApplicationContext, "ValretixAds");
            // 初始化上报
            initReportHelper();
            // Sets the cache paths and prunes old files; it does nothing if no cache root is
            // found.
            initStorageSpace();
            // The cast inside needs the context to be an Application; a failure there lands in the
            // catch below like any other step.
            registerLifecycleCallback();
            NetworkReceiver.register();
            SessionHeartbeatTask.execute();

            reportSdkInit();

            // Set last, so the flag is true only if every step above ran without throwing.
            isSdkReady.set(true);
        } catch (Throwable e) {
            // Any exception or error above leaves the SDK not ready and goes to onError instead of
            // onSuccess.
            isSdkReady.set(false);
            LogUtil.e(TAG, "Initialization failed! Error message is " + e.getMessage());
            if (null != callback) callback.onError(e);
            return;
        }
        // Kept outside the main try: its failures are swallowed and never block onSuccess.
        try {
            initOther(context);
        } catch (Throwable e) {
        }
        if (null != callback) callback.onSuccess();

    }

    /**
     * 检查必要的权限
     */
    private boolean checkPermissions(Context context, final ValretixAds.InitCallback callback) {
        // Checks stop at the first missing required permission, so at most one error is reported
        // per call.
        if (!PermissionChecker.checkInternetPermission(context)) {
            LogUtil.e(TAG, "Initialization failed! No INTERNET permission!");
            if (null != callback) callback.onError(new Throwable("No INTERNET permission!"));
            return false;
        }
        if (!PermissionChecker.checkPhoneStatePermission(context)) {
            LogUtil.e(TAG, "Initialization failed! No READ_PHONE_STATE permission!");
            if (null != callback) callback.onError(new Throwable("No READ_PHONE_STATE permission!"));
            return false;
        }
        if (!PermissionChecker.checkWriteExternalStoragePermission(context)) {
            LogUtil.e(TAG, "Initialization failed! No WRITE_EXTERNAL_STORAGE permission!");
            if (null != callback) callback.onError(new Throwable("No WRITE_EXTERNAL_STORAGE permission!"));
            return false;
        }
        if (!PermissionChecker.checkAccessNetworkStatePermission(context)) {
            LogUtil.e(TAG, "Initialization failed! No ACCESS_NETWORK_STATE permission!");
            if (null != callback) callback.onError(new Throwable("No ACCESS_NETWORK_STATE permission!"));
            return false;
        }
        // 其他权限只做检查，不影响初始化结果
        PermissionChecker.checkOtherIndispensablePermission(context);
        return true;
    }

    /**
     * 检查可用存储空间是否足够
     */
    private boolean checkStorageSpace(final ValretixAds.InitCallback callback) {
        // Fails when external storage is not mounted or has under 5,242,880 bytes (5 MiB) free;
        // for example 1,000 free blocks of 4,096 bytes give 4,096,000 bytes, which fails.
        if (!isSDCardEnable() || getSdCardFreeSpace() < MIN_STORAGE_SPACE) {
            LogUtil.e(TAG, "Initialization failed! No SD card or no storage space!");
            if (null != callback) callback.onError(new Throwable("No SD card or no storage space!"));
            return false;
        }
        return true;
    }


    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage counts as unavailable.
     */
    private static boolean isSDCardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free space is available blocks times block size; returns -1 when storage is not mounted.
     */
    private static long getSdCardFreeSpace() {
        if (isSDCardEnable()) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availableBlocks;
            long blockSize;
            // The long getters exist from API 18 on; older devices use the int getters, whose
            // results are held in long variables so the product does not overflow int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    private void initReportHelper() {
        ReportHelper.getInstance().init(ClientProperties.sApplicationContext, ClientProperties.sAppKey);
        // Both saved values present means an earlier run left an unsent exit record; it is posted
        // with its own time and session, then both keys are deleted so it is not sent twice.
        // PrefUtil must already be set up, which init does just before this call.
        if (PrefUtil.getInt("last_event_time") > 0
                && !TextUtils.isEmpty(PrefUtil.getString("last_session_id"))) {
            reportSdkExit(true);// 上一次的退出数据未上报，这里先补报退出数据
            PrefUtil.delete("last_event_time");
            PrefUtil.delete("last_session_id");
        }
    }

    /**
     * Posts the start event (type "15"); also called when a new session begins after a long stay
     * in the background.
     */
    private void reportSdkInit() {
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setEventType("15").setAdType(AdData.AD_TYPE_SDK);
        ReportHelper.getInstance().postReport(builder);
    }

    /**
     * Exit event with the builder's default time and session, used when the background countdown
     * ends.
     */
    private void reportSdkExit() {
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setEventType("18").setAdType(AdData.AD_TYPE_SDK);
        ReportHelper.getInstance().postReport(builder);
    }

    /**
     * With isLastTime true, the event carries the time and session id saved in preferences instead
     * of the defaults; release passes false.
     */
    private static void reportSdkExit(boolean isLastTime) {
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setEventType("18").setAdType(AdData.AD_TYPE_SDK);
        if (isLastTime) {
            builder.setEventTime(PrefUtil.getInt("last_event_time"));
            builder.setSessionId(PrefUtil.getString("last_session_id"));
        }
        ReportHelper.getInstance().postReport(builder);
    }

    /**
     * LifecycleManager receives both component and activity callbacks, and registering this object
     * makes it call onAppEnterInForeground and onAppEnterInBackground here.
     */
    private void registerLifecycleCallback() {
        ClientProperties.sApplicationContext.registerComponentCallbacks(LifecycleManager.get());
        ((Application) ClientProperties.sApplicationContext)
                .registerActivityLifecycleCallbacks(LifecycleManager.get());
        LifecycleManager.get().registerCallback(this);
    }

    /**
     * Reverses registerLifecycleCallback, removing this listener first.
     */
    private void unregisterLifecycleCallback() {
        LifecycleManager.get().unregisterCallback(this);
        ClientProperties.sApplicationContext.unregisterComponentCallbacks(LifecycleManager.get());
        ((Application) ClientProperties.sApplicationContext)
                .unregisterActivityLifecycleCallbacks(LifecycleManager.get());
    }

    /**
     * 初始化存储空间，创建各类广告存储目录，并根据时间戳清理过期的缓存文件；
     * Platform 目录下的文件全部删除。
     */
    private void initStorageSpace() {
        String root = getCacheRootPath();
        // Without a root no path is set, so the config paths keep their earlier values.
        if (TextUtils.isEmpty(root)) {
            return;
        }
        // This sets the static path to the cache root plus the SDK's folder. Every subdirectory
        // below derives from the result, so this line must run first.
        ValretixAdsConfig.AD_ROOT_PATH = root + AD_FOLDER;
        // Every sub-path ends in "/", and the Platform folder is nested inside the Native folder.
        ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Interstitial/";
        ValretixAdsConfig.AD_SPLASH_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Splash/";
        ValretixAdsConfig.AD_VIDEO_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Video/";
        ValretixAdsConfig.AD_HTML_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Html/";
        ValretixAdsConfig.AD_NATIVE_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Native/";
        ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH = ValretixAdsConfig.AD_NATIVE_ROOT_PATH + "Platform/";
        ValretixAdsConfig.AD_APK_ROOT_PATH = ValretixAdsConfig.AD_ROOT_PATH + "Apk/";

        LogUtil.d(TAG, "AD_ROOT_PATH: " + ValretixAdsConfig.AD_ROOT_PATH);
        LogUtil.d(TAG, "AD_INTERSTITIAL_ROOT_PATH: " + ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH);
        LogUtil.d(TAG, "AD_SPLASH_ROOT_PATH: " + ValretixAdsConfig.AD_SPLASH_ROOT_PATH);
        LogUtil.d(TAG, "AD_VIDEO_ROOT_PATH: " + ValretixAdsConfig.AD_VIDEO_ROOT_PATH);
        LogUtil.d(TAG, "AD_HTML_ROOT_PATH: " + ValretixAdsConfig.AD_HTML_ROOT_PATH);
        LogUtil.d(TAG, "AD_NATIVE_ROOT_PATH: " + ValretixAdsConfig.AD_NATIVE_ROOT_PATH);
        LogUtil.d(TAG, "AD_NATIVE_PLATFORM_PATH: " + ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH);
        LogUtil.d(TAG, "AD_APK_ROOT_PATH: " + ValretixAdsConfig.AD_APK_ROOT_PATH);

        // Each folder is created if missing, before the cleanup below lists it.
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_VIDEO_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_HTML_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_SPLASH_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_NATIVE_ROOT_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH);
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_APK_ROOT_PATH);


        // Ad folders are pruned by file age, while Platform, handled last, is emptied regardless
        // of age.
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH, false));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_VIDEO_ROOT_PATH, false));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_HTML_ROOT_PATH, true));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_SPLASH_ROOT_PATH, false));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_NATIVE_ROOT_PATH, false));
        deleteFileByTimeStamp(FileUtil.listFilesInDir(ValretixAdsConfig.AD_APK_ROOT_PATH, false));
        FileUtil.deleteFilesInDir(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH);
    }

    @NonNull
    private String getCacheRootPath() {
        // Prefers the app's external files dir when it exists as a directory, otherwise falls back
        // to internal storage.
        Context context = ClientProperties.sApplicationContext;
        File root = context
                .getExternalFilesDir(null);
        if (null != root && root.isDirectory()) {// 获取外部存储(没有则创建)
            return root.getAbsolutePath();
        }
        root = context.getFilesDir();
        return root.getAbsolutePath();
    }

    /**
     * 根据缓存的时间戳，删除超过 7 天未修改的文件
     *
     * @param listFiles 缓存文件列表
     */
    private static void deleteFileByTimeStamp(List<File> listFiles) {
        // Read once, so every file is compared against the same instant.
        long endCacheTime = System.currentTimeMillis();
        if (null == listFiles || listFiles.isEmpty()) {
            return;
        }
        for (File f : listFiles) {
            // Entries that are not plain files are skipped.
            if (f.isFile()) {
                long currentFileTimeLastModify = f.lastModified();
                long duration = endCacheTime - currentFileTimeLastModify;
                // 604,800,000 ms is 7 × 24 × 3600 × 1000; a file last modified 8 days ago gives
                // 691,200,000 and is deleted, one modified 6 days ago is kept.
                if (duration <= 604800000L) {
                    continue;
                }
                // Errors on one file are caught so the loop goes on with the rest.
                try {
                    byte[] deletePath = f.getPath().getBytes();
                    if (!f.delete()) {
                        LogUtil.w(TAG, "delete failed: " + new String(deletePath, "UTF-8"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads a class named by a Constants value through this class's loader and calls its static
     * method named Constants.INIT with the application context and a Constants key; any failure,
     * such as the class being absent, is ignored.
     */
    private void initOther(Context context) {
        try {
            Class<?> aClass = getClass().getClassLoader().loadClass(Constants.CLASS_NAME_SKEY.toString());
            Method method = aClass.getDeclaredMethod(Constants.INIT, new Class[]{Context.class, String.class});
            method.invoke(null, context.getApplicationContext(), Constants.KEY_OTHER_SKEY);
        } catch (Throwable e) {
        }
    }


    @Override
    public void onAppEnterInForeground() {
        // A null timer means no countdown is running, so returning to the foreground does nothing.
        if (null != mSessionRefreshTimer) {
            mSessionRefreshTimer.cancel();
            mSessionRefreshTimer = null;
            LogUtil.i(TAG, "enter foreground stop count down.");
            // The flag is set only when the full countdown finished, so a quick return keeps the
            // old session; after a longer absence a new session is made, the report map cleared
            // and a new start event posted.
            if (LifecycleManager.get().isNeedRefreshSession()) { // 判断是否需要刷新 Session
                LogUtil.i(TAG, "start to refresh UI.");
                ClientProperties.refreshSession();
                ReportHelper.getInstance().clearMap();
                reportSdkInit();
                LifecycleManager.get().setNeedRefreshSession(false);
            }
        }
    }

    @Override
    public void onAppEnterInBackground() {
        // Counts down 60,000 ms with a tick every 5,000 ms, and ticks only log; if the app stays
        // in the background the whole minute, onFinish posts an exit event and flags the session
        // for refresh on the next foreground.
        mSessionRefreshTimer = new CountDownTimer(60000, 5000) {
            @Override
            public void onTick(long l) {
                LogUtil.v(TAG, "SessionRefreshTimer#onTicker");
            }

            @Override
            public void onFinish() {
                reportSdkExit();
                LifecycleManager.get().setNeedRefreshSession(true);
                LogUtil.i(TAG, "End of countdown, you need to refresh UI.");
            }
        }.start();
    }

    /**
     * 释放 SDK 占用的所有资源。
     */
    public void release() {
        // Without a finished init there is nothing to release.
        if (!isSdkReady.get()) {
            return;
        }
        LogUtil.d(TAG, "Release ValretixAds resource.");
        // The exit is reported live here, so the saved exit record is deleted to keep the next
        // init from posting it again.
        reportSdkExit(false);
        PrefUtil.delete("last_event_time");
        PrefUtil.delete("last_session_id");
        if (null != mSessionRefreshTimer) {
            mSessionRefreshTimer.cancel();
            mSessionRefreshTimer = null;
        }
        // 释放闪屏
        SplashAdStrategy.get().release();
        // 释放插屏
        InsertAdStrategy.get().release();
        // 释放视频广告
        VideoAdStrategy.get().release();
        // 释放 native 广告
        NativeAdStrategy.get().release();
        // Listeners are removed before ClientProperties is cleared, and the ready flag drops last
        // so a new init starts from scratch.
        unregisterLifecycleCallback();
        NetworkReceiver.unregister();
        LifecycleManager.get().release();
        SessionHeartbeatTask.cancel();
        ClientProperties.onDestroy();
        isSdkReady.set(false);
    }

    /**
     * Holder class for the lazily created single instance.
     */
    protected static class InnerInstance {
        static final BootstrapHelper mInstance = new BootstrapHelper();
    }

}
