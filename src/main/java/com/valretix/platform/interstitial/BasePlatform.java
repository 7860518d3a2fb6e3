/*
 * Common base for the interstitial adapters. It stores the constructor configuration for
 * subclasses, leaves preload, show and getStatusCode to them, and supplies the parameter checks
 * they run before any SDK call. Each check returns true on failure after sending onAdFailed to the
 * given listener, so subclasses chain them with || and stop at the first bad value. The checks
 * never touch a subclass's status, so any failure status must be set by the subclass.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.inteface.InterstitialPlatformInterface;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.LogMsgConstants;

/**
 * @描述 广告第三方平台基类，具体第三方平台如需扩展请继承此类。
 */
public abstract class BasePlatform implements InterstitialPlatformInterface,IPlatform{
    protected String appKey;
    protected String appSecret;
    protected String thirdPartyBlockId;
    /**
     * Used by subclasses in reports; the Baidu adapter appends it to its DSP id when it is
     * positive.
     */
    protected int platformPriceLevel;
    /**
     * These codes choose the parameter name and error type used by checkStringEmpty.
     */
    public static final int PARAM_CODE_APPKEY = 1;
    public static final int PARAM_CODE_OUR_BLOCK_ID = 2;
    public static final int PARAM_CODE_THIRD_BLOCK_ID = 3;
    public static final int PARAM_CODE_APPSERCT = 4;

    public BasePlatform(String appKey, String appSecret, String thirdPartyBlockId,int platformPriceLevel) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.thirdPartyBlockId = thirdPartyBlockId;
        this.platformPriceLevel = platformPriceLevel;
    }

    @Override
    public abstract void preload(Activity activity, String appKey, String thirdBlockId, String appSecret, String ourBlockId, InterstitialAdEventListener InterstitialAdEventListener);

    @Override
    public abstract void show(Activity activity, String thirdBlockId, String ourBlockId);

    @Override
    public abstract int getStatusCode(String unitId);

    @Override
    public String getId() {
        // Built from hashCode(), which no class shown here overrides, so the id follows object
        // identity rather than configuration.
        return hashCode()+"";
    }

    protected boolean checkStringEmpty(InterstitialAdEventListener interstitialAdEventListener, String ourBlockId, int paramCode, String param) {
        String paramName = "unknown";
        ValretixAdsError valretixAdsErrorCode = ValretixAdsError.INTERNAL_ERROR;
        // appKey, thirdBlockId and appSecret give CONFIG_ERROR and ourBlockId gives
        // INVALID_ARGUMENT; an unmatched code keeps "unknown" and INTERNAL_ERROR.
        switch (paramCode) {
            case PARAM_CODE_APPKEY:
                paramName = "appKey";
                valretixAdsErrorCode = ValretixAdsError.CONFIG_ERROR;
                break;
            case PARAM_CODE_OUR_BLOCK_ID:
                paramName = "ourBlockId";
                valretixAdsErrorCode = ValretixAdsError.INVALID_ARGUMENT;
                break;
            case PARAM_CODE_THIRD_BLOCK_ID:
                paramName = "thirdBlockId";
                valretixAdsErrorCode = ValretixAdsError.CONFIG_ERROR;
                break;
            case PARAM_CODE_APPSERCT:
                paramName = "appSecret";
                valretixAdsErrorCode = ValretixAdsError.CONFIG_ERROR;
                break;
        }
        // TextUtils.isEmpty treats null and "" alike, so both fail the check.
        if (TextUtils.isEmpty(param)) {
            String errorLog = LogMsgConstants.getParameterEmptyLogger(paramName);
            callbackFailed(interstitialAdEventListener, ourBlockId, valretixAdsErrorCode, errorLog);
            return true;
        }
        return false;
    }

    protected boolean isActivityNull(InterstitialAdEventListener interstitialAdEventListener, String ourBlockId, Activity activity) {
        if (activity == null) {
            String errorLog = LogMsgConstants.getParameterEmptyLogger("activity");
            callbackFailed(interstitialAdEventListener, ourBlockId, ValretixAdsError.INVALID_ARGUMENT, errorLog);
            return true;
        }
        return false;
    }

    /**
     * With a null listener the failure is dropped, yet the check still returns true and the caller
     * stops.
     */
    private void callbackFailed(InterstitialAdEventListener interstitialAdEventListener, String ourBlockId, ValretixAdsError valretixAdsErrorCode, String log) {
        if (interstitialAdEventListener != null) {
            interstitialAdEventListener.onAdFailed(ourBlockId, valretixAdsErrorCode, log);
        }
    }

}
