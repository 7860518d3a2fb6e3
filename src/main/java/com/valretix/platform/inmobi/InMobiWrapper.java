package com.valretix.platform.inmobi;

import android.content.Context;

import com.inmobi.sdk.InMobiSdk;
import com.valretix.common.utils.LogUtil;

/**
 * Initialises the InMobi SDK once per process for the InMobi adapters (interstitial, video,
 * splash); later calls do nothing.
 */
public class InMobiWrapper {

    private static final String TAG = "ValretixAds_InMobiWrapper";

    private static final InMobiWrapper INSTANCE = new InMobiWrapper();

    private boolean mInitialized;

    private InMobiWrapper() {
    }

    public static InMobiWrapper get() {
        return INSTANCE;
    }

    /**
     * @param context   the adapter's activity
     * @param accountId the InMobi account id (the platform's app key in the config)
     */
    public synchronized void initInMobiSDK(Context context, String accountId) {
        if (mInitialized) {
            return;
        }
        LogUtil.i(TAG, "initInMobiSDK: " + accountId);
        InMobiSdk.init(context, accountId);
        mInitialized = true;
    }
}
