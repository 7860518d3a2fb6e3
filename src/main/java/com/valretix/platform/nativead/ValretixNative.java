package com.valretix.platform.nativead;

import android.app.Activity;
import android.view.View;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adx.AdxAdNativeSDK;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

import java.util.Map;

/**
 * Native ads of the own exchange ("Valretix"), loaded and reported through {@link AdxAdNativeSDK}.
 * The exchange block is the config's third-party block id; the loaded ad, which the SDK caches
 * under that id, is moved to our block id so the native strategy finds it. Status: 0 idle,
 * 1 requesting, 2 ready, 3 showed, 4 failed.
 */
public class ValretixNative extends BaseNativePlatform {

    private static final String TAG = "ValretixAds_ValretixNative";

    public static final String NAME = "Valretix";

    private AdxAdNativeSDK mAdxAdNativeSDK;
    private InterstitialAdEventListener mInterstitialAdEventListener;
    private String mOurBlockId = "";
    private String mBlockId = "";
    private int mStatusCode = 0;

    public ValretixNative(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        LogUtil.i(TAG, "getStatusCode: " + mStatusCode);
        return mStatusCode;
    }

    /**
     * The SDK is built and initialised on the first preload; a failed init has already been
     * reported through the listener, and the next preload tries again. Every preload loads an ad.
     */
    @Override
    public void preload(Activity activity, String appKey, String blockId, String appSecret,
                        String ourBlockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "ValretixNative preload: " + appKey + " " + blockId + " " + ourBlockId);
        mInterstitialAdEventListener = listener;
        mOurBlockId = ourBlockId;
        mBlockId = blockId;
        mStatusCode = 1;
        if (null == mAdxAdNativeSDK) {
            AdxAdNativeSDK adxAdNativeSDK = new AdxAdNativeSDK();
            adxAdNativeSDK.init(activity, appKey, blockId, new AdxListener());
            if (mStatusCode == 4) {
                return;
            }
            mAdxAdNativeSDK = adxAdNativeSDK;
        }
        mAdxAdNativeSDK.loadAd();
    }

    @Override
    public void show(Activity activity, NativeAdBeanPro bean, View parentLayout) {
        LogUtil.i(TAG, "ValretixNative show: " + parentLayout);
        if (null != mAdxAdNativeSDK) {
            mAdxAdNativeSDK.onAdExposure(bean);
        }
    }

    @Override
    public void click(View parentLayout, NativeAdBeanPro bean) {
        LogUtil.i(TAG, "ValretixNative click: " + parentLayout);
        if (null != mAdxAdNativeSDK) {
            mAdxAdNativeSDK.onAdClick(bean);
        }
    }

    /**
     * The exchange takes no click position, so this is the same as the plain click.
     */
    @Override
    public void click(View view, Map<String, Float> map, NativeAdBeanPro bean) {
        click(view, bean);
    }

    @Override
    public void unbindView(View parentLayout, NativeAdBeanPro bean) {
        LogUtil.i(TAG, "ValretixNative unbindView: " + parentLayout);
        if (null != mAdxAdNativeSDK) {
            mAdxAdNativeSDK.onAdClose(bean);
        }
    }

    /**
     * Passes the SDK's events on under our block id.
     */
    private class AdxListener implements InterstitialAdEventListener {

        @Override
        public void onCacheReady(String blockId) {
            NativeAdBeanPro bean = NativeCacheManager.getInstance().getNativeCache(mBlockId, NAME);
            if (null == bean) {
                onAdFailed(blockId, ValretixAdsError.ADINFO_ERROR, "No native ad in the cache.");
                return;
            }
            bean.ourBlockId = mOurBlockId;
            NativeCacheManager.getInstance().putNativeBeanPro(mOurBlockId, bean);
            mStatusCode = 2;
            LogUtil.d(TAG, "onCacheReady: " + mOurBlockId);
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onCacheReady(mOurBlockId);
            }
        }

        @Override
        public void onAdShow(String blockId, String platformName) {
            mStatusCode = 3;
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdShow(mOurBlockId, NAME);
            }
        }

        @Override
        public void onAdClick(String blockId) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClick(mOurBlockId);
            }
        }

        @Override
        public void onAdClose(String blockId) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClose(mOurBlockId);
            }
        }

        @Override
        public void onAdFailed(String blockId, ValretixAdsError error, String message) {
            LogUtil.d(TAG, "onAdFailed: " + error + " " + message);
            mStatusCode = 4;
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mOurBlockId, error, message);
            }
        }
    }
}
