/*
 * Serves a native ad from the NativeAD SDK as an interstitial by pairing it with a downloaded HTML
 * template and handing both to InterstitialNativeManager for display. preload validates its
 * inputs, reads the template URL and a time value from the extra JSON, starts an ad load unless
 * one is running or done, and fetches the template. The template path and the ad path (onADLoaded,
 * then NativeDownloadManager fetching the images) run independently, and each sets its own
 * readiness flag. Whichever flag is set second triggers onCacheReady and status 2. show then
 * builds a NativeCustomBean and relays the manager's show, click and close callbacks to the
 * caller's listener along with ReportHelper events.
 */
package com.valretix.platform.interstitialnative;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;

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
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.valretix.platform.interstitial.BasePlatform;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GDT_YSInterstitial extends BasePlatform implements NativeAD.NativeAdListener {
    /**
     * The constant CLASS_NAME.
     */
    public final static String CLASS_NAME = "com.qq.e.ads.nativ.NativeAD";
    /**
     * The constant NAME.
     */
    public final static String NAME = "GDT_YS";
    /**
     * The constant VERSION.
     */
    public final static String VERSION = "4.22.584";
    private static final String TAG = "ValretixAds_" + GDT_YSInterstitial.class.getSimpleName();
    /**
     * mStatusCode is 1 once loadAd starts, 2 when both the ad and the template are ready, 3 after
     * the manager reports close, and 4 on any failure.
     */
    private int mStatusCode = 0;
    private NativeAD nativeAD;
    private Context mContext;
    private String mBlockId = "";
    private String mOurBlockId = "";
    /**
     * Template location handed to the display bean, built from the URL's file name; the download
     * itself is written to a separate full-name path.
     */
    private String mHtmlPath = "";
    private String mHtmlUrl = "";
    /**
     * mTime comes from the extra JSON; mScore and mAction are filled from the loaded ad in
     * onADLoaded, and all three pass unchanged into the display bean.
     */
    private String mTime = "";
    private String mScore = "";
    private String mAction = "";

    private NativeAdBean mNativeAdBean;

    private InterstitialAdEventListener mListener;

    /**
     * The two readiness flags: each is set by its own completion path and both are cleared after a
     * show, so the next preload must bring both back before onCacheReady fires again.
     */
    private boolean html = false;
    private boolean ad = false;
    private NativeADDataRef nativeADDataRef;

    /**
     * 广点通原生插屏初始化
     *
     * @param appKey             the app key
     * @param appSecret          the app secret
     * @param thirdPartyBlockId  the third-party block id
     * @param platformPriceLevel the platform price level
     */
    public GDT_YSInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    /**
     * Common failure path: sets status 4, logs the message and forwards it to the listener if one
     * is set.
     */
    private void callbackFailed(String ourBlockId, ValretixAdsError valretixAdsError, String message) {
        LogUtil.w(TAG, "error:" + message);
        mStatusCode = 4;
        if (mListener != null) {
            mListener.onAdFailed(ourBlockId, valretixAdsError, message);
        }
    }

    /**
     * @see BasePlatform#preload(Activity, String, String, String, String, InterstitialAdEventListener)
     */
    @Override
    public void preload(Activity activity, String appKey, String blockId, String extra, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload GDT-YS : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        boolean isError = checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId);
        isError = isError || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey);
        isError = isError || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId);
        // extra is checked under the app secret parameter code because it carries the JSON config
        // parsed below.
        isError = isError || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPSERCT, extra);
        isError = isError || isActivityNull(mListener, mOurBlockId, activity);
        if (isError) {
            return;
        }
        mBlockId = blockId;
        mContext = activity.getApplicationContext();
        try {
            // extra must be a JSON object holding the keys time and htmlUrl; malformed text or a
            // missing key throws JSONException and ends preload with an internal error, so an
            // object holding only time fails on htmlUrl.
            JSONObject jsonObject = new JSONObject(extra);
            mTime = jsonObject.getString("time");
            mHtmlUrl = jsonObject.getString("htmlUrl");
        } catch (JSONException e) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, parse the appSecret failure.");
            callbackFailed(mOurBlockId,ValretixAdsError.INTERNAL_ERROR,"appSecret failure.");
            return;
        }

        // the HTML template URL is required
        if (TextUtils.isEmpty(mHtmlUrl)) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, mHtmlUrl is empty, the server config may be error.");
            callbackFailed(mOurBlockId,ValretixAdsError.INTERNAL_ERROR,"html failure.");
            return;
        }
        if (mStatusCode == 1 || mStatusCode == 2) {
            // already loading or loaded
            LogUtil.d(TAG, "Third-party ads are being loaded or have been loaded.");
        } else {
            //load ads
            loadAd(activity, appKey, blockId);
        }

        // The template is fetched even when the ad load was skipped, so a repeat preload can still
        // complete the template side.
        obtainHtmlTemplate();

    }

    /**
     * The NativeAD instance is created once and reused by later loads; loadAD(1) asks for a single
     * ad.
     */
    private void loadAd(Activity activity, String appKey, String blockId) {
        if (null == nativeAD) {
            nativeAD = new NativeAD(activity, appKey, blockId, this);
        }

        nativeAD.loadAD(1);

        mStatusCode = 1;

        reportEvent("03");
    }

    private void obtainHtmlTemplate() {
        // Two paths come from the same URL: mHtmlPath uses IdsUtil's file name and htmlAllPath its
        // full file name, and only htmlAllPath is checked for and downloaded to.
        mHtmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);

        String htmlAllPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileAllNameByUrl(mHtmlUrl);
        // An existing file skips the download and marks the template ready at once; otherwise
        // rangeDownload writes htmlAllPath, completion marks the template ready, and failure ends
        // the preload with status 4.
        if (new File(htmlAllPath).exists()) {
            invokeCacheReadyIfAdOk();
        } else {
            HttpHelper.getInstance().rangeDownload(mHtmlUrl, htmlAllPath, new DownloadListener() {
                @Override
                public void onDownloadStarted() {
                    LogUtil.i(TAG, "onDownloadStarted");
                }

                @Override
                public void onDownloadProcess(double progress, long total) {

                }

                @Override
                public void onDownloadFailed(String errorMsg) {
                    LogUtil.w(TAG, "Failed to download HTML template. ad -> " + ad);
                    mStatusCode = 4;
                    callbackFailed(mOurBlockId,ValretixAdsError.INTERNAL_ERROR,"onDownloadFailed");
                }

                @Override
                public void onDownloadCompleted() {
                    LogUtil.i(TAG, "onDownloadCompleted");
                    invokeCacheReadyIfAdOk();
                }
            });
        }
    }

    private void reportEvent(String event) {
        String yunYingNewName = NAME;
        // The report id carries the price level when it is positive: with level 2 it is GDT_YS2,
        // and with 0 or less it stays GDT_YS.
        if (platformPriceLevel > 0) {
            yunYingNewName = NAME + platformPriceLevel;
        }
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(event).setDspId(yunYingNewName)
                .setBlockId(mOurBlockId).setDspVersion(VERSION);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    /**
     * Both readiness methods are synchronized on this object, so setting one flag and checking the
     * other cannot interleave with the twin method. If the images finish first, ad is already true
     * and this later call fires onCacheReady; if this runs first, it only sets html. IdsUtil.unzip
     * runs on every call.
     */
    private synchronized void invokeCacheReadyIfAdOk() {
        html = true;
        IdsUtil.unzip(mHtmlUrl);
        if (ad) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }
    }

    /**
     * Stores the downloaded bean that show needs, then fires onCacheReady only if the template is
     * already in place.
     */
    private synchronized void invokeCacheReadyIfHtmlOk(NativeAdBean adBean) {
        ad = true;
        mNativeAdBean = adBean;
        if (html) {
            mStatusCode = 2;
            reportEvent("04");
            if (null != mListener) {
                mListener.onCacheReady(mOurBlockId);
            }
        }
    }

    /**
     * @see BasePlatform#show(Activity, String, String)
     */
    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "GDT_YSInterstitial show: " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // show relies on a completed preload, since mNativeAdBean is only assigned once the image
        // download succeeds; its ourBlockId is replaced with the current block id before display.
        mNativeAdBean.ourBlockId = mOurBlockId;

        reportEvent("14");

        NativeCustomBean bean = new NativeCustomBean(mOurBlockId, mNativeAdBean, mHtmlPath, mTime, mScore, mAction);
        // start show ad
        InterstitialNativeManager.getInstance().showAd(activity, bean, new InterstitialAdEventListener() {
            @Override
            public void onCacheReady(String blockId) {
                // not used here
            }

            @Override
            public void onAdShow(String blockId, String platformName) {
                LogUtil.d(TAG, "onAdShow");
                reportEvent("05");
                if (null != nativeADDataRef) {
                    nativeADDataRef.onExposured(activity.findViewById(Window.ID_ANDROID_CONTENT));
                }

                // reset html and ad status
                ad = false;
                html = false;

                if (null != mListener) {
                    mListener.onAdShow(blockId, platformName);
                }
            }

            @Override
            public void onAdFailed(String blockId, ValretixAdsError error, String message) {
                mStatusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(blockId,error,message);
                }
            }

            @Override
            public void onAdClick(String blockId) {
                LogUtil.d(TAG, "onAdClick");
                if (null != nativeADDataRef) {
                    nativeADDataRef.onClicked(activity.findViewById(Window.ID_ANDROID_CONTENT));
                }

                reportEvent("06");
                if (null != mListener) {
                    mListener.onAdClick(blockId);
                }
            }

            @Override
            public void onAdClose(String blockId) {
                LogUtil.d(TAG, "onAdClose");
                // Close, not show, moves the status to 3, so getStatusCode still reads 2 while the
                // ad is on screen.
                mStatusCode = 3;
                reportEvent("07");
                if (null != mListener) {
                    mListener.onAdClose(blockId);
                }
            }
        });
    }

    /**
     * @see BasePlatform#getStatusCode(String)
     */
    @Override
    public int getStatusCode(String blockId) {
        return mStatusCode;
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> nativeADDataRefs) {
        LogUtil.i(TAG, "GDT_YS_Insert Ad download success." + mBlockId);
        // Only the first entry of the list is used; a null or empty list, or a null first entry,
        // sets status 4 and reports THIRD_INFO_BEAN_ERROR directly rather than through
        // callbackFailed.
        if (null != nativeADDataRefs && !nativeADDataRefs.isEmpty()) {
            if (null != nativeADDataRefs.get(0)) {
                nativeADDataRef = nativeADDataRefs.get(0);

                NativeAdBean adBean = new NativeAdBean();
                adBean.platformName = NAME;
                adBean.ourBlockId = mBlockId;

                adBean.iconUrl = nativeADDataRef.getIconUrl();
                adBean.imageUrl = nativeADDataRef.getImgUrl();
                adBean.title = nativeADDataRef.getTitle();
                adBean.desc = nativeADDataRef.getDesc();

                // The score is the SDK's app score as text, and isAPP() chooses which of the two
                // fixed action labels is used.
                mScore = String.valueOf(nativeADDataRef.getAPPScore());
                if (nativeADDataRef.isAPP()) {
                    mAction = "免费下载";
                } else {
                    mAction = "立即打开";
                }


                // The icon and image are fetched before the ad counts as ready; success hands the
                // downloaded bean to invokeCacheReadyIfHtmlOk, and failure ends with status 4.
                NativeDownloadManager.getInstance().download(mContext, mBlockId, adBean, new NativeDownloadListener() {
                    @Override
                    public void onDownloadSucceeded(NativeAdBean adBean) {
                        LogUtil.d(TAG, "onDownloadSucceeded: " + mBlockId);
                        invokeCacheReadyIfHtmlOk(adBean);
                    }

                    @Override
                    public void onDownloadFailed(NativeAdBean adBean) {
                        LogUtil.d(TAG, "onDownloadFailed: " + mBlockId);
                        mStatusCode = 4;
                        callbackFailed(mOurBlockId,ValretixAdsError.INTERNAL_ERROR,"Download failed icon or image");
                    }
                });

            } else {
                LogUtil.e(TAG, "GDT_YS_Insert AD load success, but the AD data is null. html -> " + html);
                mStatusCode = 4;
                if (null != mListener) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_INFO_BEAN_ERROR, "GDT_YS info bean error");
                }
            }
        } else {
            LogUtil.e(TAG, "GDT_YS_Insert AD load success, but the AD data list is null or empty. html -> " + html);
            mStatusCode = 4;
            if (null != mListener) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_INFO_BEAN_ERROR, "GDT_YS AD data list is null or empty.");
            }
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        LogUtil.d(TAG, "onNoAD: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
        // Both SDK error callbacks end in callbackFailed with the SDK's error message as an
        // internal error.
        mStatusCode = 4;
        callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, adError.getErrorMsg());
    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        LogUtil.d(TAG, "onADError: " + adError.getErrorCode() + "   " + adError.getErrorMsg());
        mStatusCode = 4;
        callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, adError.getErrorMsg());
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
        LogUtil.d(TAG, "onADStatusChanged : " + nativeADDataRef);
    }
}
