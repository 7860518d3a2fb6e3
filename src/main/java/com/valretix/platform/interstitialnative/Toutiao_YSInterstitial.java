/*
 * Loads one native ad through the ByteDance openadsdk API and shows it as an interstitial. preload
 * checks its inputs, gets the shared TTAdManager and requests an ad. The first ad returned is
 * copied into a NativeAdBean and its icon and image are downloaded; only then is a ToutiaoFragment
 * built and onCacheReady sent. show must follow a successful preload: it passes the fragment to
 * InterstitialNativeManager, and from then on the SDK interaction listener and the close callback
 * drive impression, click and close reporting. All stages share mListener, mOurBlockId and
 * mStatusCode, and each stage sends an event through reportEvent.
 */
package com.valretix.platform.interstitialnative;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.valretix.platform.interstitial.BasePlatform;
import com.valretix.platform.toutiao.ToutiaoManagerHolder;

import java.util.List;

public class Toutiao_YSInterstitial extends BasePlatform {
    private final static String TAG = "ValretixAds_" + Toutiao_YSInterstitial.class.getSimpleName();
    private InterstitialAdEventListener mListener;
    /**
     * Starts empty and is set by preload, and by show when show gets a non-empty id. Every
     * callback and report reads the current value at the time it runs.
     */
    private String mOurBlockId = "";
    private TTAdManager ttAdManager;
    private TTAdNative ttAdNative;
    private NativeCustomBean mNativeCustomBean;
    private ToutiaoFragment mToutiaoFragment;
    /**
     * Value returned by getStatusCode: 0 before any preload, 1 once a request starts, 2 when the
     * ad is cached, 3 after the first impression, and 4 after the failures that set it.
     */
    private int mStatusCode = 0;

    public Toutiao_YSInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    /**
     * Null-safe helper, so failure paths can report without checking the listener themselves.
     */
    private void callbackFailed(InterstitialAdEventListener listener, String blockId, ValretixAdsError error, String msg) {
        if (listener != null) {
            listener.onAdFailed(blockId, error, msg);
        }
    }

    @Override
    public void preload(Activity activity, String appKey, String blockId, String jsonObj, String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "preload Toutiao-YS : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        mListener = listener;
        mOurBlockId = ourBlockId;
        // The checks run in order and stop at the first failure. An empty block id is therefore
        // caught before an empty appKey, and the activity is checked only when all three strings
        // are non-empty.
        boolean checkPass = !checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId)
                && !checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey)
                && !checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId)
                && !isActivityNull(mListener, mOurBlockId, activity);
        if (!checkPass) {
            return;
        }
        reportEvent("03");
        Context applicationContext = activity.getApplicationContext();
        String appName = PackageUtil.getAppName(applicationContext);
        // A null manager means the SDK is unavailable. preload then sets status 4 and fails with
        // THIRD_PARTY_ERROR instead of requesting an ad.
        ttAdManager = ToutiaoManagerHolder.getInstance(appKey, appName, applicationContext);
        if (ttAdManager != null) {
            ttAdManager.requestPermissionIfNecessary(applicationContext);
            ttAdNative = ttAdManager.createAdNative(applicationContext);
            loadAd(activity, ttAdNative, blockId);
        } else {
            LogUtil.e(TAG, "Toutiao: Ad platform is not available.");
            mStatusCode = 4;
            if (mListener != null) {
                mListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_PARTY_ERROR, "Ad platform is not available.");
            }
        }
    }

    /**
     * Requests native ads with deep links enabled and a 1080 by 1920 accepted image size. Results
     * arrive asynchronously in the listener below, which reads mListener and mOurBlockId when it
     * is called, not when the request is made.
     */
    private void loadAd(final Context context,TTAdNative ttAdNative, final String codeId) {
        mStatusCode = 1;
        ttAdNative.loadNativeAd(new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setNativeAdType(2)
                .build(), new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                // This code gets an extra log line reporting a package-name mismatch. Every error,
                // this one included, is then reported as INTERNAL_ERROR with the SDK message after
                // a "toutiao:" prefix.
                if (code == 40018) {
                    Log.e("tag_valretix", "Toutiao: The package names do not match." + message);
                }
                callbackFailed(mListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "toutiao:" + message);

            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                // Only the first ad in the list is used. An empty list or a null first entry is
                // reported as a failure.
                if (ads.isEmpty() || ads.get(0) == null) {
                    callbackFailed(mListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "no useful ttNativeAd");
                    return;
                }
                final TTNativeAd ttNativeAd = ads.get(0);
                NativeAdBean nativeAdBean = new NativeAdBean();
                // A missing icon or image leaves its URL empty; the download fails only when both are.
                nativeAdBean.iconUrl = null == ttNativeAd.getIcon() ? "" : ttNativeAd.getIcon().getImageUrl();
                nativeAdBean.imageUrl = null == ttNativeAd.getImageList() || ttNativeAd.getImageList().isEmpty()
                        || null == ttNativeAd.getImageList().get(0) ? "" : ttNativeAd.getImageList().get(0).getImageUrl();
                nativeAdBean.title = ttNativeAd.getTitle();
                nativeAdBean.desc = ttNativeAd.getDescription();
                nativeAdBean.platformName = "Toutiao_YS";
                nativeAdBean.ourBlockId = mOurBlockId;
                downloadImage(context,mOurBlockId,codeId,nativeAdBean,ttNativeAd);
            }
        });
    }

    /**
     * The fragment is created only in the success callback, so onCacheReady is reached only after
     * the icon and image download succeeds. A failed download sets status 4 instead.
     */
    private void downloadImage(final Context context, final String blockId, final String codeId,
                               NativeAdBean bean, final TTNativeAd ttNativeAd) {
        NativeDownloadManager.getInstance().download(context, blockId, bean, new NativeDownloadListener() {
            @Override
            public void onDownloadSucceeded(NativeAdBean bean) {
                LogUtil.i(TAG, "onDownloadSucceeded: " + codeId);
                createToutiaoFragment(bean, ttNativeAd);

            }

            @Override
            public void onDownloadFailed(NativeAdBean bean) {
                LogUtil.w(TAG, "onDownloadFailed: " + codeId);
                mStatusCode = 4;
                callbackFailed(mListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Download failed icon or image");
            }
        });
    }

    private void createToutiaoFragment(NativeAdBean bean, final TTNativeAd ttNativeAd) {
        mNativeCustomBean = new NativeCustomBean(mOurBlockId, bean, "", "", "5","");
        // The anonymous listener reads mToutiaoListener only when the fragment builds its view,
        // not at this point. That is why assigning the field a few lines below still reaches
        // registerViewForInteraction.
        mToutiaoFragment = ToutiaoFragment.newInstance(mNativeCustomBean, new ToutiaoFragment.IToutiaoListener() {
            @Override
            public void onCreateView(NativeView nativeView) {
                ttNativeAd.registerViewForInteraction(nativeView.getRootLayout(), nativeView.getButton(), mToutiaoListener);
            }
        });
        // Created on the first cache and reused by later ones, so click and impression reporting
        // always go through the same listener.
        if (mToutiaoListener == null) {
            mToutiaoListener = new ToutiaoInteractionListener();
        }
        reportEvent("04");
        mStatusCode = 2;
        if (mListener != null) {
            mListener.onCacheReady(mOurBlockId);
        }
    }

    /**
     * Shared between the SDK onAdShow handler and the close callback built in show, which resets
     * it.
     */
    private boolean isFirstShow = true;
    private TTNativeAd.AdInteractionListener mToutiaoListener;

    @Override
    public void show(Activity activity, String jsonObj, String ourBlockId) {
        // An empty id keeps the one stored by preload.
        if(!TextUtils.isEmpty(ourBlockId)){
            mOurBlockId = ourBlockId;
        }
        // Both fields are set only by createToutiaoFragment. Calling show before the download
        // succeeds therefore reports SHOW_ERROR and shows nothing.
        if (mToutiaoFragment == null || mNativeCustomBean == null) {
            callbackFailed(mListener, mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show()");
            return;
        }
        reportEvent("14");
       // Built once and reused. It turns manager-side failures into status 4 plus a failure
       // callback. On close it resets isFirstShow, reports the close event and forwards the close.
       // Cache-ready, show and click are left empty here because the SDK interaction listener
       // reports those.
       if (mYSActivityListener == null) {
            mYSActivityListener = new InterstitialAdEventListener() {
                @Override
                public void onCacheReady(String ourBlockId) {

                }

                @Override
                public void onAdShow(String ourBlockId, String platformName) {

                }

                @Override
                public void onAdFailed(String ourBlockId, ValretixAdsError adsError, String msg) {
                    LogUtil.w(TAG, "onAdFailed " + adsError + " " + msg);
                    mStatusCode = 4;
                    callbackFailed(mListener, ourBlockId, adsError, msg);
                }

                @Override
                public void onAdClick(String ourBlockId) {

                }

                @Override
                public void onAdClose(String ourBlockId) {
                    LogUtil.i(TAG, "onAdClose");
                    isFirstShow = true;
                    reportEvent("07");
                    if (mListener != null) {
                        mListener.onAdClose(ourBlockId);
                    }

                }
            };
        }
        InterstitialNativeManager.getInstance().showToutiao(activity, mNativeCustomBean,
                mToutiaoFragment, mYSActivityListener);
    }

    private InterstitialAdEventListener mYSActivityListener;


    /**
     * The DSP id is the platform name with the price level appended when the level is positive.
     * For example, level 3 gives Toutiao_YS3 and level 0 gives Toutiao_YS.
     */
    private void reportEvent(String operation) {
        String newDspId = "Toutiao_YS";
        if (platformPriceLevel > 0) {
            newDspId += platformPriceLevel;
        }
        ReportHelper.Builder mBuilder = new ReportHelper.Builder()
                .setEventType(operation)
                .setDspId(newDspId)
                .setBlockId(mOurBlockId)
                .setDspVersion("1.9.8.6");
        ReportHelper.getInstance().reportInterstitial(mBuilder);
    }

    /**
     * blockId is ignored, since each instance tracks a single ad's status.
     */
    @Override
    public int getStatusCode(String blockId) {
        return mStatusCode;
    }

    private class ToutiaoInteractionListener implements TTNativeAd.AdInteractionListener {
        /**
         * Only this callback reports a click and notifies the caller. onAdCreativeClick below only
         * logs.
         */
        @Override
        public void onAdClicked(View view, TTNativeAd ad) {
            reportEvent("06");
            LogUtil.i(TAG, "onAdClicked");
            if (mListener != null) {
                mListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            LogUtil.v(TAG, "onAdCreativeClick");
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            LogUtil.i(TAG, "onAdShow");
            // Only the first impression after each close is reported
            if (isFirstShow) {
                reportEvent("05");
                // Status 3 is set once per show cycle, together with the impression event.
                mStatusCode = 3;
                if (mListener != null) {
                    mListener.onAdShow(mOurBlockId, "Toutiao_YS");
                }
                isFirstShow = false;
            }
        }
    }

}
