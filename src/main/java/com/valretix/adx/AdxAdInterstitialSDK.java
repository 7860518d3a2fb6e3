/*
 * Manages one interstitial ad from the ADX source as a process-wide singleton. init stores the
 * application context, app key and listener, and puts this instance into ClientProperties.sdkMap
 * under "dspinterstitial". loadAd asks AdConfigManager for the interstitial config; when it
 * arrives, the first ad is reported with event "02" and handed to AdxCacheManager.startDownload.
 * show checks the network and that the ad's first image exists on disk, then starts
 * AdxInterstitialActivity on the main thread. The onAd* methods report show, click and close
 * ("05", "06", "07") and forward them to the listener, and mAdInfo is the state that downloadAd
 * writes and the readiness check reads.
 */
package com.valretix.adx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.cache.AdxCacheManager;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.listener.AdConfigRequestListener;
import com.valretix.listener.InterstitialAdEventListener;

import java.io.File;

/**
 * 插屏广告的SDK类
 */
public class AdxAdInterstitialSDK {

    private static final String TAG = "ValretixAds_AdxAdInterstitialSDK";

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AdxAdInterstitialSDK INSTANCE;

    /**
     * Application context, null until an init call gets a non-null context; show and downloadAd
     * pass it on as it is.
     */
    private Context mContext;

    /**
     * The ad picked by the last downloadAd call; it stays set even if its download is skipped or
     * fails, so readiness is judged by the image file on disk.
     */
    private AdData.AdInfo mAdInfo;

    private InterstitialAdEventListener mInterstitialAdEventListener;

    /**
     * Bound to the main looper so show can move the activity start off background threads.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    // 插屏配置获取结束的回调
    private AdConfigRequestListener mConfigRequestListener;

    // 插屏配置管理器
    private InterstitialConfigManager mInterstitialConfigManager;

    /**
     * Keeps its earlier value, or null, when init gets an empty key; syncConfig sends it
     * unchanged.
     */
    private String mAppKey;

    private boolean isInit;

    /**
     * Private so the only instance comes from getInstance.
     */
    private AdxAdInterstitialSDK() {

    }

    public static AdxAdInterstitialSDK getInstance() {

        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from creating two instances.
        if (null == INSTANCE) {
            synchronized (AdxAdInterstitialSDK.class) {
                if (null == INSTANCE) {
                    INSTANCE = new AdxAdInterstitialSDK();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * 初始化插屏sdk相关
     *
     * @param context                      上下文环境Context
     * @param appKey                       APPKEY
     * @param interstitialAdEventListener  插屏广告的状态监听
     */
    public void init(final Context context,
                     final String appKey,
                     final InterstitialAdEventListener interstitialAdEventListener) {

        LogUtil.i(TAG, "----------AdxAdInterstitialSDK init----------");

        // Stored before validation so the failures of this same call can be reported to it.
        mInterstitialAdEventListener = interstitialAdEventListener;

        if (null == context) {
            LogUtil.e(TAG, "Adx insert ads init error, context is null!");

            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed("",
                        ValretixAdsError.INTERNAL_ERROR,
                        "Adx insert ads init error, context is null!");
            }
            return;
        }

        // The application context is kept so the long-lived singleton does not hold the caller's
        // activity.
        mContext = context.getApplicationContext();

        // An empty key is reported, but init still registers the instance and sets isInit.
        if (TextUtils.isEmpty(appKey)) {
            LogUtil.e(TAG, "Adx insert ads init error, app key is empty!");

            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed("",
                        ValretixAdsError.APPKEY_ERROR,
                        "Adx insert ads init error, app key is empty!");
            }
        } else {
            mAppKey = appKey;
        }

        // Each init call puts this singleton under the key "dspinterstitial" again.
        ClientProperties.sdkMap.put("dspinterstitial", this);

        if (!isInit) {
            isInit = true;
        }

    }

    /**
     * 查询缓存中是否有广告
     *
     * @return  结果
     */
    public boolean getCacheReady() {

        LogUtil.i(TAG, "----------AdxAdInterstitialSDK getCacheReady----------");

        // No ad has been loaded yet, so nothing can be shown.
        if (null == mAdInfo) {
            LogUtil.d(TAG, "mAdInfo is null");
            return false;
        }

        // Only the first image URL counts; a null or empty list means not ready.
        if (null == mAdInfo.getExtraInfo().getImgUrls()
                || mAdInfo.getExtraInfo().getImgUrls().size() < 1) {
            LogUtil.e(TAG, "imgUrls is error");
            return false;
        }
        String urlStr = mAdInfo.getExtraInfo().getImgUrls().get(0);

        if (!TextUtils.isEmpty(urlStr)) {
            // Ready means a file with the name IdsUtil.getFileAllNameByUrl derives from the URL
            // exists under the interstitial root path, whatever state the download listener
            // reported.
            return isImageFileExist(IdsUtil.getFileAllNameByUrl(urlStr));
        }

        // An empty first URL gives no file name to check.
        return false;
    }

    /**
     * 显示插屏广告
     *
     * @param activity   显示广告的activity
     * @param blockId    广告源
     */
    public void show(final Activity activity, final String blockId) {

        LogUtil.i(TAG, "----------AdxAdInterstitialSDK show----------");

        // Checks run in a fixed order: a null activity gives ACTIVITY_ERROR, no network gives
        // NETWORK_ERROR even when the image is cached, and a missing file gives INTERNAL_ERROR;
        // each failure starts nothing.
        if (null != activity) {
            if (!ContextUtil.isNetworkConnected(mContext)) {
                LogUtil.w(TAG, "getCacheReady network connection failed");
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdFailed(blockId,
                            ValretixAdsError.NETWORK_ERROR,
                            "AdxAdInterstitialSDK show network error!!!");
                }
                return;
            }

            if (getCacheReady()) {
                // On a background thread the start is posted, so the activity opens after show has
                // returned.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    //在主线程直接展示广告
                    startAdxInsertActivity(activity, blockId);
                } else {
                    //非主线程，插到主线程消息队列展示广告
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startAdxInsertActivity(activity, blockId);
                        }
                    });
                }
            } else if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(blockId,
                        ValretixAdsError.INTERNAL_ERROR,
                        "AdxAdInterstitialSDK show getCacheReady false");
            }
        } else {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(blockId,
                        ValretixAdsError.ACTIVITY_ERROR,
                        "AdxAdInterstitialSDK show activity error!!!");
            }
        }
    }

    /**
     * The intent carries only the block id under "extra_block_id", not the ad data.
     */
    private void startAdxInsertActivity(final Activity activity, final String blockId) {
        Intent intent = new Intent(activity,
                AdxInterstitialActivity.class);
        intent.putExtra("extra_block_id", blockId);
        activity.startActivity(intent);
    }

    /**
     * 缓存广告源
     */
    public void loadAd() {
        LogUtil.i(TAG, "loadAd");
        // Only starts the config request; reporting and downloading happen later in the config
        // listener.
        syncConfig();
    }

    private void syncConfig() {

        // Created once and reused, so every syncConfig call shares the same callback.
        if (null == mConfigRequestListener) {
            mConfigRequestListener = new AdConfigRequestListener() {
                @Override
                public void onFinished(String blockId) {
                    //解析配置结束之后缓存广告
                    AdData adData = getConfigProcessor().getAdData();

                    // The list must be non-empty and its first entry non-null; otherwise
                    // ADINFO_ERROR is sent with the block id given to onFinished.
                    if (null != adData && null != adData.getAdInfos() && !adData.getAdInfos().isEmpty()
                            && null != adData.getAdInfos().get(0)) {
                        // Event "02" is posted before the download starts, so it is sent even if
                        // the download later fails or is skipped.
                        ReportHelper.Builder builder =
                                new ReportHelper.Builder()
                                        .setSspType(ValretixAdsConfig.TYPE_ADX)
                                        .setAdType(AdData.AD_TYPE_INTERSTITIAL)
                                        .setBlockId(adData.getBlockId())
                                        .setEventType("02")
                                        .setBidId(adData.getBidId());
                        ReportHelper.getInstance().postReport(
                                AdxReportHelper.addExtraInfo(
                                        AdData.AD_TYPE_INTERSTITIAL,
                                        builder
                                )
                        );

                        downloadAd(adData);
                    } else if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(blockId,
                                ValretixAdsError.ADINFO_ERROR,
                                "Adx get insert ads config error!");
                    }
                }

            };
        }

        // The same SSP type and ad type as in the report above.
        AdConfigManager.getInstance().syncConfig(
                ValretixAdsConfig.TYPE_ADX,
                AdData.AD_TYPE_INTERSTITIAL,
                mAppKey,
                null,
                null,
                mConfigRequestListener);
    }

    private void downloadAd(AdData adData) {

        // Only the first ad is used, and it replaces mAdInfo before any check below.
        mAdInfo = adData.getAdInfos().get(0);

        if (null == mAdInfo) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(adData.getBlockId(),
                        ValretixAdsError.ADINFO_ERROR,
                        "AdInfo is null");
            }
            return;
        }

        //跳转类型为0或7、没有deeplink、且目标应用已安装或未指定时，不缓存广告
        if ((AdData.JUMP_TYPE_SLIENT_DOWNLOAD != mAdInfo.getBasicInfo().getJumpType()
                && AdData.JUMP_TYPE_NOTIFICATION != mAdInfo.getBasicInfo().getJumpType())
                || !TextUtils.isEmpty(mAdInfo.getBasicInfo().getDeepLink())
                || (!TextUtils.isEmpty(mAdInfo.getBasicInfo().getPackageName())
                && !ContextUtil.isApplicationInstalled(ClientProperties.sApplicationContext,
                mAdInfo.getBasicInfo().getPackageName()))) {

            // Reached when the jump type is neither JUMP_TYPE_SLIENT_DOWNLOAD nor
            // JUMP_TYPE_NOTIFICATION, or a deep link is set, or a package name is given and that
            // app is not installed. Example: a notification-type ad with no deep link for an
            // installed package skips this branch and ends with AD_INSTALLED.
            final AdData.AdInfo adInfo = mAdInfo;
            // Start and progress events are ignored; only completion and failure reach the
            // listener.
            AdxCacheManager.getInstance().startDownload(
                    mContext,
                    mAdInfo,
                    new DownloadListener() {
                        @Override
                        public void onDownloadStarted() {
                        }

                        @Override
                        public void onDownloadProcess(double progress, long fileSize) {
                        }

                        @Override
                        public void onDownloadCompleted() {
                            // The ad info captured when the download started is reported here,
                            // so a later downloadAd call does not change the pBlockId.
                            if (null != mInterstitialAdEventListener) {
                                mInterstitialAdEventListener.onCacheReady(adInfo.getpBlockId());
                            }
                        }

                        @Override
                        public void onDownloadFailed(final String reason) {
                            // The reason from the cache manager is appended to the message, with
                            // IMAGE_DOWNLOAD_FAILED as the code.
                            if (null != mInterstitialAdEventListener) {
                                mInterstitialAdEventListener.onAdFailed(adInfo.getpBlockId(),
                                        ValretixAdsError.IMAGE_DOWNLOAD_FAILED,
                                        "onDownloadFailed:" + reason);
                            }
                        }
                    }
            );
            // Returns so the AD_INSTALLED failure below is sent only for skipped ads.
            return;
        }

        // When the ad is skipped, the listener is told, as the native and video ads do.
        LogUtil.d(TAG,
                "The app " + mAdInfo.getBasicInfo().getPackageName() + " is installed.");
        // This branch is also taken when the package name is empty, with the same AD_INSTALLED
        // error and block id.
        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdFailed(adData.getBlockId(), ValretixAdsError.AD_INSTALLED,
                    "The app is installed.");
        }
    }

    /**
     * Returns the same object downloadAd stored, or null before any load.
     */
    public AdData.AdInfo getAdInfoCache() {
        return (null != mAdInfo) ? mAdInfo : null;
    }

    public void onMessageReceived(final String action) {

        if (null != action) {

            // Only connectivity changes are handled; other actions are ignored without a log.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                if (NetworkUtil.isConnected(mContext)) {
                    // With a config processor and an interstitial ad still held by
                    // AdxCacheManager, the stored config is downloaded again without a new
                    // request; otherwise a full config sync is started.
                    if (null != getConfigProcessor()
                            && null != AdxCacheManager.getInstance().getInterstitialAdInfoCache()) {
                        LogUtil.i(TAG,
                                "Have network, have config, downloadAd");

                        AdData adData = getConfigProcessor().getAdData();
                        if (null != adData) {
                            downloadAd(adData);
                        }
                    } else {
                        LogUtil.i(TAG, "Have network, syncConfig");
                        syncConfig();
                    }
                }

            }

        } else {
            // A null action is only logged.
            LogUtil.w(TAG, "onMessageReceived params error!!!");
        }

    }

    /**
     * 根据imageURL动态获取本地图片
     *
     * @param imgName  文件名称（含后缀）
     * @return 是否存在
     */
    public static boolean isImageFileExist(String imgName) {
        //如果文件名字为空，直接返回文件不存在
        if (TextUtils.isEmpty(imgName)) {
            return false;
        }
        // The name is appended directly to AD_INTERSTITIAL_ROOT_PATH, so that path must end with a
        // separator for the file to be found.
        File file = new File(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + imgName);
        return file.exists();
    }

    public InterstitialConfigManager getConfigProcessor() {
        // Fetched lazily and kept; if the manager returns null it is asked again on the next call,
        // and a processor of another type makes the cast throw ClassCastException.
        if (null == mInterstitialConfigManager) {
            mInterstitialConfigManager = (InterstitialConfigManager) AdConfigManager.getInstance()
                    .getConfigProcessor(AdData.AD_TYPE_INTERSTITIAL, null);
        }
        return mInterstitialConfigManager;
    }

    /**
     * 广告在当前页面展示
     *
     * @param adInfo    广告数据
     * @param blockId   广告源
     */
    protected void onAdPresent(final AdData.AdInfo adInfo, final String blockId) {

        // The "05" show event is reported before the DSP show URLs and the listener.
        AdxReportHelper.report(adInfo, blockId, "05");

        if (null != adInfo.getEventTraking().getReportDataShowUrls()
                && !adInfo.getEventTraking().getReportDataShowUrls().isEmpty()) {
            // Each show URL is sent on its own call; a null or empty list sends nothing.
            for (String reportDataShowUrl : adInfo.getEventTraking().getReportDataShowUrls()) {
                ReportHelper.getInstance().reportToDsp(reportDataShowUrl);
            }
        }

        if (null != mInterstitialAdEventListener) {
            // The platform name reported with every show is always "Valretix".
            mInterstitialAdEventListener.onAdShow(blockId, "Valretix");
        }
    }

    /**
     * 广告点击回调方法
     *
     * @param adInfo    广告数据
     * @param blockId   广告源
     */
    protected void onAdClicked(final AdData.AdInfo adInfo, final String blockId) {

        // The "06" click event is reported before the DSP click URLs and the listener.
        AdxReportHelper.report(adInfo, blockId, "06");

        if (null != adInfo.getEventTraking().getReportDataClickUrls()
                && !adInfo.getEventTraking().getReportDataClickUrls().isEmpty()) {
            for (String reportDataClickUrl : adInfo.getEventTraking().getReportDataClickUrls()) {
                ReportHelper.getInstance().reportToDsp(reportDataClickUrl);
            }
        }

        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdClick(blockId);
        }
    }

    /**
     * 广告关闭时回调方法
     *
     * @param adInfo    广告数据
     * @param blockId   广告源
     */
    protected void onAdDismissed(final AdData.AdInfo adInfo, final String blockId) {

        // The "07" close event is reported; no DSP URLs are sent on close.
        AdxReportHelper.report(adInfo, blockId, "07");

        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdClose(blockId);
        }
    }

    /**
     * 错误的回调方法
     *
     * @param blockId  广告源
     * @param error    错误码
     * @param message  错误信息
     */
    protected void onAdFailure(final String blockId,
                               final ValretixAdsError error,
                               String message) {

        // Only forwards to the listener; no report is posted for failures.
        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdFailed(blockId, error, message);
        }
    }

}
