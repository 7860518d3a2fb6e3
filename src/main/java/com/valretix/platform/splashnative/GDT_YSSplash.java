/*
 * Adapts a third-party native ad into a splash screen rendered from a downloaded HTML template.
 * preload reads a template URL and a time value from the appSecret JSON, then starts two
 * independent jobs: requesting one native ad (whose images are downloaded and whose icon colour is
 * averaged) and fetching the template archive. The ad and html flags record each job's completion,
 * and whichever job finishes second moves mStatusCode to 2 and calls onAdsReady. show then builds
 * a SplashNativeView on the UI thread and relays its events to the caller's listener, while each
 * stage is reported through ReportHelper.
 */
package com.valretix.platform.splashnative;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.AggregationConfigBean;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.tasks.RGBAverageTask;
import com.valretix.listener.NativeDownloadListener;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.splash.BaseSplashPlatform;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GDT_YSSplash extends BaseSplashPlatform implements NativeAD.NativeAdListener {

    private static final String TAG = "ValretixAds_GDT_YSSplash";
    public static final String CLASS_NAME = "com.qq.e.ads.nativ.NativeAD";
    public static final String NAME = "GDT_YS";
    public static final String VERSION = "4.22.584";

    // 0-初始状态 1-正在加载 2-广告与模板均已就绪 3-已展示 4-失败
    private int mStatusCode = 0;

    /**
     * Weak so the adapter does not keep the splash Activity alive; show reads it back and sends an
     * ERROR dismissal when it has been cleared.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Application context, used for the image download so that download does not hold the
     * Activity.
     */
    private Context mContext;
    private NativeAD nativeAD;
    /**
     * The caller's block id, used in every report and callback; mBlockId holds the third-party id
     * given to NativeAD and the download manager.
     */
    private String mOurBlockId = "";
    private String mBlockId = "";
    private NativeADDataRef nativeADDataRef;
    /**
     * Starts empty and is filled in onADLoaded, then replaced by the downloaded bean once its
     * images are in place; show passes whatever it holds at that moment to the view.
     */
    private NativeAdBean mNativeAdBean = new NativeAdBean();
    private SplashNativeView splashNativeView;
    private SplashAdListener mSplashAdListener;
    /**
     * Rebuilt on each show; it is the only listener SplashNativeView receives, so every view event
     * passes through it before reaching mSplashAdListener.
     */
    private SplashAdListener mInnerSplashListener;

    /**
     * mTime and mHtmlUrl come from the appSecret JSON, and mScore and mAction are set from the
     * loaded ad; all four are handed to the view in show.
     */
    private String mTime = "";
    private String mHtmlUrl = "";
    private String mHtmlPath = "";   // 根据htmlUrl获取
    private String mScore = "";
    private String mAction = "";

    // htmlUrl 下载成功的标识
    private boolean html = false;
    // 广告图片下载
    private boolean ad = false;

    public GDT_YSSplash(String appKey, String appSecret, String platformBlockId, int platformPriceLevel) {
        super(appKey, appSecret, platformBlockId, platformPriceLevel);
    }

    /**
     * dspId gets the price level appended when it is positive, so level 3 gives "GDT_YS3" and
     * level 0 gives "GDT_YS"; a user time is attached only when above zero.
     */
    private void reportEvent(String eventCode, int time) {
        String dspId = NAME;
        if (platformPriceLevel > 0) {
            dspId = NAME + platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventCode)
                .setDspId(dspId)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        if (time > 0){
            builder.setUserTime(time);
        }
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * Passes -1 so the report carries no user time.
     */
    private void reportEvent(String eventCode){
        reportEvent(eventCode, -1);
    }


    @Override
    public void preload(Activity activity, String appKey, String appSecret, String blockId, String ourBlockId, SplashAdListener splashAdListener) {
        // Set before the argument checks so that the failure callbacks below already carry the
        // caller's id.
        mOurBlockId = ourBlockId == null ? "" : ourBlockId;
        mSplashAdListener = splashAdListener;

        LogUtil.i(TAG, "GDT_YSSplash preload: [appKey=" + appKey + ",thirdBlockId=" + blockId + "]");

        // Each missing argument ends preload with status 4 and one onAdsFailure call, before any
        // load starts.
        if (null == activity) {
            String errorMessage = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, errorMessage);
            callbackFailed(ValretixAdsError.INTERNAL_ERROR, errorMessage);
            return;
        }

        if (TextUtils.isEmpty(appKey)) {
            String errorMessage = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, errorMessage);
            callbackFailed(ValretixAdsError.INTERNAL_ERROR, errorMessage);
            return;
        }


        if (TextUtils.isEmpty(blockId)) {
            String errorMessage = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, errorMessage);
            callbackFailed(ValretixAdsError.INTERNAL_ERROR, errorMessage);
            return;
        }

        if (TextUtils.isEmpty(appSecret)) {
            String errorMessage = LogMsgConstants.getParameterEmptyLogger("appSecret");
            LogUtil.e(TAG, errorMessage);
            callbackFailed(ValretixAdsError.INTERNAL_ERROR, errorMessage);
            return;
        }

        // appSecret must be a JSON object with string keys "time" and "htmlUrl"; getString throws
        // when either key is missing, which lands in the catch below as a parse failure.
        try {
            JSONObject jsonObject = new JSONObject(appSecret);
            mTime = jsonObject.getString("time");
            mHtmlUrl = jsonObject.getString("htmlUrl");

            if (TextUtils.isEmpty(mHtmlUrl)) {
                String errorMessage = LogMsgConstants.getParameterEmptyLogger("htmlUrl");
                LogUtil.w(TAG, errorMessage);
                callbackFailed(ValretixAdsError.INTERNAL_ERROR, errorMessage);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.w(TAG, "Failed to parse \"appSecret\" as a JSONObject."
                    + " Exception is " + e.getMessage());
            callbackFailed(ValretixAdsError.INTERNAL_ERROR, "Failed to parse \"appSecret\" as a JSONObject.");
            return;
        }

        mActivity = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mBlockId = blockId;

        // The ad request and the template fetch run side by side; neither waits for the other, and
        // readiness is decided only by the two synchronized flag methods.
        performLoadAd(activity, appKey, blockId);
        obtainSplashHtmlTemplate();
    }

    /**
     * Every stage funnels failures here, so if both the ad and the template fail the caller
     * receives two onAdsFailure calls.
     */
    private void callbackFailed(ValretixAdsError error, String errorMessage) {
        mStatusCode = 4;
        //上层回调加载失败
        if (mSplashAdListener != null) {
            mSplashAdListener.onAdsFailure(mOurBlockId, error, errorMessage);
        }
    }

    /**
     * Status 1 or 2 means a request is in flight or a ready ad is held, so a repeated preload
     * sends no new request; otherwise ad is cleared so that an earlier completion cannot count
     * toward readiness.
     */
    private void performLoadAd(Activity activity, String appKey, String blockId) {
        //避免重复请求
        if (mStatusCode == 1 || mStatusCode == 2) {
            LogUtil.v(TAG, "Third-party ads are being loaded or have been loaded.");
            return;
        }
        ad = false;

        if (null == nativeAD) {
            // NativeAD is created once and reused on later loads; loadAD(1) asks for a single ad.
            nativeAD = new NativeAD(activity, appKey, blockId, this);
        }
        nativeAD.loadAD(1);
        mStatusCode = 1;
        reportEvent("03");
    }

    /**
     * The archive is saved under the name from getFileAllNameByUrl, while mHtmlPath, which the
     * view receives, is built with getFileNameByUrl instead.
     */
    private void obtainSplashHtmlTemplate() {
        String uuid = IdsUtil.getFileAllNameByUrl(mHtmlUrl);
        String s = ValretixAdsConfig.AD_HTML_ROOT_PATH + uuid;
        File file = new File(s);

        mHtmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);

        // An archive already on disk counts as downloaded at once; since the ad request has only
        // just been sent, this usually just sets html and waits for the ad.
        if (file.exists()) {
            invokeCacheReadyIfAdOk();
        } else {
            DownloadListener splashDownloadListener = new DownloadListener() {
                @Override
                public void onDownloadStarted() {
                    LogUtil.v(TAG, "onDownloadStarted");
                }

                @Override
                public void onDownloadProcess(double process, long total) {

                }

                @Override
                public void onDownloadFailed(String error) {
                    LogUtil.w("onDownloadFailed->" + error);
                    callbackFailed(ValretixAdsError.INTERNAL_ERROR, "onDownloadFailed->" + error);
                }

                @Override
                public void onDownloadCompleted() {
                    LogUtil.i(TAG, "onDownloadCompleted");
                    invokeCacheReadyIfAdOk();
                }
            };
            // rangeDownload writes to s; completion continues to the readiness check, and failure
            // fails the whole splash.
            HttpHelper.getInstance().rangeDownload(mHtmlUrl, s, splashDownloadListener);
        }

    }

    /**
     * Both flag methods synchronize on this adapter, so when the template and the ad finish on
     * different threads the later one sees the earlier flag set and fires onAdsReady. unzip runs
     * on every template completion, including when the archive was already cached.
     */
    private synchronized void invokeCacheReadyIfAdOk() {
        html = true;
        IdsUtil.unzip(mHtmlUrl);
        if (ad) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsReady(mOurBlockId);
            }
        }
    }

    /**
     * Keeps the downloaded bean, which now carries the colour averages, as the bean show will use.
     */
    private synchronized void invokeCacheReadyIfHtmlOk(NativeAdBean nativeAdBean) {
        ad = true;
        mNativeAdBean = nativeAdBean;
        if (html) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsReady(mOurBlockId);
            }
        }
    }


    @Override
    public void show(final ViewGroup container, String params, String ourBlockId) {
        LogUtil.v(TAG, "GDT_YSSplash show: " + ourBlockId);

        // An empty ourBlockId keeps the id stored by preload.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        // Replaces the third-party id that onADLoaded put on the bean with the caller's id.
        mNativeAdBean.ourBlockId = mOurBlockId;
        reportEvent("14");

        if (null != mActivity.get() && null != container) {
            // The listener and view are created inside runOnUiThread, so view construction happens
            // on the main thread whatever thread show was called from.
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInnerSplashListener = new SplashAdListener() {
                        @Override
                        public void onAdsReady(String ourBlockId) {
                            //Do nothing.
                        }

                        @Override
                        public void onAdsPresent(String ourBlockId) {
                            LogUtil.d(TAG, "Third-party splash ads are exposed successfully.");
                            // Passes the exposure to the third-party ad with the container so its
                            // own impression is recorded, then marks status 3.
                            if (null != nativeADDataRef) {
                                nativeADDataRef.onExposured(container);
                            }
                            mStatusCode = 3;
                            reportEvent("05");
                            if (null != mSplashAdListener) {
                                mSplashAdListener.onAdsPresent(ourBlockId);
                            }
                        }

                        @Override
                        public void onAdsClick(String ourBlockId) {
                            LogUtil.d(TAG, "Third-party splash ads are clicked successfully.");
                            // Passes the click to the third-party ad with the container before
                            // reporting it and notifying the caller.
                            if (null != nativeADDataRef) {
                                nativeADDataRef.onClicked(container);
                            }
                            reportEvent("06");
                            if (null != mSplashAdListener) {
                                mSplashAdListener.onAdsClick(ourBlockId);
                            }
                        }

                        @Override
                        public void onAdsDismissed(String ourBlockId, ValretixAds.FinishState finishState) {
                            LogUtil.d(TAG, "Third-party splash ads are closed.");
                            reportEvent("07");
                            if (null != mSplashAdListener) {
                                mSplashAdListener.onAdsDismissed(ourBlockId, finishState);
                            }
                        }

                        @Override
                        public void onAdsFailure(String ourBlockId, ValretixAdsError error, String errorMessage) {
                            LogUtil.d(TAG, "Third-party splash ads show failed, message is " + errorMessage);
                            callbackFailed(error, errorMessage);
                        }

                        @Override
                        public void onAdSkip(long remainMills) {
                            // The remaining time is truncated to int for the report. The caller
                            // then gets both onAdSkip and a SKIPPED dismissal, and the dismissal
                            // report from onAdsDismissed above is not sent on this path.
                            LogUtil.d(TAG, "Third-party splash ads are skipped by user, duration time is " + remainMills);
                            reportEvent("16", (int) remainMills);
                            if (null != mSplashAdListener) {
                                mSplashAdListener.onAdSkip(remainMills);
                                mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.SKIPPED);
                            }
                        }
                    };
                    // A new view is made on each show; onDestroy releases only the latest one.
                    splashNativeView = new SplashNativeView();
                    splashNativeView.showSplash(mActivity.get(), container, mNativeAdBean,
                            mHtmlPath, mTime, mScore, mAction, mInnerSplashListener);
                }
            });
        } else {
            // Without an Activity or container the caller gets an ERROR dismissal rather than
            // onAdsFailure, and the status code is left unchanged.
            LogUtil.e(TAG, "The splash activity is destroyed or view container is null.");
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.ERROR);
            }
        }
    }

    @Override
    public int getStatusCode(String params) {
        // The params argument is ignored; the value follows the 0 to 4 codes of mStatusCode.
        return mStatusCode;
    }

    @Override
    public void onPause() {
        //Do nothing.
    }

    @Override
    public void onResume() {
        //Do nothing.
    }

    @Override
    public void onDestroy() {
        // The third-party objects are only dereferenced with no release call, while the view gets
        // its own onDestroy.
        if (nativeAD != null) {
            nativeAD = null;
        }
        if (nativeADDataRef != null) {
            nativeADDataRef = null;
        }
        if (null != splashNativeView) {
            splashNativeView.onDestroy();
            splashNativeView = null;
        }
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> adList) {
        LogUtil.i(TAG, "Third-party ads load successfully.");
        // Only the first ad is used, matching the request for one in performLoadAd.
        NativeADDataRef nativeADDataRef = adList.get(0);
        if (null != nativeADDataRef) {
            this.nativeADDataRef = nativeADDataRef;
            mNativeAdBean.platformName = NAME;
            // The third-party block id is set here; show later overwrites it with the caller's id.
            mNativeAdBean.ourBlockId = mBlockId;
            mNativeAdBean.iconUrl = nativeADDataRef.getIconUrl();  // 请求icon url 加载图标
            mNativeAdBean.imageUrl = nativeADDataRef.getImgUrl();  // 请求image url 加载图片
            mNativeAdBean.title = nativeADDataRef.getTitle();    // 请求 title 加载标题
            mNativeAdBean.desc = nativeADDataRef.getDesc();  // 请求 description 加载描述

            // The splash config supplies the host app's icon, name and description when present;
            // otherwise those bean fields keep their previous values.
            AggregationConfigBean.RealConfig realConfig = ConfigManager.get().getConfig(AdData.AD_TYPE_SPLASH);

            if (realConfig != null && realConfig.globalConfig != null) {
                mNativeAdBean.icon = realConfig.globalConfig.icon;
                mNativeAdBean.appName = realConfig.globalConfig.appName;
                mNativeAdBean.appDesc = realConfig.globalConfig.appDesc;
            }
            // The score is passed as text, and the action label depends on isAPP: one label for
            // app downloads, the other for pages.
            mScore = String.valueOf(nativeADDataRef.getAPPScore());  //  请求 大概星级  加载星级
            if (nativeADDataRef.isAPP()) {   // 判断是 APP下载 还是网页下载
                mAction = "免费下载";
            } else {
                mAction = "立即打开";
            }

            // The image download uses the application context, and its listener continues the
            // readiness chain.
            NativeDownloadManager.getInstance().download(mContext, mBlockId, mNativeAdBean, new NativeImageDownloadListener());

        } else {
            LogUtil.w(TAG, "Third-party ads response data is error!");
            callbackFailed(ValretixAdsError.THIRD_INFO_BEAN_ERROR, "Third-party ads response data is error!");
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        // A no-fill ends the load with status 4, carrying the third-party code and message.
        LogUtil.w(TAG, "Third-party ads load failure, error code is " + adError.getErrorCode()
                + ", error msg is " + adError.getErrorMsg());
        callbackFailed(ValretixAdsError.THIRD_INFO_BEAN_ERROR, "Third-party ads load failure, error code is "
                + adError.getErrorCode() + ", error msg is " + adError.getErrorMsg());
    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        // Only logs; neither the status nor the caller is told.
        LogUtil.w(TAG, "Third-party ads load failure, error code is " + adError.getErrorCode()
                + ", error msg is " + adError.getErrorMsg());
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
        LogUtil.v(TAG, "onADStatusChanged");
    }

    /**
     * 图片下载监听
     */
    private class NativeImageDownloadListener implements NativeDownloadListener {

        @Override
        public void onDownloadSucceeded(final NativeAdBean nativeAdBean) {
            LogUtil.v(TAG, "Third-party ads load successfully, and download image or"
                    + " icon resource success.");
            // iconUrl is read as a local file path here, after the download manager has reported
            // success.
            Bitmap bitmap = BitmapFactory.decodeFile(nativeAdBean.iconUrl);
            // The colour average runs on a new thread, so invokeCacheReadyIfHtmlOk, and possibly
            // onAdsReady, is called from that thread; the alpha value is not stored.
            RGBAverageTask task = new RGBAverageTask(bitmap, new RGBAverageTask.Callback() {
                @Override
                public void onSuccess(int red, int green, int blue, int alpha) {
                    nativeAdBean.red = red;
                    nativeAdBean.green = green;
                    nativeAdBean.blue = blue;

                    invokeCacheReadyIfHtmlOk(nativeAdBean);
                }

                @Override
                public void onFailure(String msg) {
                    LogUtil.w(TAG, msg);
                    // A failed colour step does not block the splash; the bean is marked ready
                    // without colour values.
                    invokeCacheReadyIfHtmlOk(nativeAdBean);
                }
            });
            new Thread(task).start();

        }

        @Override
        public void onDownloadFailed(NativeAdBean nativeAdBean) {
            LogUtil.w(TAG, "Third-party ads load successfully, but download"
                    + " image or icon resource failure.");
            // callbackFailed sets status 4 as well and sends the failure to the caller.
            mStatusCode = 4;
            callbackFailed(ValretixAdsError.THIRD_INFO_BEAN_ERROR, "Third-party ads load successfully, but download"
                    + " image or icon resource failure.");
        }
    }
}
