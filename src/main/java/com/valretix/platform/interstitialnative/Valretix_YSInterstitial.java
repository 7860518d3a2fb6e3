/*
 * Adapts a native ad from AdxAdNativeSDK into an interstitial. preload validates the server
 * configuration, starts an ad load and fetches an HTML template archive, and the slot counts as
 * ready only once both the cached ad (flag ad) and the unzipped template (flag html) are present.
 * Whichever of onCacheReady or the template step completes second sets mStatusCode to 2 and
 * reports event "04". show wraps the copied bean fields, template path, time, score and action
 * text into a NativeCustomBean and hands it to InterstitialNativeManager, relaying show, click and
 * close to the SDK and the caller's listener. Callers poll mStatusCode through getStatusCode.
 */
package com.valretix.platform.interstitialnative;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.AdxAdNativeSDK;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.interstitial.BasePlatform;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Valretix_YSInterstitial extends BasePlatform {
    private static final String TAG = "ValretixAds_Valretix_YSInterstitial";

    public static final String CLASS_NAME = "com.valretix.platform.interstitialnative.Valretix_YSInterstitial";
    public static final String NAME = "Valretix_YS";
    public static final String VERSION ="4.4.6";

    //标识广告加载预加载回调给上游的mStatusCode状态
    private int mStatusCode = 0;

    private InterstitialAdEventListener mInterstitialAdEventListener;

    /**
     * mOurBlockId is the caller-side block ID used in reports and callbacks; mBlockId is the
     * third-party ID and the key of the native cache lookup in onCacheReady.
     */
    private String mOurBlockId = "";
    private String mBlockId = "";

    public Valretix_YSInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    /**
     * Every validation failure returns before anything loads and reports INVALID_ARGUMENT with the
     * ID passed in, since the field mOurBlockId is only assigned after all checks pass.
     */
    @Override
    public void preload(Activity mActivity,String mValretixAppKey,String mValretixBlockId,String mValretixAppSecret,
                        String mOurBlockId,InterstitialAdEventListener mListener){
        mInterstitialAdEventListener = mListener;
        if(TextUtils.isEmpty(mValretixAppKey)){
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, Valretix app key is empty, please check the server config.");
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, "App key is null.");
            }
            return;
        }
        if(TextUtils.isEmpty(mValretixBlockId)){
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, Valretix block id is empty, please check the server config.");
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, "Third-party blockId is null.");
            }
            return;
        }
        // Stored ahead of the remaining checks so onCacheReady can later look the cached ad up
        // under this ID.
        mBlockId = mValretixBlockId;
        if(TextUtils.isEmpty(mValretixAppSecret)){
            LogUtil.e(TAG, "Preload failure, Valretix app secret is empty, please check the server config.");
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, "App secret is null.");
            }
            return;
        }

        // The app secret field carries a JSON object; org.json's getString throws when "time" or
        // "htmlUrl" is missing, which ends preload with "App secret error.".
        try {
            JSONObject mObject = new JSONObject(mValretixAppSecret);
            mTime = mObject.getString("time");
            mHtmlUrl = mObject.getString("htmlUrl");
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, "App secret error.");
            }
            return;
        }
        if (TextUtils.isEmpty(mHtmlUrl)) {
            mStatusCode = 4;
            LogUtil.e(TAG, "Preload failure, mHtmlUrl is empty, the server config may be error.");
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, "HtmlUrl is null.");
            }
            return;
        }

        LogUtil.i(TAG, "Valretix_YSInterstitial preload: " + mValretixAppKey + " " + mValretixBlockId + " " + mOurBlockId);
        this.mOurBlockId = mOurBlockId;
        // The SDK and its listener are created once per adapter; later preloads reuse them and
        // only call loadAd again. The listener names Valretix_YSInterstitial.this.mOurBlockId
        // because the parameter of the same name would otherwise be captured instead of the field
        // that show may update.
        if(null == mAdxAdNativeSDK){
            mAdxAdNativeSDK = new AdxAdNativeSDK();
            mAdxAdNativeSDK.init(mActivity, mValretixAppKey, mValretixBlockId, new InterstitialAdEventListener() {
                @Override
                public void onAdShow(String blockId, String extra) {
                    LogUtil.d(TAG, "onAdShow");
                }

                @Override
                public void onAdClick(String reference) {
                    LogUtil.d(TAG, "onAdClick");
                }

                @Override
                public void onAdClose(String blockId) {
                    LogUtil.d(TAG, "onAdClose");
                }

                @Override
                public void onAdFailed(String reference, ValretixAdsError error, String message) {
                    LogUtil.d(TAG, "onAdFailed:"+message);
                    // Setting 4 lets the next preload pass the guard below and call loadAd again.
                    mStatusCode = 4;
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(Valretix_YSInterstitial.this.mOurBlockId, error, message);
                    }
                }

                @Override
                public void onCacheReady(String reference) {
                    LogUtil.d(TAG, "onCacheReady : " + reference);
                    // The ad is read from NativeCacheManager under mBlockId and the "Valretix"
                    // tag, not from the callback argument; a missing entry or an empty image list
                    // fails the load, because the view needs imageUrl.get(0).
                    mNativeAdBeanPro = NativeCacheManager.getInstance().getNativeCache(mBlockId, "Valretix");
                    if (null == mNativeAdBeanPro || mNativeAdBeanPro.imageUrl.isEmpty()) {
                        mStatusCode = 4;
                        if (null != mInterstitialAdEventListener) {
                            mInterstitialAdEventListener.onAdFailed(Valretix_YSInterstitial.this.mOurBlockId,
                                    ValretixAdsError.INTERNAL_ERROR, "No cached ad with an image.");
                        }
                        return;
                    }

                    // The bean is reused across loads; each field is overwritten from the cached
                    // entry, and only the first image URL is kept.
                    if (null == mNativeAdBean) {
                        mNativeAdBean = new NativeAdBean();
                    }
                    mNativeAdBean.platformName = Valretix_YSInterstitial.NAME;
                    mNativeAdBean.desc = mNativeAdBeanPro.desc;
                    mNativeAdBean.iconUrl = mNativeAdBeanPro.iconUrl;
                    mNativeAdBean.imageUrl = mNativeAdBeanPro.imageUrl.get(0);
                    mNativeAdBean.title = mNativeAdBeanPro.title;
                    mScore = String.valueOf(mNativeAdBeanPro.score);
                    mAction = mNativeAdBeanPro.actionText;

                    // Marks the ad half ready; if the template is still downloading,
                    // onDownloadCompleted completes the handshake instead.
                    ad = true;
                    if (html) {
                        mStatusCode = 2;
                        reportEvent("04");
                        if (null != mInterstitialAdEventListener) {
                            mInterstitialAdEventListener.onCacheReady(Valretix_YSInterstitial.this.mOurBlockId);
                        }
                    }
                }
            });
        }

        // Starts a new load unless one is in flight (1) or an ad is ready (2); from 0, 3 or 4 it
        // reports "03" and calls loadAd. obtainHtmlTemplate runs regardless, so a repeated preload
        // re-checks the template even when no new load starts.
        if (mStatusCode != 1 && mStatusCode != 2) {
            mStatusCode = 1;
            reportEvent("03");

            //调用ADX SDK请求原生广告
            mAdxAdNativeSDK.loadAd();
        }
        obtainHtmlTemplate();
    }

    private AdxAdNativeSDK mAdxAdNativeSDK;

    private NativeAdBean mNativeAdBean;
    private NativeAdBeanPro mNativeAdBeanPro;

    private String mTime = "";
    private String mHtmlUrl = "";
    private String mHtmlPath = "";
    private String mScore = "";
    private String mAction = "";

    /**
     * Both start false and are cleared only in show's onAdShow, so a ready state survives repeated
     * preloads until an ad is shown.
     */
    private boolean html, ad = false;

    /**
     * Sends one interstitial report tagged with the caller's block ID and this adapter's NAME and
     * VERSION; the codes sent here are "03" at load start, "04" when ready and "14" at show.
     */
    private void reportEvent(String eventCode) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventCode)
                .setBlockId(mOurBlockId)
                .setDspId(NAME)
                .setDspVersion(VERSION);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    private void obtainHtmlTemplate() {
        // The archive is stored at localPath, named by getFileAllNameByUrl, and that file's
        // existence is what counts as already fetched; mHtmlPath, built with getFileNameByUrl
        // under the same root, is the path later passed to the view.
        String localPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileAllNameByUrl(mHtmlUrl);
        File mFile = new File(localPath);
        mHtmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mHtmlUrl);
        // With the archive already on disk it is unzipped and the html half is ready at once; if
        // the ad is ready too, the status moves to 2 here.
        if (mFile.exists()) {
            html = true;
            IdsUtil.unzip(mHtmlUrl);
            if (ad) {
                mStatusCode = 2;
                reportEvent("04");
            }
        } else {
            // Otherwise the archive is fetched with rangeDownload; on completion it is unzipped,
            // html is set and, when the ad is already ready, the status becomes 2, "04" is
            // reported and the listener's onCacheReady receives the field mOurBlockId.
            HttpHelper.getInstance().rangeDownload(mHtmlUrl, localPath, new DownloadListener() {
                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProcess(double d, long l) {

                }

                @Override
                public void onDownloadCompleted() {
                    LogUtil.d(TAG, "onDownloadCompleted");
                    html = true;
                    IdsUtil.unzip(mHtmlUrl);
                    if (ad) {
                        mStatusCode = 2;
                        reportEvent("04");
                        if (null != mInterstitialAdEventListener) {
                            mInterstitialAdEventListener.onCacheReady(mOurBlockId);
                        }
                    }
                }

                @Override
                public void onDownloadFailed(String s) {

                }
            });
        }
    }

    @Override
    public void show(Activity activity, String mBlockId, String mOurBlockId){
        LogUtil.i(TAG, "Valretix_YSInterstitial show: " + mOurBlockId);
        // An empty argument keeps the ID stored by preload.
        if (!TextUtils.isEmpty(mOurBlockId)) {
            this.mOurBlockId = mOurBlockId;
        }
        mNativeAdBean.ourBlockId = this.mOurBlockId;

        reportEvent("14");

        NativeCustomBean nativeCustomBean = new NativeCustomBean(this.mOurBlockId,mNativeAdBean,mHtmlPath,mTime,mScore,mAction);
        // Exposure, click and close go first to the SDK with the cached mNativeAdBeanPro and then
        // to the caller's listener; failures go only to the listener.
        InterstitialNativeManager.getInstance().showAd(activity, nativeCustomBean, new InterstitialAdEventListener() {
            @Override
            public void onAdShow(String blockId, String extra) {
                LogUtil.d(TAG, "onAdShow");
                if (null != mAdxAdNativeSDK) {
                    mAdxAdNativeSDK.onAdExposure(mNativeAdBeanPro);
                }
                // After a show both flags clear and the status becomes 3, so the next preload
                // starts a fresh load and must see the template again before reporting ready.
                mStatusCode = 3;
                ad = false;
                html = false;
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdShow(blockId, extra);
                }
            }

            @Override
            public void onAdFailed(String blockId, ValretixAdsError error, String message) {
                mStatusCode = 4;
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdFailed(blockId, error, message);
                }
            }

            @Override
            public void onAdClick(String reference) {
                LogUtil.d(TAG, "onAdClick");
                Activity mActivity = InterstitialNativeManager.getInstance().getActivity();
                // The SDK click call takes an Activity, so it is made only while the manager's
                // activity exists and is not finishing; the caller is notified either way.
                if (null != mAdxAdNativeSDK && null != mActivity && !mActivity.isFinishing()) {
                    mAdxAdNativeSDK.onAdClick(mActivity, mNativeAdBeanPro);
                }
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdClick(reference);
                }
            }

            @Override
            public void onAdClose(String blockId) {
                LogUtil.d(TAG, "onAdClose");
                if (null != mAdxAdNativeSDK) {
                    mAdxAdNativeSDK.onAdClose(mNativeAdBeanPro);
                }
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdClose(blockId);
                }
            }

            @Override
            public void onCacheReady(String reference) {

            }
        });
    }

    @Override
    public int getStatusCode(String blockId){
        LogUtil.i(TAG, "Valretix_YSInterstitial getStatusCode: " + mStatusCode);
        return mStatusCode;
    }
}
