/*
 * Process-wide entry point for banner ads that ties online configuration to the platform layer.
 * load refreshes the config when the config processor asks for it, parses the block's prior and
 * normal platform configs, then asks the platform processor to load. chooseAndShow checks the show
 * limit and readiness before handing the container to the platform processor. Caller callbacks are
 * wrapped in proxies that log each event and tolerate a null listener; on display, the interaction
 * proxy also updates the show-limit record through ShowLimitHelper. Events are reported through
 * ReportHelper.
 */
package com.valretix.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd.AdInteractionListener;
import com.valretix.ValretixBannerAd.AdLoadListener;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.bannertemp.config.BannerConfigProcessor;
import com.valretix.banner.platform.BannerListenerReceiver;
import com.valretix.banner.platform.BannerPlatformContainer;
import com.valretix.banner.platform.BannerPlatformProcessor;
import com.valretix.bannertemp.strategy.BannerChooseStrategy.Type;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.helper.ShowLimitHelper;

import java.util.Set;

public class BannerStrategy {

    private static final String TAG = "ValretixAds_BannerStrategy";

    public void release() {
    }

    /**
     * Lazy double-checked singleton: the volatile INSTANCE field makes sure the unsynchronised
     * first read sees a fully built object. The first call also logs product info and reports an
     * event.
     */
    public static BannerStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (BannerStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BannerStrategy(
                            new BannerPlatformProcessor(new BannerPlatformContainer(), new BannerListenerReceiver()),
                            new BannerConfigProcessor());
                }
            }
        }
        return INSTANCE;
    }

    private static volatile BannerStrategy INSTANCE;
    private BannerPlatformProcessor mPlatformProcessor;
    private BannerConfigProcessor mConfigProcessor;

    /**
     * 构造函数
     *
     * @param platformProcessor 包含所有Banner广告渠道的容器类
     * @param configProcessor   包含所有与Banner广告自身渠道配置相关的类
     */
    private BannerStrategy(BannerPlatformProcessor platformProcessor,
                           BannerConfigProcessor configProcessor) {
        LogUtil.i("ValretixAds_PRODUCT_INFO", "version:4.4.6 product:ValretixBannerAd");
        LogUtil.i(TAG, "----------ValretixBannerAd INIT----------");
        LogUtil.d(TAG, "Platform list : " + platformProcessor.getSDKList());
        this.mConfigProcessor = configProcessor;
        this.mPlatformProcessor = platformProcessor;
        // Reports event type 15 with no block id; this happens once per process, because the
        // constructor only runs inside getInstance.
        reportEvent("15");
    }

    /**
     * 根据blockId加载改代码对应的Banner广告
     *
     * @param blockId  配置在Adx平台对应的配置代码
     * @param activity 一个Activity实例
     * @param callback 加载广告回调
     */
    public void load(@NonNull final String blockId,
                     @NonNull final Activity activity,
                     @Nullable AdLoadListener callback) {

        // Wraps the caller's listener so a null callback is allowed and every load result is
        // logged.
        final LoadListenerProxy loadProxy = new LoadListenerProxy(callback);

        // 需要时刷新在线配置
        if (mConfigProcessor.needRefreshConfig()) {
            // Loading waits for the refresh. On success the block's configs are parsed again with
            // force; on failure the load ends with ERROR_CODE_SERVER_RESULT_ERROR and no platform
            // load is attempted.
            mConfigProcessor.refreshBannerConfig(
                    mPlatformProcessor.getSDKList(),
                    new BannerConfigProcessor.RefreshCallback() {
                        @Override
                        public void onComplete() {
                            parsePlatformConfig(blockId, true);
                            mPlatformProcessor.loadAd(blockId, activity, loadProxy);
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            LogUtil.i(TAG, "refresh config Failed, errorCode=" + errorCode
                                    + ",msg=" + msg);
                            loadProxy.onAdLoadFailed(blockId, AdError.ERROR_CODE_SERVER_RESULT_ERROR,
                                    "Data error from server.");
                        }
                    });
        } else {
            // Without a refresh, parsing is skipped if this block was already parsed, so repeated
            // loads reuse the existing platform setup.
            parsePlatformConfig(blockId, false);
            mPlatformProcessor.loadAd(blockId, activity, loadProxy);
        }
    }

    /**
     * Feeds the prior configs into the platform processor before the normal ones. isForceRefresh
     * true bypasses the already-parsed check and is also passed through to parseBlockConfig.
     */
    private void parsePlatformConfig(String blockId, boolean isForceRefresh) {
        if (!isForceRefresh && mPlatformProcessor.isParse(blockId)) {
            return;
        }
        Set priorConfigs = mConfigProcessor.getConfigs(blockId, Type.Prior);
        Set normalConfigs = mConfigProcessor.getConfigs(blockId, Type.Normal);
        mPlatformProcessor.parseBlockConfig(blockId, Type.Prior, priorConfigs, isForceRefresh);
        mPlatformProcessor.parseBlockConfig(blockId, Type.Normal, normalConfigs, isForceRefresh);
    }

    /**
     * 选择并展示代码对应的Banner广告
     *
     * @param blockId  代码id
     * @param slots    承载广告的容器
     * @param activity 当前处于最高优先级的Activity实例
     * @param callback 广告交互相关的回调
     */
    public void chooseAndShow(@NonNull String blockId,
                              @NonNull final ViewGroup slots,
                              @NonNull final Activity activity,
                              @Nullable AdInteractionListener callback) {
        // Checks run in order, show limit first and then readiness; both failures reach the caller
        // only through onAdError, never as an exception.
        final InteractionListenerProxy interactionProxy = new InteractionListenerProxy(callback);
        if (mConfigProcessor.isOverLimit(blockId)) {
            LogUtil.w(TAG, "It's over showLimit [blockId = " + blockId + "]");
            interactionProxy.onAdError(blockId, AdError.ERROR_CODE_DISPLAY_TIMES_EXCEEDED_LIMITS,
                    "The impressions is out of limits.");
            // 超出展示次数时，释放资源
            mPlatformProcessor.releaseAdResource(blockId);
            return;
        }
        if (isLoadSuccessful(blockId)) {
            // Reports event 1700 for this block just before the platform processor is asked to
            // choose a ready platform and show it in slots.
            reportEvent("1700", blockId);
            mPlatformProcessor.chooseAndShow(blockId, slots, activity, interactionProxy);
        } else {
            LogUtil.w(TAG, blockId + " no ready");
            interactionProxy.onAdError(blockId, AdError.ERROR_CODE_NO_AD,
                    "No AD ready.");
        }
    }

    /**
     * 判断对应的Banner广告是否已经加载成功且处于待展示状态
     */
    public boolean isLoadSuccessful(String blockId) {
        // Readiness is decided entirely by the platform processor; this class keeps no per-block
        // state of its own.
        return mPlatformProcessor.isReady(blockId);
    }

    private void reportEvent(String type) {
        reportEvent(type, null);
    }

    /**
     * Builds a report with the event type, adds the block id only when it is non-empty, then sends
     * it through the shared ReportHelper banner channel.
     */
    private void reportEvent(String eventType, String blockId) {
        ReportHelper.Builder builder = new ReportHelper
                .Builder()
                .setEventType(eventType);
        // TextUtils.isEmpty is true for both null and "", so the single-argument overload never
        // sets a block id.
        if (!TextUtils.isEmpty(blockId)) {
            builder.setBlockId(blockId);
        }
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * Logs each load outcome under this class's tag before forwarding it to the caller's listener,
     * which may be null.
     */
    private class LoadListenerProxy implements AdLoadListener {

        private AdLoadListener delegate;

        LoadListenerProxy(AdLoadListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onAdLoaded(String blockId) {
            LogUtil.i(TAG, "onAdLoaded [ourBlockId=" + blockId + "]");
            if (delegate != null) {
                delegate.onAdLoaded(blockId);
            }
        }

        @Override
        public void onAdLoadFailed(String blockId, int errorCode, String msg) {
            LogUtil.i(TAG, "onAdLoadFailed [ourBlockId=" + blockId
                    + ",errorCode=" + errorCode + ",msg=" + msg + "]");
            if (delegate != null) {
                delegate.onAdLoadFailed(blockId, errorCode, msg);
            }
        }
    }

    /**
     * Logs each interaction under this class's tag and forwards it only when the caller supplied a
     * listener.
     */
    private class InteractionListenerProxy implements AdInteractionListener {
        private AdInteractionListener delegate;

        InteractionListenerProxy(@Nullable AdInteractionListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onAdClicked(String blockId) {
            LogUtil.i(TAG, "onAdClicked [ourBlockId=" + blockId + "]");
            if (delegate != null) {
                delegate.onAdClicked(blockId);
            }
        }

        @Override
        public void onAdDisplay(String blockId) {
            // The show-limit record is updated before logging and forwarding, so the count rises
            // even when the caller passed no listener.
            ShowLimitHelper.updateShowLimit(blockId);
            LogUtil.i(TAG, "onAdDisplay [ourBlockId=" + blockId + "]");
            if (delegate != null) {
                delegate.onAdDisplay(blockId);
            }
        }

        @Override
        public void onAdClose(String blockId) {
            LogUtil.i(TAG, "onAdClose [ourBlockId=" + blockId + "]");
            if (delegate != null) {
                delegate.onAdClose(blockId);
            }
        }

        @Override
        public void onAdError(String blockId, int errorCode, String msg) {
            LogUtil.i(TAG, "onAdLoadFailed [ourBlockId=" + blockId
                    + ",errorCode=" + errorCode + ",msg=" + msg + "]");
            if (delegate != null) {
                delegate.onAdError(blockId, errorCode, msg);
            }
        }
    }
}
