/*
 * Runs one video ad end to end through a single shared instance. init stores the listener, a weak
 * reference to the activity, the application context and the app key, then registers the instance
 * in ClientProperties.sdkMap. loadAd requests config through AdConfigManager. When the config
 * arrives, the first AdInfo is reported and handed to AdxCacheManager to download, and a finished
 * download fires onAdLoaded. show checks the network and the cached files, then starts
 * AdxVideoActivity. onMessageReceived reruns the sync or the download when connectivity returns.
 * init must run first, because the other methods read mAppContext and mActivity.
 */
package com.valretix.adx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.cache.AdxCacheManager;
import com.valretix.adx.listener.AdxAdListener;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.VideoConfigManager;
import com.valretix.listener.AdConfigRequestListener;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * AdxAdVideoSDK
 */
public class AdxAdVideoSDK {

    private static final String TAG = "ValretixAds_AdxAdVideoSDK";

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static AdxAdVideoSDK INSTANCE;

    private VideoConfigManager mVideoConfigManager;
    /**
     * First ad of the latest config. downloadAd sets it and getCacheReady reads it, so it stays
     * null until a config has been received.
     */
    private AdData.AdInfo mAdInfo;
    /**
     * Weak, so the SDK does not keep the activity alive. Callbacks pass mActivity.get(), which can
     * return null once the activity is collected.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Application context, used for network checks, the video intent and the download. It stays
     * null until init gets a non-null activity, and until then getCacheReady returns false.
     */
    private Context mAppContext;
    private AdConfigRequestListener mConfigRequestListener;
    private AdxAdListener mAdxAdListener;
    /**
     * Set to true on the first init and never cleared in this class.
     */
    private boolean isInit;
    private String mAppKey;

    private AdxAdVideoSDK() {

    }

    /**
     * The method itself is synchronized, so the inner block takes the same class lock again. The
     * null checks make sure only one instance is ever built.
     */
    public static synchronized AdxAdVideoSDK getInstance() {
        if (null == INSTANCE) {
            synchronized (AdxAdVideoSDK.class) {
                if (null == INSTANCE) {
                    INSTANCE = new AdxAdVideoSDK();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * init the video SDK
     */
    public void init(Activity activity, String appKey, AdxAdListener listener) {
        // The listener is stored first so that failures caused by bad arguments still reach the
        // caller.
        LogUtil.i(TAG, "----------AdxAdVideoSDK init----------");
        mAdxAdListener = listener;
        // A null activity reports ACTIVITY_ERROR, passing the previously stored activity if there
        // is one, and returns before anything is registered.
        if (null == activity) {
            LogUtil.e(TAG, "activity error!!!");
            onAdFailed(null == mActivity ? null : mActivity.get(), "", ValretixAdsError.ACTIVITY_ERROR);
            return;
        } else {
            mActivity = new WeakReference<>(activity);
            mAppContext = activity.getApplicationContext();
        }
        // An empty key reports BLOCKID_ERROR but init carries on, so any earlier key is kept and
        // the instance is still registered.
        if (TextUtils.isEmpty(appKey)) {
            LogUtil.e(TAG, "appkey error!!!");
            onAdFailed(mActivity.get(), "", ValretixAdsError.BLOCKID_ERROR);
        } else {
            mAppKey = appKey;
        }
        // Publishes this instance under the key "dspvideo" in the shared client map.
        ClientProperties.sdkMap.put("dspvideo", this);
        if (!isInit) {
            isInit = true;
        }
    }

    /**
     * loadAd
     */
    public void loadAd() {
        // Only starts the config sync. The result arrives later, as onAdLoaded after a download or
        // as onAdFailed.
        syncConfig();
    }

    /**
     * show
     */
    public void show(final Activity activity, final String blockId) {
        long start = System.currentTimeMillis();
        LogUtil.i(TAG, "----------AdxAdVideoSDK show----------");
        // Offline play fails at once with onPlayFailed, before the cache is checked.
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            LogUtil.w(TAG, "getCacheReady network connection failed");
            onPlayFailed(activity, blockId);
            return;
        }
        // Playing needs both the files on disk and a video AdInfo held by AdxCacheManager. If
        // either is missing, onPlayFailed is called.
        if (getCacheReady(activity)) {
            if (null != AdxCacheManager.getInstance().getVideoAdInfoCache()) {
                // The activity is started on the UI thread from the stored mActivity, not from the
                // activity argument. If that reference has been collected, the code only logs and
                // sends no callback.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (null != mActivity.get()) {
                            Intent intent = new Intent(mAppContext, AdxVideoActivity.class);
                            // The block id travels to AdxVideoActivity as the extra
                            // "extra_block_id".
                            intent.putExtra("extra_block_id", blockId);
                            mActivity.get().startActivity(intent);
                        } else {
                            LogUtil.e(TAG, "The current activity is destroyed.");
                        }
                    }
                });
            } else {
                onPlayFailed(activity, blockId);
            }
        } else {
            onPlayFailed(activity, blockId);
        }
        LogUtil.d(TAG, "show time 1-->" + (System.currentTimeMillis() - start));
    }

    /**
     * check the ad cache
     */
    public boolean getCacheReady(Activity activity) {
        LogUtil.i(TAG, "----------AdxAdVideoSDK getCacheReady----------");
        // Returns true only when init has run, the network is up, mAdInfo is set, both URLs are
        // non-empty and the expected cache files exist.
        if (null == mAppContext) {
            return false;
        }
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            LogUtil.w(TAG, "getCacheReady network connection failed");
            return false;
        }
        if (null == mAdInfo) {
            LogUtil.w(TAG, "adconfig is null");
            return false;
        }
        String videoUrl = mAdInfo.getExtraInfo().getVideoUrl();
        String htmlUrl = mAdInfo.getExtraInfo().getHtmlUrl();
        if (TextUtils.isEmpty(videoUrl)
                || TextUtils.isEmpty(htmlUrl)) {
            LogUtil.w(TAG, "videoUrl or htmlUrl is null");
            return false;
        }
        try {
            // The file name is the text after the last '/'. For example, "a/b/clip.mp4" gives
            // "clip.mp4" under AD_VIDEO_ROOT_PATH. With no '/', lastIndexOf returns -1, so the
            // index is 0 and the whole URL is used as the name.
            String videoName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
            File videoCache = new File(ValretixAdsConfig.AD_VIDEO_ROOT_PATH + videoName);
            // A ".zip" html URL also needs its archive file under AD_HTML_ROOT_PATH. Any other
            // html URL needs only the video file.
            if (htmlUrl.endsWith(".zip")) {
                String htmlName = htmlUrl.substring(htmlUrl.lastIndexOf("/") + 1);
                File htmlCache = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH + htmlName);
                if (videoCache.exists() && htmlCache.exists()) {
                    return true;
                }
            } else {
                if (videoCache.exists()) {
                    return true;
                }
            }

        } catch (Exception e) {
            // Any exception while building paths is printed, and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * sync config
     */
    private void syncConfig() {
        // A new listener replaces the old one on each sync. onFinished reads the parsed data from
        // the video processor.
        mConfigRequestListener = new AdConfigRequestListener() {
            @Override
            public void onFinished(String blockId) {
                AdData adData = getConfigProcessor().getAdData();
                // Missing data, an empty ad list or a null first ad reports CONFIG_DATA_ERROR
                // straight to the listener and stops without a report or download.
                if (null == adData || null == adData.getAdInfos() || adData.getAdInfos().isEmpty() || null == adData.getAdInfos().get(0)) {
                    if (null != mAdxAdListener) {
                        mAdxAdListener.onAdFailed(mActivity.get(), blockId, ValretixAdsError.CONFIG_DATA_ERROR);
                    }
                    return;
                }
                // Builds an event "02" report for this block and bid id. AdxReportHelper adds
                // extra fields before the report is posted, and the download starts after that.
                ReportHelper.Builder builder = new ReportHelper.Builder().setSspType(ValretixAdsConfig.TYPE_ADX)
                        .setAdType(AdData.AD_TYPE_VIDEO)
                        .setBlockId(blockId)
                        .setEventType("02")
                        .setBidId(adData.getBidId());
                builder = AdxReportHelper.addExtraInfo(AdData.AD_TYPE_VIDEO, builder);
                ReportHelper.getInstance().postReport(builder);
                downloadAd(adData);
            }
        };
        // Requests the ADX video config for mAppKey. Completion comes back through
        // mConfigRequestListener.onFinished.
        AdConfigManager.getInstance().syncConfig(ValretixAdsConfig.TYPE_ADX, AdData.AD_TYPE_VIDEO, mAppKey, null, null, mConfigRequestListener);
    }

    /**
     * get config processor
     */
    public VideoConfigManager getConfigProcessor() {
        // Looks up and casts the video processor lazily. If the lookup returns null, nothing is
        // cached and the next call tries again.
        if (null == mVideoConfigManager) {
            mVideoConfigManager = (VideoConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_VIDEO, null);
        }
        return mVideoConfigManager;
    }

    /**
     * downloadAd
     */
    private void downloadAd(AdData adData) {
        // Only the first AdInfo is used. A null entry reports ADINFO_ERROR.
        mAdInfo = adData.getAdInfos().get(0);
        if (null == mAdInfo) {
            onAdFailed(mActivity.get(), "", ValretixAdsError.ADINFO_ERROR);
            return;
        }
        // jump types 0 and 7 are only downloaded with a deep link or an app that is not installed yet
        if ((AdData.JUMP_TYPE_SLIENT_DOWNLOAD != mAdInfo.getBasicInfo().getJumpType()
                && AdData.JUMP_TYPE_NOTIFICATION != mAdInfo.getBasicInfo().getJumpType())
                || !TextUtils.isEmpty(mAdInfo.getBasicInfo().getDeepLink())
                || (!TextUtils.isEmpty(mAdInfo.getBasicInfo().getPackageName()) && !ContextUtil.isApplicationInstalled(ClientProperties.sApplicationContext, mAdInfo.getBasicInfo().getPackageName()))) {
            // Example: a jump type of 0 or 7 with no deep link and a package that is already
            // installed goes to the else branch and reports AD_INSTALLED. The same happens when
            // the package name is empty. Any other jump type always downloads.
            AdxCacheManager.getInstance().startDownload(mAppContext, mAdInfo, new DownloadListener() {
                @Override
                public void onDownloadStarted() {
                }

                @Override
                public void onDownloadProcess(double progress, long total) {
                }

                @Override
                public void onDownloadCompleted() {
                    // Completion reports loaded with an empty block id. show later confirms the
                    // files from disk before playing.
                    onAdLoaded(mActivity.get(), "");
                }

                @Override
                public void onDownloadFailed(String errorMessage) {
                    LogUtil.d(TAG, "onDownloadFailed-->" + errorMessage);
                    // Every download failure is reported as IMAGE_DOWNLOAD_FAILED, whatever the
                    // error message says.
                    onAdFailed(mActivity.get(), "", ValretixAdsError.IMAGE_DOWNLOAD_FAILED);
                }
            });
        } else {
            LogUtil.d(TAG, "The app " + mAdInfo.getBasicInfo().getPackageName() + " is installed.");
            onAdFailed(mActivity.get(), "", ValretixAdsError.AD_INSTALLED);
        }
    }

    /**
     * onMessageReceived
     */
    public void onMessageReceived(String action) {
        // A null action is logged and ignored.
        if (null == action) {
            LogUtil.w(TAG, "onMessageReceived params error!!!");
            return;
        }
        // Only a connectivity change seen while the network is connected triggers any work.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                && NetworkUtil.isConnected(mAppContext)) {
            VideoConfigManager configManager = getConfigProcessor();
            // With no processor or no cached video AdInfo, a full config sync runs again.
            // Otherwise the existing config is reused and downloadAd runs again.
            if (null == configManager || null == AdxCacheManager.getInstance().getVideoAdInfoCache()) {
                LogUtil.i(TAG, "Have network, syncConfig");
                syncConfig();
            } else {
                LogUtil.i(TAG, "Have network, have config, downloadVideoAd");
                AdData adData = getConfigProcessor().getAdData();
                if (null == adData) {
                    return;
                }
                downloadAd(adData);
            }
        }
    }

    /**
     * onDestroy
     */
    public void onDestroy() {

    }

    /**
     * Each forwarder checks the listener for null, so events raised before init sets a listener
     * are dropped without error.
     */
    protected void onAdFailed(Activity activity, String blockId, ValretixAdsError errorInfo) {
        if (null != mAdxAdListener) {
            mAdxAdListener.onAdFailed(activity, blockId, errorInfo);
        }
    }

    protected void onAdShow(Activity activity, String blockId) {
        if (null != mAdxAdListener) {
            mAdxAdListener.onAdShow(activity, blockId);
        }
    }

    void onAdReward(Activity activity, String blockId) {
        if (null != mAdxAdListener) {
            mAdxAdListener.onAdReward(activity, blockId);
        }
    }

    protected void onAdClick(Activity activity, String blockId) {
        if (null != mAdxAdListener) {
            mAdxAdListener.onAdClick(activity, blockId);
        }
    }

    protected void onAdClose(Activity activity, String blockId) {
        if (null != mAdxAdListener) {
            mAdxAdListener.onAdClose(activity, blockId);
        }
    }

    protected void onPlayFailed(Activity activity, String blockId) {
        if (null != mAdxAdListener) {
            mAdxAdListener.onPlayFailed(activity, blockId);
        }
    }

    /**
     * Only the download-completed callback in downloadAd calls this, so loaded is reported only
     * after the ad files have been fetched.
     */
    private void onAdLoaded(Activity activity, String blockId) {
        if (null != mAdxAdListener) {
            mAdxAdListener.onAdLoaded(activity, blockId);
        }
    }
}
