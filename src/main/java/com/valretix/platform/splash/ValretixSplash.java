/*
 * Serves splash ads from the SDK's own exchange. preload stores the activity weakly and stores the
 * ids, then reports ready without any network work. show builds a SplashAdxStrategy once and
 * starts a config sync on every call. The sync callback reports event 02 and passes the first ad's
 * data to the strategy's downloadAndShowAd. The strategy's events come back through the
 * MGAdListener wrapper, and the lifecycle calls are forwarded to the strategy.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.SplashConfigManager;
import com.valretix.core.strategy.SplashAdxStrategy;
import com.valretix.listener.AdConfigRequestListener;
import com.valretix.listener.SplashAdListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Splash for the Valretix ADX source. preload only validates the arguments and reports ready. The
 * config fetch, download and display all start from show() through SplashAdxStrategy.
 */
public class ValretixSplash extends BaseSplashPlatform {
    private static final String TAG = "ValretixAds_" + ValretixSplash.class.getSimpleName();
    public static final String CLASS_NAME = "com.valretix.platform.splash.ValretixSplash";
    public static final String NAME = "Valretix";
    public static final String VERSION = "4.4.6";
    /**
     * Only ever 0 or 2 in this class: 2 is set once preload's checks all pass, and failed checks
     * leave the value unchanged.
     */
    private int mStatusCode = 0;
    /**
     * Held weakly so that this splash does not keep the activity alive; show() dereferences it
     * when building the strategy.
     */
    private WeakReference<Activity> mActivity;
    private String mOurBlockId = "";
    private String mBlockId = "";
    private String mAppKey = "";
    private SplashAdListener mSplashAdListener;
    private SplashAdxStrategy mSplashAdxStrategy;
    private MGAdListener mInnerAdListener;
    private SplashConfigManager mSplashConfigManager;

    public ValretixSplash(String appKey, String appSecret, String platformBlockId, int platformPriceLevel) {
        super(appKey, appSecret, platformBlockId, platformPriceLevel);
    }

    @Override
    public void preload(Activity activity, String appKey, String placementId, String blockId, String ourBlockId, SplashAdListener listener) {
        // The listener is saved first so each check can report through it; the checks run in the
        // order activity, appKey, blockId, ourBlockId and stop at the first failure, so an empty
        // appKey fails with "App key is null." and leaves mBlockId unchanged.
        mSplashAdListener = listener;
        if (null == activity) {
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "Activity is null.");
            }
            return;
        } else {
            mActivity = new WeakReference<>(activity);
            if (TextUtils.isEmpty(appKey)) {
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsFailure(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "App key is null.");
                }
                return;
            } else {
                mAppKey = appKey;
                if (TextUtils.isEmpty(blockId)) {
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "Third-party blockId is null.");
                    }
                    return;
                } else {
                    mBlockId = blockId;
                    if (TextUtils.isEmpty(ourBlockId)) {
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsFailure(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "BlockId is null.");
                        }
                        return;
                    } else {
                        mOurBlockId = ourBlockId;
                    }
                }
            }
        }

        LogUtil.i(TAG, "ValretixSplash preload: " + appKey + "   " + blockId + "   " + ourBlockId);
        mStatusCode = 2;
        if (null != mSplashAdListener) {
            mSplashAdListener.onAdsReady(mOurBlockId);
        }
    }

    /**
     * Unlike the Inmobi reports, these also carry the slot's own block id.
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId("Valretix")
                .setDspVersion("4.4.6")
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportSplash(builder);
    }

    @Override
    public void show(ViewGroup container, String appKey, String blockId) {
        LogUtil.i(TAG, "ValretixSplash show: " + container + " " + appKey + " " + blockId);
        // The strategy and the wrapped listener are created only on the first show(); later calls
        // reuse them and only fetch the config again, so event 14 is reported once per strategy.
        if (null == mSplashAdxStrategy) {
            // Valretix 点位不需要预加载,所以直接上报展示之前的上报
            reportEvent("14");
            mInnerAdListener = new MGAdListener(mSplashAdListener);
            // The strategy gets the activity from the weak reference and the third-party block id,
            // not mOurBlockId.
            mSplashAdxStrategy = new SplashAdxStrategy(mActivity.get(), container, mBlockId, mInnerAdListener);
        }
        loadAdxConfig();
    }

    @Override
    public int getStatusCode(String blockId) {
        return mStatusCode;
    }

    @Override
    public void onPause() {
        if (null != mSplashAdxStrategy) {
            mSplashAdxStrategy.onPause();
        }
    }

    @Override
    public void onResume() {
        if (null != mSplashAdxStrategy) {
            mSplashAdxStrategy.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the activity reference, then destroys and nulls the strategy so that a later
        // show() would build a new one.
        mActivity = null;
        if (null != mSplashAdxStrategy) {
            mSplashAdxStrategy.onDestroy();
            mSplashAdxStrategy = null;
        }
    }

    private void loadAdxConfig() {
        AdConfigRequestListener listener = new AdConfigRequestListener() {
            @Override
            public void onFinished(String blockId) {
                // After the sync finishes, the ad data is read from the cached splash config
                // processor.
                AdData adData = getConfigProcessor().getAdData();
                if (null != adData) {
                    // Success needs a non-null AdData whose list is non-empty and whose first
                    // entry is non-null; anything else falls through to the failure callback,
                    // which uses the block id passed to onFinished.
                    if (null != adData.getAdInfos() && !adData.getAdInfos().isEmpty() && null != adData.getAdInfos().get(0)) {
                        // 拉取广告并成功
                        ReportHelper.Builder builder = new ReportHelper.Builder()
                                .setSspType(ValretixAdsConfig.TYPE_ADX)
                                .setAdType(AdData.AD_TYPE_SPLASH)
                                .setBlockId(blockId)
                                .setEventType("02")
                                .setBidId(adData.getBidId());
                        ReportHelper.getInstance().postReport(
                                AdxReportHelper.addExtraInfo(AdData.AD_TYPE_SPLASH, builder));
                        downloadAd(adData);
                        return;
                    }
                }
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsFailure(blockId, ValretixAdsError.INTERNAL_ERROR, "Adx splash ads config error!");
                }
            }
        };
        // The sync uses the exchange type with mAppKey and mBlockId; downloading starts only from
        // the listener's onFinished.
        AdConfigManager.getInstance().syncConfig(ValretixAdsConfig.TYPE_ADX, AdData.AD_TYPE_SPLASH, mAppKey, mBlockId, null, listener);
    }

    /**
     * 根据数据开始下载和展示图片
     *
     * @param adData 广告数据
     */
    private void downloadAd(AdData adData) {
        if (null == adData) {
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Adx splash ads config error!");
            }
            return;
        }
        // The strategy receives the ad data in a map under the key "AdData"; if onDestroy has
        // already cleared the strategy, the data is dropped and no callback fires.
        Map<String, Object> params = new HashMap<>();
        params.put("AdData", adData);
        if (null != mSplashAdxStrategy) {
            mSplashAdxStrategy.downloadAndShowAd(params);
        }
    }

    /**
     * Looked up from AdConfigManager once, cast to SplashConfigManager and cached in a field for
     * later syncs.
     */
    private SplashConfigManager getConfigProcessor() {
        if (null == mSplashConfigManager) {
            mSplashConfigManager = (SplashConfigManager) AdConfigManager.getInstance()
                    .getConfigProcessor(AdData.AD_TYPE_SPLASH, null);
        }
        return mSplashConfigManager;
    }

    /**
     * Forwards the strategy's events to the app's listener, except onAdsReady, which only logs
     * because preload has already reported ready for this slot.
     */
    static class MGAdListener implements SplashAdListener {
        SplashAdListener delegate;

        MGAdListener(SplashAdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onAdSkip(long time) {
            LogUtil.d(TAG, "onAdSkip: " + time);
            if (null != delegate) {
                delegate.onAdSkip(time);
            }
        }

        @Override
        public void onAdsReady(String blockId) {
            LogUtil.d(TAG, "onAdLoaded: " + blockId);
        }

        @Override
        public void onAdsPresent(String blockId) {
            LogUtil.d(TAG, "onAdDisplayed: " + blockId);
            if (null != delegate) {
                delegate.onAdsPresent(blockId);
            }
        }

        @Override
        public void onAdsClick(String blockId) {
            LogUtil.d(TAG, "onAdClicked: " + blockId);
            if (null != delegate) {
                delegate.onAdsClick(blockId);
            }
        }

        @Override
        public void onAdsDismissed(String blockId, ValretixAds.FinishState state) {
            LogUtil.d(TAG, "onAdsDismissed: " + blockId);
            if (null != delegate) {
                delegate.onAdsDismissed(blockId, state);
            }
        }

        @Override
        public void onAdsFailure(String blockId, ValretixAdsError valretixAdsError, String msg) {
            LogUtil.d(TAG, "onAdsFailure: " + blockId);
            if (null != delegate) {
                delegate.onAdsFailure(blockId, valretixAdsError, msg);
            }
        }
    }
}
