/*
 * Turns an ad from a third-party native ad SDK into a splash ad drawn from a downloaded HTML
 * template. preload checks its arguments and reads a time and a template URL from appSecret as
 * JSON. It then starts two tasks at once: loading the ad through AdxAdNativeSDK, and fetching the
 * template. Each task sets its own flag (adReady, htmlReady) inside a synchronized method, and the
 * task that finishes second sets status 2, reports "04" and calls onAdsReady. show renders the
 * NativeAdBean built during loading with SplashNativeView, passing view events to the caller's
 * listener and to the SDK for tracking, while mStatusCode carries the state that getStatusCode
 * reports.
 */
package com.valretix.platform.splashnative;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.AdxAdNativeSDK;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.AggregationConfigBean;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.tasks.RGBAverageTask;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.splash.BaseSplashPlatform;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the load state that preload, the SDK and download callbacks, and show all share, and
 * tracks one block at a time through mStatusCode.
 */
public class Valretix_YSSplash extends BaseSplashPlatform {

    private static final String TAG = "ValretixAds_" + Valretix_YSSplash.class.getSimpleName();
    /**
     * NAME is sent as the DSP id on every report and set as the bean's platformName, and VERSION
     * is sent as the DSP version.
     */
    public static final String CLASS_NAME = "com.valretix.platform.splashnative.Valretix_YSSplash";
    public static final String NAME = "Valretix_YS";
    public static final String VERSION = "4.4.6";

    /**
     * Set by preload once it is non-null, used by show for isFinishing and runOnUiThread, and
     * cleared by onDestroy.
     */
    private Activity mActivity;
    private SplashAdListener mSplashAdListener;
    /**
     * The caller's block id, used in reports and listener callbacks; show overwrites it with
     * posId.
     */
    private String mOurBlockId = "";
    /**
     * The third-party block id, used as the key when reading the ad cache in onCacheReady.
     */
    private String mBlockId = "";
    /**
     * mTime and mHtmlUrl come from the appSecret JSON, mHtmlPath is the template location given to
     * the view, and mScore and mAction come from the cached ad.
     */
    private String mTime = "", mHtmlUrl = "", mHtmlPath = "", mScore = "", mAction = "";
    // Status codes: 0 init, 1 loading, 2 ready, 3 playing, 4 failed
    private int mStatusCode = 0;
    /**
     * Both flags must be true before ready is signalled; only performLoadAd clears adReady.
     */
    private boolean htmlReady = false;
    private boolean adReady = false;

    /**
     * Created on the first load and reused by later loads; onDestroy drops it.
     */
    private AdxAdNativeSDK mAdxAdNativeSDK;
    /**
     * The raw cached ad, handed back to the SDK for exposure, click, close and getAdInfo.
     */
    private NativeAdBeanPro mNativeAdBeanPro;
    /**
     * The view model built from mNativeAdBeanPro, holding the first image, app info from config
     * and the icon's average colour.
     */
    private NativeAdBean mNativeAdBean;

    public Valretix_YSSplash(String appKey, String appSecret, String platformBlockId, int platformPriceLevel) {
        super(appKey, appSecret, platformBlockId, platformPriceLevel);
    }

    /**
     * Runs its checks in this order: activity, appKey, blockId, appSecret, JSON parse, htmlUrl.
     * The first check that fails sets status 4, calls onAdsFailure with ourBlockId on the listener
     * passed in, and returns before any load starts.
     */
    @Override
    public void preload(Activity activity, String appKey, String appSecret, String blockId, String ourBlockId, final SplashAdListener listener) {
        if (null == activity) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.e(TAG, msg);
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is null.");
            }
            return;
        }

        // The activity is stored before the remaining checks, so it stays set even when a later
        // check fails.
        mActivity = activity;
        if (TextUtils.isEmpty(appKey)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.e(TAG, msg);
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "App key is empty.");
            }
            return;
        }

        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.e(TAG, msg);
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "Third-party blockId is empty.");
            }
            return;
        }
        mBlockId = blockId;
        JSONObject jsonObject;

        try {
            // An empty appSecret or htmlUrl stops here and calls the listener, like the other
            // checks.
            if (TextUtils.isEmpty(appSecret)) {
                mStatusCode = 4;
                String msg = LogMsgConstants.getParameterEmptyLogger("appSecret");
                LogUtil.e(TAG, msg);
                if (listener != null) {
                    listener.onAdsFailure(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "App secret is empty.");
                }
                return;
            }
            // appSecret must be a JSON object with "time" and "htmlUrl" entries; getString throws
            // JSONException when either key is missing, which reaches the catch below.
            jsonObject = new JSONObject(appSecret);
            mTime = jsonObject.getString("time");
            mHtmlUrl = jsonObject.getString("htmlUrl");
            if (TextUtils.isEmpty(mHtmlUrl)) {
                mStatusCode = 4;
                String msg = LogMsgConstants.getParameterEmptyLogger("htmlUrl");
                LogUtil.e(TAG, msg);
                if (listener != null) {
                    listener.onAdsFailure(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "Html url is empty.");
                }
                return;
            }

        } catch (JSONException e) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Failed to parse \"appSecret\" as a JSONObject. Exception is " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                listener.onAdsFailure(ourBlockId, ValretixAdsError.INTERNAL_ERROR, "JSON syntax error.");
            }
            return;
        }
        // The listener and block id are kept only after every check passes, so the asynchronous
        // callbacks below report to this listener.
        mOurBlockId = ourBlockId;
        mSplashAdListener = listener;
        LogUtil.i(TAG, "Valretix_YSSplash preload: " + appKey + " " + blockId + " " + ourBlockId);
        // Both tasks start here and neither waits for the other; if the template is already on
        // disk, htmlReady becomes true before this method returns.
        performLoadAd(activity, appKey, blockId);
        obtainSplashHtmlTemplate();
    }

    /**
     * Adopts posId as the block id for all later reports, reports "14", and builds the view on the
     * UI thread; if the activity is finishing, nothing is shown and no callback fires.
     */
    @Override
    public void show(final ViewGroup container, String unitId, String posId) {
        LogUtil.i(TAG, "Valretix_YSSplash show: " + posId);
        mOurBlockId = posId;
        // Copies the block id onto the bean so the view carries the id the ad was shown under.
        mNativeAdBean.ourBlockId = mOurBlockId;
        reportEvent("14");
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new view is made for each show, and its listener wraps the caller's
                    // listener.
                    SplashNativeView splashNativeView = new SplashNativeView();

                    splashNativeView.showSplash(mActivity, container, mNativeAdBean, mHtmlPath, mTime, mScore, mAction,
                            new SplashAdListener() {
                                @Override
                                public void onAdsReady(String posId) {

                                }

                                @Override
                                public void onAdsFailure(String posId, ValretixAdsError error, String errorMsg) {
                                    mStatusCode = 4;
                                    if (null != mSplashAdListener) {
                                        mSplashAdListener.onAdsFailure(posId, error, errorMsg);
                                    }

                                }

                                @Override
                                public void onAdsPresent(String posId) {
                                    mStatusCode = 3;
                                    reportEvent("05");
                                    if (null != mAdxAdNativeSDK) {
                                        mAdxAdNativeSDK.onAdExposure(mNativeAdBeanPro);
                                    }
                                    if (null != mSplashAdListener) {
                                        mSplashAdListener.onAdsPresent(posId);
                                    }

                                }

                                @Override
                                public void onAdsClick(String posId) {
                                    reportEvent("06");
                                    if (null != mAdxAdNativeSDK) {
                                        mAdxAdNativeSDK.onAdClick(mActivity, mNativeAdBeanPro);
                                    }
                                    if (null != mSplashAdListener) {
                                        mSplashAdListener.onAdsClick(posId);
                                    }
                                    try {
                                        if (null != mAdxAdNativeSDK) {
                                            AdData.AdInfo adInfo = mAdxAdNativeSDK.getAdInfo(mNativeAdBeanPro.adId);
                                            if (null != adInfo) {
                                                int jumpType = adInfo.getBasicInfo().getJumpType();
                                                // Jump type 3 does not dismiss the splash on click
                                                if (jumpType != AdData.JUMP_TYPE_DIY_BROWSER) {
                                                    onAdsDismissed(posId, ValretixAds.FinishState.COMPLETED);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        onAdsDismissed(posId, ValretixAds.FinishState.COMPLETED);
                                    }
                                }

                                @Override
                                public void onAdsDismissed(String posId, ValretixAds.FinishState finishState) {
                                    if (null != mAdxAdNativeSDK) {
                                        mAdxAdNativeSDK.onAdClose(mNativeAdBeanPro);
                                    }
                                    if (null != mSplashAdListener) {
                                        mSplashAdListener.onAdsDismissed(posId, finishState);
                                    }
                                    reportEvent("07");
                                }

                                @Override
                                public void onAdSkip(long remainingTime) {
                                    // The skip report uses event "16" and carries the remaining
                                    // time, narrowed from long to int, as the user time.
                                    ReportHelper.Builder builder = new ReportHelper.Builder()
                                            .setEventType("16")
                                            .setDspId(Valretix_YSSplash.NAME)
                                            .setDspVersion(Valretix_YSSplash.VERSION)
                                            .setBlockId(mOurBlockId);
                                    builder.setUserTime((int) remainingTime);
                                    ReportHelper.getInstance().reportSplash(builder);
                                    if (null != mSplashAdListener) {
                                        mSplashAdListener.onAdSkip(remainingTime);
                                    }
                                }

                            }
                    );
                }
            });
        }

    }

    @Override
    public int getStatusCode(String unitId) {
        return mStatusCode;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Drops the activity and SDK references; the next performLoadAd that finds no SDK builds a new
     * one.
     */
    @Override
    public void onDestroy() {
        mActivity = null;
        if (mAdxAdNativeSDK != null) {
            mAdxAdNativeSDK = null;
        }
    }

    /**
     * Each report carries NAME, VERSION and the current mOurBlockId, so events reported after show
     * use posId.
     */
    private void reportEvent(String event) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(event)
                .setDspId(Valretix_YSSplash.NAME)
                .setDspVersion(Valretix_YSSplash.VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * Returns early while status is 1 or 2, so a repeated preload does not start a second load;
     * from status 0, 3 or 4 it loads again. The SDK and its listener are built only once, and
     * later loads only call loadAd.
     */
    private void performLoadAd(Activity activity, String appId, String blockId) {
        if (mStatusCode == 1
                || mStatusCode == 2) {
            LogUtil.d(TAG, "Third-party ads are being loaded or have been loaded.");
            return;
        }
        adReady = false;

        if (null == mAdxAdNativeSDK) { // 为空时重新初始化
            mAdxAdNativeSDK = new AdxAdNativeSDK();
            // The SDK's show, click and close callbacks only log; tracking is driven from the
            // view's listener in show.
            mAdxAdNativeSDK.init(activity, appId, blockId, new InterstitialAdEventListener() {
                @Override
                public void onAdShow(String blockId, String msg) {
                    LogUtil.d(TAG, "onAdShow");
                }

                @Override
                public void onAdClick(String blockId) {
                    LogUtil.d(TAG, "onAdClick");
                }

                @Override
                public void onAdClose(String blockId) {
                    LogUtil.d(TAG, "onAdClose");
                }

                @Override
                public void onAdFailed(String blockId, ValretixAdsError error, String msg) {
                    LogUtil.d(TAG, "onAdFailed:" + msg);
                    // Failures use mOurBlockId rather than the SDK's blockId, so the caller sees
                    // its own id.
                    mStatusCode = 4;
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, error, msg);
                    }
                }

                @Override
                public void onCacheReady(String blockId) {
                    // The SDK signals only that the cache is filled, so the ad is read back from
                    // NativeCacheManager by third-party block id and the "Valretix" key.
                    mNativeAdBeanPro = NativeCacheManager.getInstance().getNativeCache(mBlockId, "Valretix");

                    // With no cached ad, status becomes 4 and the listener is told.
                    if (null == mNativeAdBeanPro) {
                        mStatusCode = 4;
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "No cached ad.");
                        }
                        return;
                    }
                    // imageUrl is a list here; an empty list fails the load, and only its first
                    // entry is used below.
                    if (mNativeAdBeanPro.imageUrl.isEmpty()) {
                        mStatusCode = 4;
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Image url is empty.");
                        }
                        return;
                    }

                    LogUtil.d(TAG, "onCacheReady:" + mNativeAdBeanPro);

                    // 封装成新的 NativeAdBean
                    if (null == mNativeAdBean) {
                        // The bean is reused across loads, and each load overwrites its fields.
                        mNativeAdBean = new NativeAdBean();
                    }

                    mNativeAdBean.platformName = NAME;
                    mNativeAdBean.desc = mNativeAdBeanPro.desc;
                    mNativeAdBean.iconUrl = mNativeAdBeanPro.iconUrl;
                    mNativeAdBean.imageUrl = mNativeAdBeanPro.imageUrl.get(0);
                    mNativeAdBean.title = mNativeAdBeanPro.title;

                    // Score and action text are kept as strings for the view.
                    mScore = String.valueOf(mNativeAdBeanPro.score);
                    mAction = mNativeAdBeanPro.actionText;

                    // *** 目前appName，appDesc，icon这三个字段是从其他地方获取到 *** //

                    AggregationConfigBean.RealConfig config = ConfigManager.get().getConfig(AdData.AD_TYPE_SPLASH);
                    // appName, appDesc and icon come from the splash aggregation config and keep
                    // their old values when the config or its globalConfig is null.
                    if (config != null && config.globalConfig != null) {
                        mNativeAdBean.icon = config.globalConfig.icon;
                        mNativeAdBean.appName = config.globalConfig.appName;
                        mNativeAdBean.appDesc = config.globalConfig.appDesc;
                    }

                    // iconUrl is decoded as a local file path, and BitmapFactory returns null when
                    // the file cannot be decoded. The colour task runs on a new thread, and both
                    // of its outcomes go on to invokeCacheReadyIfHtmlOk, so a colour failure never
                    // blocks readiness.
                    Bitmap bitmap = BitmapFactory.decodeFile(mNativeAdBean.iconUrl);
                    new Thread(new RGBAverageTask(bitmap, new RGBAverageTask.Callback() {
                        @Override
                        public void onSuccess(int r, int g, int b, int alpha) {
                            LogUtil.v(TAG, "The average color was calculated successfully, (r, g, b) -> ("
                                    + r + ", " + g + ", " + b + ").");
                            // These colour fields are written on the background thread before
                            // ready is signalled from that same thread.
                            mNativeAdBean.red = r;
                            mNativeAdBean.green = g;
                            mNativeAdBean.blue = b;
                            invokeCacheReadyIfHtmlOk(mNativeAdBean);
                        }

                        @Override
                        public void onFailure(String msg) {
                            LogUtil.w(TAG, "Failed to calculate the average color, error msg is " + msg);
                            invokeCacheReadyIfHtmlOk(mNativeAdBean);
                        }
                    })).start();
                }
            });
            mAdxAdNativeSDK.loadAd();
        } else {
            mAdxAdNativeSDK.loadAd();
        }

        // Status 1 and the "03" report follow the loadAd call in both branches.
        mStatusCode = 1;
        reportEvent("03");
    }

    /**
     * The template is saved under AD_HTML_ROOT_PATH with the name from getFileAllNameByUrl. The
     * view receives a separate path built with getFileNameByUrl, so the saved file and mHtmlPath
     * need not match.
     */
    private void obtainSplashHtmlTemplate() {
        String ysSpashHtmlTemplateFilePath =
                ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileAllNameByUrl(mHtmlUrl);
        File htmlFile = new File(ysSpashHtmlTemplateFilePath);

        mHtmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);

        // An existing file skips the download and marks the HTML ready at once, on the calling
        // thread.
        if (htmlFile.exists()) {
            invokeCacheReadyIfAdOk();
        } else {
            HttpHelper.getInstance().rangeDownload(mHtmlUrl, ysSpashHtmlTemplateFilePath,
                    new DownloadListener() {
                        @Override
                        public void onDownloadStarted() {

                        }

                        @Override
                        public void onDownloadProcess(double i, long downloadSize) {

                        }

                        @Override
                        public void onDownloadFailed(String errMsg) {
                            // A failed download tells the listener but leaves mStatusCode and
                            // htmlReady as they are.
                            if (mSplashAdListener != null) {
                                mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errMsg);
                            }
                        }

                        @Override
                        public void onDownloadCompleted() {
                            invokeCacheReadyIfAdOk();
                        }
                    }
            );
        }
    }

    /**
     * Called when the template is in place. It marks the HTML ready and runs unzip on it every
     * time, even when the file was already on disk.
     */
    private synchronized void invokeCacheReadyIfAdOk() {
        // This method and invokeCacheReadyIfHtmlOk share the instance lock, so setting one flag
        // and testing the other happen together. For example, with the template already cached,
        // preload sets htmlReady while adReady is false, and the colour thread later sees
        // htmlReady and signals ready exactly then.
        htmlReady = true;
        IdsUtil.unzip(mHtmlUrl);
        if (adReady) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mSplashAdListener) mSplashAdListener.onAdsReady(mOurBlockId);
        }
    }

    private synchronized void invokeCacheReadyIfHtmlOk(NativeAdBean nativeAdBean) {
        // Called from the colour thread, so in this order of completion onAdsReady reaches the
        // listener off the UI thread.
        adReady = true;
        mNativeAdBean = nativeAdBean;
        if (htmlReady) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mSplashAdListener) mSplashAdListener.onAdsReady(mOurBlockId);
        }
    }

}
