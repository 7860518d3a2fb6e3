/*
 * Loads feed ads by handing requests to the shared FeedAdStrategy singleton. The constructor
 * initialises the strategy with the application context only when ValretixAds reports the SDK
 * ready. loadAd re-checks that readiness and validates params on every call. Refusals reach the
 * listener's onAdError with an AdError code instead of being thrown, and with a null listener they
 * are silent.
 */
package com.valretix.ads.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.ValretixAds;
import com.valretix.ads.BuildConfig;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.strategy.FeedAdStrategy;

public class ValretixFeedAdHandler {

    private static final String TAG = "ValretixAds_ValretixFeedAdHandler";

    /**
     * Returns null for a null context, so the result must be checked before loadAd is called.
     */
    public static ValretixFeedAdHandler create(Context context) {
        if (context == null) {
            return null;
        }
        return new ValretixFeedAdHandler(context.getApplicationContext());
    }

    private ValretixFeedAdHandler(Context context) {
        LogUtil.i(TAG, "version:" + BuildConfig.VERSION_NAME + " productName:ValretixFeedAd");
        LogUtil.i(TAG, "----------ValretixFeedAd INIT----------");
        if (ValretixAds.isSdkReady()) {
            FeedAdStrategy.getInstance().init(context);
        } else {
            LogUtil.w(TAG, "ValretixAds(SDK) initialize failed.");
            Log.e("tag_valretix","ValretixAds(SDK) initialize failed.");
        }
    }

    /**
     * 拉取广告
     *
     * @param listener 拉取结果回调
     */
    public void loadAd(FeedAdParams params, FeedAdLoadListener listener) {
        if (ValretixAds.isSdkReady()) {
            // A null params object or a null or empty block id gives ERROR_CODE_INVALID_ARGUMENTS
            // and never reaches the strategy.
            if (params == null || TextUtils.isEmpty(params.getBlockId())) {
                Log.e("tag_valretix","Fail to load ads, the params is invalid.");
                if (listener != null) {
                    listener.onAdError(AdError.ERROR_CODE_INVALID_ARGUMENTS,
                            "Invalid arguments.");
                }
                return;
            }
            FeedAdStrategy.getInstance().loadAd(params, listener);
        } else {
            LogUtil.w(TAG, "ValretixAds(SDK) initialize failed.");
            if (listener != null) {
                listener.onAdError(AdError.ERROR_CODE_SDK_INITIALIZATION_FAILED,
                        "ValretixAds(SDK) initialize failed.");
            }
        }
    }
}
