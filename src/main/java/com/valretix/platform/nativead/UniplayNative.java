/*
 * Adapts the Uniplay native ad SDK to the platform's native ad contract, keeping one status code
 * and one block id per instance. The constructor checks by reflection whether the SDK class can be
 * loaded, and preload refuses to work without it. preload registers with the shared
 * UniplayNativeRealize singleton, which loads asynchronously and calls back here. show and both
 * click methods forward the ad index stored in the bean to that singleton. Each step sends a
 * report event through ReportHelper, and results reach the caller through the listener saved by
 * the latest preload.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.MotionEventWrapper;
import com.valretix.listener.InterstitialAdEventListener;

import java.util.Map;

public class UniplayNative extends BaseNativePlatform {

    private static final String TAG = "ValretixAds_" + UniplayNative.class.getSimpleName();
    public static final String NAME = "Uniplay";
    public static final String VERSION = "5.7.4";
    public static final String CLASS_NAME = "com.uniplay.adsdk.AdNative";
    private static final String CLICK_TAG = "tag-Tag-tAg";
    /**
     * Set once in the constructor; false makes preload fail at once with THIRD_PARTY_ERROR without
     * touching the SDK.
     */
    private boolean availability = false;
    /**
     * Shared by all calls on this instance: 0 before any preload, 1 once a load starts, 2 when the
     * ad's images are cached, 3 after show and 4 after a failure.
     */
    private int mStatusCode = 0;
    /**
     * Starts empty and is only replaced by a non-empty block id; it keys the reports, the shared
     * loader's queue and the click callbacks.
     */
    private String mOurBlockId = "";
    private InterstitialAdEventListener mInterstitialAdEventListener;


    public UniplayNative(String platformId, String ourBlockId, String tablePrefix, int screenOrientation) {
        super(platformId, ourBlockId, tablePrefix, screenOrientation);
        try {
            // Class.forName throws rather than returning null when the class is absent, so the
            // catch below is the branch that marks the SDK unusable.
            availability = null != Class.forName(CLASS_NAME);
        } catch (Exception ex) {
            availability = false;
            LogUtil.w(TAG, "Uniplay native ads is unusable, error message is " + ex.getMessage());
        }
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // Returns the instance's single status whatever block id is asked for.
        LogUtil.i(TAG, "getStatusCode:"+mStatusCode);
        return mStatusCode;
    }

    @Override
    public void preload(Activity activity, String appKey, String thirdBlockId, String appSecret, String ourBlockId, final InterstitialAdEventListener listener) {
        if (!availability) {
            if (null != listener) {
                listener.onAdFailed(ourBlockId, ValretixAdsError.THIRD_PARTY_ERROR, "Third party SDK is unusable.");
            }
            return;
        }
        mInterstitialAdEventListener = listener;
        // An empty argument keeps the id from an earlier preload, so the load below still has a
        // key.
        if (!TextUtils.isEmpty(ourBlockId)){
            mOurBlockId = ourBlockId;
        }
        
        LogUtil.i(TAG,"Uniplay_Native preload: appId="+appKey + ", ourBlockId="+ourBlockId);
        reportEvent("03");
        mStatusCode = 1;
        // The shared loader keeps only the first listener registered for a block id, so for a
        // repeated id the anonymous listener from the first preload gets the callbacks; it reads
        // mInterstitialAdEventListener at call time and so reaches the newest listener of the
        // instance that created it.
        UniplayNativeRealize.getInstance().init(activity, appKey, mOurBlockId, new InterstitialAdEventListener() {
            @Override
            public void onAdClick(String ourBlockId) {
            }
            @Override
            public void onAdShow(String ourBlockId, String platformName) {
            }
            @Override
            public void onAdFailed(String ourBlockId, ValretixAdsError valretixAdsError, String erroInfo) {
                LogUtil.d(TAG, "onAdFailed:" + ourBlockId);
                mStatusCode = 4;
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onAdFailed(ourBlockId, valretixAdsError, erroInfo);
                }
            }
            @Override
            public void onAdClose(String ourBlockId) {
            }
            @Override
            public void onCacheReady(String ourBlockId) {
                LogUtil.d(TAG, "onCacheReady:" + ourBlockId);
                // Reached only after the SDK returned an ad and its images were downloaded and
                // cached.
                mStatusCode = 2;
                //素材加载完成上报
                reportEvent("04");
                if (null != mInterstitialAdEventListener) {
                    mInterstitialAdEventListener.onCacheReady(ourBlockId);
                }
            }
        });
    }

    private void reportEvent(String eventType){
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportNative(builder);
    }

    @Override
    public void show(Activity activity, NativeAdBeanPro bean, View targetView) {
        LogUtil.i(TAG, "show: "+targetView);
        if (null != activity && null != bean && null != targetView) {
            // Both events are reported before the SDK is told of the display, and only when
            // activity, bean and view are all present; otherwise show does nothing.
            reportEvent("14");
            mStatusCode = 3;
            reportEvent("05");
            // clickUrl holds the SDK's ad index as a decimal string, set by the loader when the ad
            // arrived.
            String url = bean.clickUrl;
            UniplayNativeRealize.getInstance().show(url);

            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdShow(bean.ourBlockId, NAME);
            }
        }
    }

    @Override
    public void click(View targetView, NativeAdBeanPro bean) {
        LogUtil.i(TAG, "click: "+targetView);
        if (null != targetView && null != bean) {
            reportEvent("06");
            String url = bean.clickUrl;
            UniplayNativeRealize.getInstance().click(url);

            if (null != mInterstitialAdEventListener) {
                // Reports the stored block id, not bean.ourBlockId as show does.
                mInterstitialAdEventListener.onAdClick(mOurBlockId);
            }
        }
    }

    @Override
    public void click(View targetView, Map<String, Float> location, NativeAdBeanPro bean) {
        LogUtil.i(TAG, "click: "+targetView);
        if (null != targetView && null != bean) {
            reportEvent("06");
            MotionEventWrapper eventWrapper = new MotionEventWrapper();
            // Each of the four coordinates is copied only if its key is present; a null or empty
            // map leaves the wrapper as constructed.
            if (null != location && !location.isEmpty()){
                // Any error while reading keeps the coordinates copied so far and still lets the
                // click go through.
                try {
                    if (null != location.get("extras_click_down_x")){
                        eventWrapper.downX = location.get("extras_click_down_x");
                    }
                    if (null != location.get("extras_click_down_y")){
                        eventWrapper.downY = location.get("extras_click_down_y");
                    }
                    if (null != location.get("extras_click_up_x")){
                        eventWrapper.upX = location.get("extras_click_up_x");
                    }
                    if (null != location.get("extras_click_up_y")){
                        eventWrapper.upY = location.get("extras_click_up_y");
                    }
                }catch (Throwable t){

                }
            }
            String url = bean.clickUrl;
            UniplayNativeRealize.getInstance().click(url,eventWrapper);

            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClick(mOurBlockId);
            }
        }
    }
    @Override
    public void unbindView(View targetView, NativeAdBeanPro bean) {
        // Nothing is released here; the view is only logged.
        LogUtil.i(TAG, "unbindView: "+targetView);
    }
}
