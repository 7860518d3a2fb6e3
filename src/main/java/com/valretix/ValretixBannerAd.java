package com.valretix;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.banner.BannerStrategy;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;

import java.lang.ref.WeakReference;

/**
 * banner ad
 *
 */
public class ValretixBannerAd {

    private static final String TAG = "ValretixAds_ValretixBannerAd";

    /**
     * ad load listener
     */
    public interface AdLoadListener {
        /**
         * on ad load success
         *
         * @param blockId block id
         */
        void onAdLoaded(String blockId);

        /**
         * on ad load failed
         *
         * @param blockId      block id
         * @param error        error code
         * @param errorMessage error message
         */
        void onAdLoadFailed(String blockId, int error, String errorMessage);
    }

    /**
     * ad interaction listener
     */
    public interface AdInteractionListener {
        /**
         * on ad displayed
         *
         * @param blockId block id
         */
        void onAdDisplay(String blockId);

        /**
         * on ad clicked
         *
         * @param blockId block id
         */
        void onAdClicked(String blockId);

        /**
         * on ad closed
         *
         * @param blockId block id
         */
        void onAdClose(String blockId);

        /**
         * on ad error
         *
         * @param blockId      block id
         * @param error        error code
         * @param errorMessage error message
         */
        void onAdError(String blockId, int error, String errorMessage);
    }

    /**
     * create an instance of ValretixBannerAd
     *
     * @param activity activity instance
     * @param blockId  block id
     * @return ValretixBannerAd
     */
    public static ValretixBannerAd create(Activity activity, String blockId) {
        // Never returns null. Bad parameters or an SDK that is not ready yield an EmptyBanner,
        // whose load and show always fail with 2001.
        if (isAllowCreate(activity, blockId)) {
            return new ValretixBannerAd(activity, blockId);
        } else {
            return new EmptyBanner(activity, blockId);
        }
    }

    private String mBlockId;

    /**
     * Held weakly so the banner does not keep the Activity alive. Once it is collected, load
     * reports -2 and show reports 4001.
     */
    private WeakReference<Activity> weakActivity;

    private ValretixBannerAd(Activity activity, String blockId) {
        weakActivity = new WeakReference<>(activity);
        mBlockId = blockId;
    }

    /**
     * load Banner Ad
     */
    public void loadAd() {
        loadAd(null);
    }

    /**
     * load Banner Ad
     *
     * @param loadListener instance of @link<AdLoadListener>
     */
    public void loadAd(@Nullable AdLoadListener loadListener) {
        if (weakActivity != null && weakActivity.get() != null) {
            BannerStrategy.getInstance().load(mBlockId, weakActivity.get(), loadListener);
        } else {
            LogUtil.e(TAG, "The weak activity is null!");
            callbackLoadFailed(loadListener, mBlockId, -2, "The weak activity is null!");
        }
    }

    private void callbackLoadFailed(AdLoadListener loadListener, String blockId, int errorCode, String errorMessage) {
        if (loadListener != null) {
            loadListener.onAdLoadFailed(blockId, errorCode, errorMessage);
        }
    }

    /**
     * check weather the ad is loaded by @link #loadAd()
     *
     * @return true means cache is ready, false means not ready
     */
    public boolean isReady() {
        // check weather valretix sdk, which contains the Banner sdk, has been initialized successfully.
        if (!ValretixAds.isSdkReady()) {
            LogUtil.e(TAG, "ValretixAds is not initialized");
            return false;
        }
        // Ready means the SDK is initialized and the strategy holds a successful load for this
        // block.
        return BannerStrategy.getInstance().isLoadSuccessful(mBlockId);
    }

    /**
     * show Banner Ad
     *
     * @param adContainer Banner Ad Container
     */
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    /**
     * show Banner Ad
     *
     * @param interactionListener instance of @link<AdInteractionListener>
     * @param adContainer         Banner Ad Container
     */
    public void showAd(ViewGroup adContainer, @Nullable AdInteractionListener interactionListener) {
        // The checks run in this order: null container, hidden container, missing Activity, then
        // readiness. Argument problems report 4001 and "not ready" reports 1001. isShown is false
        // unless the container and all its ancestors are visible and attached to a window.
        if (adContainer == null) {
            LogUtil.w(TAG, "showAd() : illegal params, container is null");
            callbackShowFailed(interactionListener, mBlockId, AdError.ERROR_CODE_INVALID_ARGUMENTS, "Illegal params, container is null");
            return;
        }
        if (!adContainer.isShown()) {
            LogUtil.w(TAG, "showAd() : illegal params, container is invisible");
            callbackShowFailed(interactionListener, mBlockId, AdError.ERROR_CODE_INVALID_ARGUMENTS, "Illegal params, container is invisible");
            return;
        }

        if (weakActivity != null && weakActivity.get() != null) {
            if (isReady()) {
                BannerStrategy.getInstance().chooseAndShow(mBlockId, adContainer, weakActivity.get(), interactionListener);
            } else {
                callbackShowFailed(interactionListener, mBlockId, AdError.ERROR_CODE_NO_AD, "No AD ready.");
                LogUtil.w(TAG, "Banner is not ready");
            }
        } else {
            LogUtil.e(TAG, "The weak activity is null!");
            callbackShowFailed(interactionListener, mBlockId, AdError.ERROR_CODE_INVALID_ARGUMENTS, "The weak activity is null!");
        }
    }

    private void callbackShowFailed(AdInteractionListener interactionListener, String blockId, int errorCode, String errorMessage) {
        if (interactionListener != null) {
            interactionListener.onAdError(blockId, errorCode, errorMessage);
        }
    }

    /**
     * check params, return false if illegal or the sdk is not initialized
     *
     * @param activity Activity
     * @param blockId  id of the block
     * @return true mean params is OK, otherwise is not
     */
    private static boolean isAllowCreate(Activity activity, String blockId) {
        // The checks do not short-circuit, so every problem is logged. A null Activity together
        // with an empty blockId reports the parameter error twice. An SDK that is not ready is
        // logged but not reported.
        boolean isAllow = true;
        //check params
        if (activity == null) {
            LogUtil.e(TAG, "Params is illegal because activity is null, plz check again!");
            reportParamError(blockId);
            isAllow = false;
        }
        if (TextUtils.isEmpty(blockId)) {
            LogUtil.e(TAG, "Params is illegal because blockId is empty, plz check again!");
            reportParamError(blockId);
            isAllow = false;
        }
        if (!ValretixAds.isSdkReady()) {
            LogUtil.e(TAG, "ValretixAds is not initialized");
            isAllow = false;
        }
        return isAllow;
    }

    /**
     * report error result
     *
     * @param blockId blockId
     */
    private static void reportParamError(String blockId) {
        // Event type "1701" marks invalid parameters. The interstitial entry uses the same code.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setBlockId(blockId)
                .setEventType("1701");
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * Empty banner returned if the params are illegal or the sdk is not initialized
     */
    private static class EmptyBanner extends ValretixBannerAd {
        private String blockId;

        private EmptyBanner(Activity activity, String blockId) {
            super(activity, blockId);
            this.blockId = blockId;
        }

        @Override
        public void loadAd(@Nullable AdLoadListener loadListener) {
            // The message says initialization failed even when the real cause was bad parameters.
            if (loadListener != null) {
                loadListener.onAdLoadFailed(blockId, AdError.ERROR_CODE_INITIALIZATION_FAILED, "Initialization failed.");
            }
        }

        @Override
        public void showAd(ViewGroup adContainer, @Nullable AdInteractionListener interactionListener) {
            if (interactionListener != null) {
                interactionListener.onAdError(blockId, AdError.ERROR_CODE_INITIALIZATION_FAILED, "Initialization failed.");
            }
        }
    }

}
