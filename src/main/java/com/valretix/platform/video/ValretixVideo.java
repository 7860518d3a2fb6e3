/*
 * Adapts the platform's own AdxAdVideoSDK to the common video interface and also forwards the
 * destroy lifecycle event to it. preload stores the activity and block id, initialises the SDK
 * with an AdxListenerImpl once per instance, and then starts a load. The SDK reports back through
 * AdxListenerImpl, which updates mStatusCode and forwards events to the VideoEventListener; an ad
 * counts as ready only when the SDK's cache reports ready. show reports an event and then plays
 * only when the status is 2.
 */
package com.valretix.platform.video;

import android.app.Activity;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adx.AdxAdVideoSDK;
import com.valretix.adx.listener.AdxAdListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.IUIDisplay;

import java.lang.ref.WeakReference;

/**
 * Mobgi平台自身视频
 *
 */
public class ValretixVideo extends BaseVideoPlatform implements IUIDestroy, IUIDisplay {

    private static final String TAG = "ValretixAds_ValretixVideo";

    public static final String NAME = "Valretix";
    public static final String CLASS_NAME = "com.valretix.platform.video.ValretixVideo";
    public static final String VERSION = "4.4.6";

    /**
     * Uses 0 initially, 1 once preload starts, 2 when loaded with a ready cache, 3 once shown and
     * 4 after a load or play failure.
     */
    private int mStatusCode = 0;

    /**
     * Taken from AdxAdVideoSDK.getInstance(), so destroying it in onDestroy acts on that shared
     * instance.
     */
    private AdxAdVideoSDK mAdVideoSDK;
    private String mThirdPartyBlockId = "";
    private String mOurBlockId = "";

    private boolean isReward = false;

    private VideoEventListener mVideoEventListener;
    private AdxListenerImpl mAdListenerImpl;

    /**
     * A weak reference, so the activity passed to preload can be collected and get() may then
     * return null in init or in the cache check of onAdLoaded.
     */
    private WeakReference<Activity> mActivity;

    public ValretixVideo(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if (null != mAdVideoSDK) {
            mAdVideoSDK.onDestroy();
        }
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        // Returns the stored field only; unlike the other adapters it does not query the SDK, so
        // readiness depends entirely on onAdLoaded.
        LogUtil.i(TAG, "ValretixVideo getStatusCode: " + mStatusCode);
        return mStatusCode;
    }

    @Override
    public void preload(Activity activity, String appKey, String blockId,
                        String appSecret, VideoEventListener listener) {
        LogUtil.i(TAG, "ValretixVideo preload: appKey="+appKey+", blockId="+blockId);
        mThirdPartyBlockId = blockId;
        mActivity = new WeakReference<Activity>(activity);
        mVideoEventListener = listener;
        // No argument checks are made, and the status becomes 1 on every call, even if an ad is
        // already loaded.
        mStatusCode = 1;
        // Init and listener creation happen only on the first preload; later calls reuse them with
        // the first appKey and only reload.
        if (null == mAdVideoSDK) {
            mAdVideoSDK = AdxAdVideoSDK.getInstance();
            mAdListenerImpl = new AdxListenerImpl();
            mAdVideoSDK.init(mActivity.get(), appKey, mAdListenerImpl);
        }
        mAdVideoSDK.loadAd();
    }

    @Override
    public void show(Activity activity, String thirdPartyBlockId, String ourBlockId) {
        LogUtil.i(TAG, "ValretixVideo show: " + activity +" " + ourBlockId);
        mThirdPartyBlockId = thirdPartyBlockId;
        mOurBlockId = ourBlockId;
        // report
        ReportHelper.Builder builder = new ReportHelper
                .Builder().setEventType("14")
                .setBlockId(mOurBlockId)
                .setDspId(NAME)
                .setDspVersion(VERSION);
        ReportHelper.getInstance().reportVideo(builder);
        // Playback uses the block id stored just above, which replaces the one saved by preload.
        if (null != mAdVideoSDK && getStatusCode() == 2) {
            mAdVideoSDK.show(activity, mThirdPartyBlockId);
        } else {
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    private class AdxListenerImpl implements AdxAdListener {

        @Override
        public void onAdClick(Activity activity, String s) {
            LogUtil.d(TAG, "onAdClick");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }

        @Override
        public void onAdClose(Activity activity, String s) {
            LogUtil.d(TAG, "onAdClose isReward-->"+isReward);
            if (null != mVideoEventListener) {
                // Delivers the flag that onAdReward may have set during this play, then clears it
                // for the next ad.
                mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
            }
            isReward = false;
        }

        @Override
        public void onAdFailed(Activity activity, String s, ValretixAdsError errorCode) {
            LogUtil.d(TAG, "onAdFailed");
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                // The SDK's errorCode is not forwarded; the listener always receives
                // INTERNAL_ERROR with a fixed message.
                mVideoEventListener.onAdLoadFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "onAdFailed");
            }
        }

        @Override
        public void onAdLoaded(Activity activity, String s) {
            // The ad counts as loaded only if the cache is ready; otherwise the status stays at 1
            // and the listener gets no callback.
            boolean mCacheReady = mAdVideoSDK.getCacheReady(mActivity.get());
            LogUtil.d(TAG, "onAdLoaded getCacheReady -->"+mCacheReady);
            // 广告填充成功回调
            if (mAdVideoSDK != null && mCacheReady) {
                mStatusCode = 2;
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            }
        }

        @Override
        public void onAdReward(Activity activity, String s) {
            LogUtil.d(TAG, "onAdReward");
            isReward = true;
        }

        @Override
        public void onAdShow(Activity activity, String s) {
            LogUtil.d(TAG, "onAdShow");
            // Status 3 makes show fail until a new load marks the ad ready again.
            mStatusCode = 3;
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
            }
        }

        @Override
        public void onPlayFailed(Activity activity, String s) {
            LogUtil.d(TAG, "onPlayFailed");
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }
    }
}
