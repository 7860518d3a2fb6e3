/*
 * Loads one native ad through the NativeAD SDK together with an HTML template, and reports the ad
 * as ready only once both have arrived. preload checks its arguments, reads "time" and "htmlUrl"
 * from the appSecret JSON, and starts an SDK load unless one is pending or already loaded. It then
 * fetches the template from the file cache or by download. The template path and the
 * material-download path each set their own flag (html, ad), and whichever finishes second sets
 * status 2, reports and notifies the listener. show wraps the bean in a NativeCustomBean for
 * VideoNativeManager and relays playback events to the caller's listener and the SDK data ref; a
 * finished video clears both flags so the next preload must gather both again.
 */
package com.valretix.platform.videonative;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.NativeDownloadListener;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.video.BaseVideoPlatform;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广点通原生模板视频平台
 * 实现接口 NativeADListener
 */
public class GDT_YSVideo extends BaseVideoPlatform implements NativeAD.NativeAdListener {

    private static final String TAG = "ValretixAds_" + GDT_YSVideo.class.getSimpleName();
    public static final String CLASS_NAME = "com.qq.e.ads.nativ.NativeAD";
    public static final String NAME = "GDT_YS";
    /**
     * Sent as the dsp version with every event built in reportEvent.
     */
    public static final String VERSION = "4.22.584";
    /**
     * Starts empty and is replaced only in show by a non-empty id, so load failures raised before
     * any show pass the empty string to callbackLoadFailed.
     */
    private String mOurBlockId = "";
    /**
     * Third-party slot id kept from preload; it becomes the bean's ourBlockId in onADLoaded and
     * keys the material download.
     */
    private String mBlockId = "";
    private Context mContext;
    private VideoEventListener mVideoEventListener;
    /**
     * Set true when the template is cached or downloaded; cleared only in onVideoFinished.
     */
    private boolean html = false;
    /**
     * Set true when the material download succeeds; cleared only in onVideoFinished.
     */
    private boolean ad = false;

    // typical member variable
    private NativeAD nativeAD;
    private NativeADDataRef nativeADDataRef;
    // 0: unused, 1: loading, 2: ready, 3: finished, 4: exception
    private int mStatusCode = 0;
    /**
     * Bean returned by the material download; show dereferences it, so show relies on a prior
     * successful download.
     */
    private NativeAdBean mNativeAdBean;

    //ext
    private String mHtmlPath = "";
    /**
     * mTime and mHtmlUrl come from the appSecret JSON, mScore and mAction from the SDK data ref;
     * all four, with mHtmlPath, are passed into NativeCustomBean in show.
     */
    private String mHtmlUrl = "";
    private String mTime = "";
    private String mScore = "";
    private String mAction = "";

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * 构造一个对象 新增加一个平台的类的实例
     */
    public GDT_YSVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    /**
     * 平台初始化工作
     *
     * @param activity 上下文Activity
     * @param thirdAppId 第三方id
     * @param blockId 第三方广告位id
     * @param thirdAppSecret 第三方秘钥
     * @param listener 视频填充监听
     */
    @Override
    public void preload(Activity activity, String thirdAppId, String blockId, String thirdAppSecret, VideoEventListener listener) {
        LogUtil.i(TAG, "preload GDT-YS : [appKey=" + thirdAppId + ",blockId=" + blockId + "]");
        String errorMsg;
        mVideoEventListener = listener;
        // Checks run in this order: blockId, appKey, then activity; each failure sets status 4,
        // reports through callbackLoadFailed and returns before the SDK is touched.
        if (TextUtils.isEmpty(blockId)) {
            errorMsg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, errorMsg);
            mStatusCode = 4;
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }
        if (TextUtils.isEmpty(thirdAppId)) {
            errorMsg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, errorMsg);
            mStatusCode = 4;
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, errorMsg);
            return;
        }
        if (null == activity) {
            errorMsg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, errorMsg);
            mStatusCode = 4;
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, errorMsg);
            return;
        }
        // The application context, not the Activity, is what the later material download receives.
        mContext = activity.getApplicationContext();
        mBlockId = blockId;

        try {
            // The secret must be a JSON object with string keys "time" and "htmlUrl"; unparsable
            // text or a missing key ends in the catch below.
            JSONObject appSecretJson = new JSONObject(thirdAppSecret);
            mTime = appSecretJson.getString("time");
            mHtmlUrl = appSecretJson.getString("htmlUrl");
        } catch (JSONException e) {
            mStatusCode = 4;
            errorMsg = "Preload failure, parse the appSecret failure.";
            LogUtil.e(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errorMsg);
            return;
        }

        // A key that is present but holds an empty string passes getString, so it is rejected
        // here.
        if (TextUtils.isEmpty(mHtmlUrl)) {
            mStatusCode = 4;
            errorMsg = "Preload failure, mHtmlUrl is empty, the server config may be error.";
            LogUtil.e(TAG, errorMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errorMsg);
            return;
        }

        // check if ad is ready (or loading)
        if (mStatusCode == 1 || mStatusCode == 2) {
            LogUtil.d(TAG, "Third-party ads are being loaded or have been loaded.");
        } else {
            loadAd(activity, thirdAppId, blockId);
        }
        // Runs whether or not a load was started, so the template side may finish before or after
        // the SDK callback.
        obtainHtmlTemplate();
    }

    private void loadAd(Activity activity, String appId, String posId) {
        // The NativeAD instance is created once and reused, so later loads keep the appId and
        // posId of the first call.
        if (null == nativeAD) {
            nativeAD = new NativeAD(activity, appId, posId, this);
        }
        // Requests a single ad; status becomes 1 only after the call returns.
        nativeAD.loadAD(1);
        mStatusCode = 1;
        // 上报缓存开始事件
        reportEvent("03");
    }

    private void obtainHtmlTemplate() {
        // The cache check and the download target both use getFileAllNameByUrl, so a completed
        // download is a cache hit on the next preload; mHtmlPath uses getFileNameByUrl instead and
        // is what show passes on.
        File cachePath = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil
                .getFileAllNameByUrl(mHtmlUrl));

        mHtmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);

        if (cachePath.exists()) {
            invokeCacheReadyIfAdOk();
        } else {
            HttpHelper.getInstance().rangeDownload(mHtmlUrl, ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil
                            .getFileAllNameByUrl(mHtmlUrl),
                    new DownloadListener() {
                        @Override
                        public void onDownloadStarted() {}

                        @Override
                        public void onDownloadProcess(double rate, long total) {}

                        @Override
                        public void onDownloadCompleted() {
                            invokeCacheReadyIfAdOk();
                        }

                        @Override
                        public void onDownloadFailed(String reason) {
                            // The failure sets status 4 and leaves html false, so a later material
                            // success cannot mark the ad ready.
                            LogUtil.w(TAG, "Failed to download HTML template. ad -> " + ad);
                            mStatusCode = 4;
                            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                    "Failed to download HTML template. ad -> " + ad);
                        }
                    });
        }
    }

    /**
     * 上报事件日志 注意 dspname和 各个event字段
     */
    private void reportEvent(String eventType) {
        // Example: price level 0 or below gives "GDT_YS"; level 3 gives "GDT_YS3".
        String dspName = platformPriceLevel <= 0 ? getPlatformName() :
                getPlatformName() + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspName)
                .setBlockId(mOurBlockId)
                .setDspVersion(VERSION);
        ReportHelper.getInstance().reportVideo(builder);
    }


    /**
     * 请求回调之母版资源就绪,通知上层
     */
    private void invokeCacheReadyIfAdOk() {
        // The flag is set before the ad check, so if the material arrives later
        // invokeCacheReadyIfHtmlOk sees html true and finishes the load.
        html = true;
        // This runs on both a cache hit and a fresh download, so the template is unzipped on
        // every preload.
        IdsUtil.unzip(mHtmlUrl);
        // With the material still missing, only the flag changes here; no event or callback fires.
        if (ad) {
            mStatusCode = 2;
            // 上报缓存结束事件
            reportEvent("04");
            if (null != mVideoEventListener)
                mVideoEventListener.onAdLoaded(mOurBlockId);
        }
    }

    /**
     * 请求回调之物料资源就绪,通知上层
     */
    private void invokeCacheReadyIfHtmlOk(NativeAdBean bean) {
        // Mirror of invokeCacheReadyIfAdOk: whichever of the two runs second moves status to 2 and
        // calls onAdLoaded.
        ad = true;
        mNativeAdBean = bean;
        if (html) {
            mStatusCode = 2;
            // 上报缓存结束事件
            reportEvent("04");
            if (null != mVideoEventListener)
                mVideoEventListener.onAdLoaded(mOurBlockId);
        }

    }

    @Override
    public void show(final Activity activity, String templateId, String ourBlockId) {
        LogUtil.i(TAG, "GDT_YSVideo show: " + ourBlockId);

        // An empty id keeps the previously stored one.
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // Overwrites whatever ourBlockId the downloaded bean carries with the id used for
        // reporting.
        mNativeAdBean.ourBlockId = mOurBlockId;

        // 上报物料展示事件
        reportEvent("14");
        NativeCustomBean nativeCustomBean = new NativeCustomBean(mOurBlockId, mNativeAdBean,
                mHtmlPath, mTime, mScore, mAction);
        // Loading is already complete at this point, so onAdLoaded and onAdLoadFailed are left
        // empty; the other callbacks forward to the SDK ref, reportEvent and the caller's
        // listener.
        VideoNativeManager.getInstance().showAd(activity, nativeCustomBean, new VideoEventListener() {

            @Override
            public void onAdLoaded(String ourBlockId) {
            }

            @Override
            public void onAdLoadFailed(String ourBlockId, ValretixAdsError error, String errorMessage) {}

            @Override
            public void onVideoStarted(String ourBlockId, String platformName) {
                LogUtil.d(TAG, "onVideoStarted");
                // 上报广告展示事件
                reportEvent("05");
                if (null != nativeADDataRef) {
                    // Exposure is reported to the SDK against the content view of the Activity
                    // passed to show.
                    nativeADDataRef.onExposured(activity.findViewById(android.R.id.content));
                }
                if (null != mVideoEventListener) {
                    mVideoEventListener.onVideoStarted(ourBlockId, getPlatformName());
                }
            }

            @Override
            public void onVideoFinished(String ourBlockId, boolean isCompletePlay) {
                LogUtil.d(TAG, "onVideoFinished: " + isCompletePlay);
                // Clearing both flags means a later preload must see the template and the material
                // again before status returns to 2; status 3 also lets preload's guard start a new
                // load.
                ad = false;
                html = false;
                mStatusCode = 3;

                // "08" is reported only on a complete play and before "07", which is reported on
                // every finish.
                if (isCompletePlay) {
                    // 上报播完事件
                    reportEvent("08");
                }
                // 上报广告关闭事件
                reportEvent("07");

                if (null != mVideoEventListener)
                    mVideoEventListener.onVideoFinished(ourBlockId, isCompletePlay);
            }

            @Override
            public void onPlayFailed(String ourBlockId) {
                LogUtil.d(TAG, "onPlayFailed");
                mStatusCode = 4;
                if (null != mVideoEventListener)
                    mVideoEventListener.onPlayFailed(ourBlockId);
            }

            @Override
            public void onVideoClicked(String ourBlockId) {
                LogUtil.d(TAG, "onVideoClicked");
                if (null != nativeADDataRef) {
                    // The click is forwarded to the SDK with the same content view used for
                    // exposure.
                    nativeADDataRef.onClicked(activity.findViewById(android.R.id.content));
                }

                reportEvent("06");

                if (null != mVideoEventListener)
                    mVideoEventListener.onVideoClicked(ourBlockId);
            }
        });
    }

    /**
     * 上层判断是否拥有该三方平台所需权限
     *
     * @return 所需权限数组;
     */
    @Override
    public String[] requiredPermission() {
        // No runtime permissions are demanded for this platform.
        return new String[0];
    }

    //广点通原生模版回调
    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        LogUtil.d(TAG, "onADLoaded: " + list.size());
        // Only the first entry of the list is used; any further entries are ignored.
        if (null != list.get(0)) {
            nativeADDataRef = list.get(0);
            NativeAdBean adBean = new NativeAdBean();

            adBean.platformName = NAME;
            adBean.ourBlockId = mBlockId;
            adBean.iconUrl = nativeADDataRef.getIconUrl();
            adBean.imageUrl = nativeADDataRef.getImgUrl();
            adBean.title = nativeADDataRef.getTitle();
            adBean.desc = nativeADDataRef.getDesc();

            // The app score is stored as its string form for the template.
            mScore = String.valueOf(nativeADDataRef.getAPPScore());
            // The action label depends on isAPP: one text for app ads, another for all others.
            if (nativeADDataRef.isAPP()) {
                mAction = "免费下载";
            } else {
                mAction = "立即打开";
            }
            // The material download must succeed before the ad counts as ready. A failure sets
            // status 4 and reports the load as failed.
            NativeDownloadManager.getInstance().download(mContext, mBlockId, adBean,
                    new NativeDownloadListener() {
                        @Override
                        public void onDownloadFailed(NativeAdBean nativeAdBean) {
                            LogUtil.d(TAG, "onDownloadFailed");
                            mStatusCode = 4;
                            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                    "GDT_YS material download failed");
                        }

                        @Override
                        public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
                            LogUtil.d(TAG, "onDownloadSucceeded");
                            invokeCacheReadyIfHtmlOk(nativeAdBean);
                        }
                    });
        } else {
            // A null first entry fails the load with THIRD_INFO_BEAN_ERROR, calling the listener
            // directly instead of callbackLoadFailed.
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.THIRD_INFO_BEAN_ERROR, "GDT_YS info bean error");
            }
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        LogUtil.d(TAG, "onNoAD: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
        // No fill from the SDK ends the load with status 4 and INTERNAL_ERROR, carrying the SDK
        // code and message in the text.
        mStatusCode = 4;
        callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                "onNoAD: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
        LogUtil.d(TAG, "onADStatusChanged");
    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        LogUtil.d(TAG, "onADError: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
        // Status becomes 4 here, but no listener callback is made.
        mStatusCode = 4;
    }
}
