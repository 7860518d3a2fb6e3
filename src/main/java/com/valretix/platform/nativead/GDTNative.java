/*
 * Adapts a third-party native ad SDK to the platform's native ad interface. preload checks the SDK
 * class, the activity and the ids, then builds one NativeAD on first use and requests one ad. Its
 * load callback copies the first ad's texts and image URLs into a NativeAdBean and passes it to
 * NativeDownloadManager, whose success callback caches the bean and calls onCacheReady. show
 * records exposure of the loaded ad and stores it under its title plus description, and click uses
 * that key to find it again. statusCode follows these steps, and reportEvent sends a report at
 * each one.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.List;

/**
 * 广点通信息流广告
 */
public class GDTNative extends BaseNativePlatform {
    private final static String TAG = "ValretixAds_GDTNative";

    public static final String NAME = "GDT";
    /**
     * Sent as the dsp version in every report built by reportEvent.
     */
    public static final String VERSION = "4.22.584";
    /**
     * preload loads this class by name to check that the SDK is on the classpath before touching
     * it.
     */
    public static final String CLASS_NAME = "com.qq.e.ads.nativ.NativeAD";

    private Context mContext;
    private NativeAD nativeAD;
    /**
     * Holds the first ad of the latest successful load; show reads it, and each new load replaces
     * it.
     */
    private NativeADDataRef nativeADDataRef;

    /**
     * Maps title plus description to each ad that show exposed, so click can recover the SDK
     * object from the bean's title and desc.
     */
    private HashMap<String, NativeADDataRef> mHashMap = new HashMap<>();

    private InterstitialAdEventListener mInterstitialAdEventListener;

    /**
     * Stays empty until a preload passes a non-empty block id, and keeps the earlier value when a
     * later preload passes an empty one.
     */
    private String mOurBlockId = "";

    // 0 idle, 1 requesting, 2 ready, 3 showed, 4 failed
    private int statusCode = 0;

    public GDTNative(
            String appKey,
            String appSecret,
            String thirdPartyBlockId,
            int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        LogUtil.i(TAG, "getStatusCode: "+statusCode);
        return statusCode;
    }

    @Override
    public void preload(
            Activity activity,
            String appKey,
            String thirdBlockId,
            String appSecret,
            String ourBlockId,
            final InterstitialAdEventListener listener) {
        // The checks run in order: SDK class, then activity, then key and block id. Each failure
        // sets status 4, reports, and returns before any field changes.
        try {
            Class.forName(CLASS_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = 4;
            if (listener != null) {
                listener.onAdFailed(ourBlockId,
                        ValretixAdsError.THIRD_PARTY_ERROR,
                        "Can not find the real third-party class.");
            }
            return;
        }

        if (null == activity) {
            statusCode = 4;
            if (null != listener) {
                listener.onAdFailed(
                        ourBlockId,
                        ValretixAdsError.INVALID_ARGUMENT,
                        "The activity may be destroyed.");
            }
            return;
        }

        // The parameters are checked here, not the fields set in the constructor, and the
        // parameters are what NativeAD is built with.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(thirdBlockId)) {
            statusCode = 4;
            if (null != listener) {
                listener.onAdFailed(
                        ourBlockId,
                        ValretixAdsError.THIRD_PARTY_ERROR,
                        "The third-party platform need block id or app key, "
                                + "but it's not set.");
            }
            return;
        }

        // The application context, not the activity, is kept for the later download call.
        mContext = activity.getApplicationContext();
        mInterstitialAdEventListener = listener;

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        LogUtil.i(TAG, "GDTNative preload: " + appKey + " " + thirdBlockId + " " + ourBlockId);
        // The report is sent only after validation passes, and it uses the block id just stored.
        reportEvent("03");
        statusCode = 1;

        // NativeAD is built once, with the first call's activity, key and block id. Later preloads
        // reuse it. Its callbacks read mInterstitialAdEventListener and mOurBlockId when they
        // fire, so results go to the most recent preload's listener and block id.
        if (null == nativeAD) {
            nativeAD = new NativeAD(activity, appKey, thirdBlockId, new NativeAD.NativeAdListener() {
                /**
                 * 广告加载成功回调
                 *
                 * @param list 广告对象列表
                 */
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    LogUtil.d(TAG, "onADLoaded: " + list.size());
                    // Only the first ad is used, and any others in the list are ignored.
                    if (list.size() > 0) {
                        nativeADDataRef = list.get(0);

                        NativeAdBean nativeAdBean = new NativeAdBean();
                        nativeAdBean.platformName = NAME;
                        nativeAdBean.ourBlockId = mOurBlockId;
                        nativeAdBean.iconUrl = nativeADDataRef.getIconUrl();
                        nativeAdBean.imageUrl = nativeADDataRef.getImgUrl();
                        nativeAdBean.title = nativeADDataRef.getTitle();
                        nativeAdBean.desc = nativeADDataRef.getDesc();
                        // Click URL and ad id stay empty because clicks go through the SDK object
                        // in click, not through a URL.
                        nativeAdBean.clickUrl = "";
                        nativeAdBean.adId = "";
                        // Status becomes 2 only after the download callback succeeds, so a loaded
                        // ad whose assets fail to download ends as failed, not ready.
                        NativeDownloadManager.getInstance().download(
                                mContext,
                                mOurBlockId,
                                nativeAdBean,
                                new NativeDownloadListener() {
                                    @Override
                                    public void onDownloadSucceeded(NativeAdBean nativeAdBean) {
                                        LogUtil.d(TAG, "onDownloadSucceeded: " + mOurBlockId);
                                        statusCode = 2;
                                        reportEvent("04");
                                        // The bean is cached before onCacheReady fires, so a
                                        // listener reading the cache from that callback finds it.
                                        NativeCacheManager.getInstance().putNativeBean(
                                                mOurBlockId,
                                                nativeAdBean);

                                        if (null != mInterstitialAdEventListener) {
                                            mInterstitialAdEventListener.onCacheReady(mOurBlockId);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(NativeAdBean nativeAdBean) {
                                        LogUtil.d(TAG, "onDownloadFailed");
                                        statusCode = 4;

                                        if (null != mInterstitialAdEventListener) {
                                            mInterstitialAdEventListener.onAdFailed(
                                                    mOurBlockId,
                                                    ValretixAdsError.INTERNAL_ERROR,
                                                    "NativeAdBean DownloadFailed");
                                        }
                                    }
                                });
                    } else {
                        statusCode = 4;
                        if (null != mInterstitialAdEventListener) {
                            mInterstitialAdEventListener.onAdFailed(
                                    mOurBlockId,
                                    ValretixAdsError.THIRD_INFO_BEAN_ERROR,
                                    "ad list null");
                        }
                    }
                }

                /**
                 * 拉取失败回调
                 *
                 * @param adError 错误码
                 */
                @Override
                public void onNoAD(AdError adError) {
                    // onNoAD and onADError both report INTERNAL_ERROR and pass the SDK code and
                    // message in the text, for example "code:5004   message:no ad".
                    LogUtil.d(TAG, "onNoAD: " + adError.getErrorCode()
                            + "  " + adError.getErrorMsg());
                    statusCode = 4;

                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(
                                mOurBlockId,
                                ValretixAdsError.INTERNAL_ERROR,
                                "code:" + adError.getErrorCode()
                                        + "   message:" + adError.getErrorMsg());
                    }
                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    LogUtil.d(TAG, "onADError: " + adError.getErrorCode()
                            + "   " + adError.getErrorMsg());
                    statusCode = 4;

                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(
                                mOurBlockId,
                                ValretixAdsError.INTERNAL_ERROR,
                                "code:" + adError.getErrorCode()
                                        + "   message:" + adError.getErrorMsg());
                    }
                }

                // Status changes reported by the SDK are ignored.
                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                }
            });
        }
        // Asks for a single ad on every preload, including repeat calls that reuse the existing
        // NativeAD.
        nativeAD.loadAD(1);
    }

    private void reportEvent(String eventType) {
        // A price level of 0 or below gives "GDT"; level 3 gives "GDT3".
        String dspType = platformPriceLevel <= 0 ? NAME : NAME + platformPriceLevel;
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspType)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportNative(builder);
    }

    @Override
    public void show(Activity activity, NativeAdBeanPro bean, View view) {
        LogUtil.i(TAG, "GDTNative show: " + view);
        reportEvent("14");
        if (null != view && null != nativeADDataRef) {
            statusCode = 3;
            reportEvent("05");
            nativeADDataRef.onExposured(view);
            // For title "A" and desc "B" the key is "AB". Two ads with the same title and
            // description share a key, so the later one replaces the earlier.
            mHashMap.put(nativeADDataRef.getTitle() + nativeADDataRef.getDesc(), nativeADDataRef);
            if (null != mInterstitialAdEventListener) {
                // This callback passes the bean's block id, while the other callbacks pass
                // mOurBlockId.
                mInterstitialAdEventListener.onAdShow(bean.ourBlockId, NAME);
            }
        } else {
            statusCode = 4;
        }
    }

    @Override
    public void unbindView(View view, NativeAdBeanPro bean) {

    }

    @Override
    public void click(View view, NativeAdBeanPro bean) {
        LogUtil.i(TAG, "GDTNative click: " + view);
        if (null != view && null != mHashMap) {
            NativeADDataRef dataRef = mHashMap.get(bean.title + bean.desc);
            if (null != dataRef) {
                dataRef.onClicked(view);

                reportEvent("06");

                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdClick(mOurBlockId);
                }
            }
        }
    }
}
