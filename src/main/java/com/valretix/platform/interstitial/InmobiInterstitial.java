/*
 * Adapts the InMobi interstitial SDK to the InterstitialAdEventListener contract, with the class
 * itself acting as the SDK's listener. preload validates its arguments, parses the block id as a
 * long and, on the UI thread, creates the SDK objects the first time before starting a load if the
 * current status allows it. The SDK callbacks set mStatusCode and forward events to the caller.
 * show asks the SDK object whether an ad is ready on the UI thread and fails through
 * callbackFailed if not. The status values 0, 3 and 4 are the states from which preload starts a
 * new load.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;
import android.os.Handler;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.core.LogMsgConstants;
import com.valretix.platform.inmobi.InMobiWrapper;

import java.util.Map;

public class InmobiInterstitial extends BasePlatform implements InMobiInterstitial.InterstitialAdListener2 {
    private static final String TAG = "ValretixAds_" + InmobiInterstitial.class.getSimpleName();

    private static final int MSG_RELOAD_AD = 256;

    public static final String CLASS_NAME = "com.inmobi.ads.InMobiInterstitial";
    public static final String NAME = "Inmobi";
    public static final String VERSION = "7.1.1";

    /**
     * Stored by preload after its checks pass; used on the UI thread to initialise the SDK and
     * create the interstitial.
     */
    private Activity mActivity;

    /**
     * 0 at construction; becomes 1 when a load starts, 2 when loaded, 3 after display (or on
     * dismissal without a ready ad), and 4 on any failure.
     */
    private int mStatusCode;
    private String mOurBlockId = "";
    private InMobiInterstitial mInMobiInterstitial;
    private InterstitialAdEventListener mListener;
    /**
     * Used only when the InMobiInterstitial is first created, so a later preload with a different
     * blockId still loads the first placement.
     */
    private long realBlockId;
    private int retryCount;

    private Handler mUIHandler;

    public InmobiInterstitial(String weight, String parameter, String platformId, int platformPriceLevel) {
        super(weight, parameter, platformId, platformPriceLevel);
        mStatusCode = 0;
        retryCount = 3;
        mUIHandler = null;
    }

    /**
     * Restores retryCount to 3; called on every preload that passes its checks and after every
     * successful load.
     */
    private void resetReloadThreshold() {
        retryCount = 3;
    }

    @Override
	public void preload(Activity activity, String appKey, String blockId, String orientation, String ourBlockId,
			InterstitialAdEventListener listener) {
		LogUtil.i(TAG,
				"preload Inmobi : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
		mListener = listener;
		mOurBlockId = ourBlockId;

		if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId)
				|| checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey)
				|| checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId)
				|| isActivityNull(mListener, mOurBlockId, activity)) {
			return;
		}
		mActivity = activity;
		try {
			// Parsing "12345" gives 12345L. A non-numeric id, or one outside the long range, ends
			// the preload with INVALID_ARGUMENT and status 4.
			realBlockId = Long.valueOf(blockId);
		} catch (NumberFormatException e) {
			final String msg = LogMsgConstants.getParameterInvalidLogger("blockId");
			e.printStackTrace();
			LogUtil.e(TAG, msg);
			callbackFailed(ourBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);
			return;
		}

		resetReloadThreshold();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Created once per instance on the UI thread, so SDK initialisation uses the
				// appKey of the first successful preload.
				if (null == mInMobiInterstitial) {
					InMobiWrapper.get().initInMobiSDK(mActivity, appKey);
					mInMobiInterstitial = new InMobiInterstitial(mActivity, realBlockId, InmobiInterstitial.this);
				}

				// In status 1 or 2 a preload only logs, so repeated preloads neither restart a
				// load in progress nor discard a loaded ad.
				if (mStatusCode == 0 || mStatusCode == 3 || mStatusCode == 4) {
					reportEvent("03");
					mStatusCode = 1;// 请求中
					mInMobiInterstitial.load();
				} else {
					LogUtil.d(TAG, "Inmobi Interstitial ads are loading or has be loaded. -> " + mStatusCode);
				}
			}
		});
	}

    /**
     * Sets status 4 before notifying, which lets the next preload start a new load.
     */
    private void callbackFailed(String ourBlockId, ValretixAdsError err, String msg) {
        LogUtil.w(TAG, "error:" + msg);
        mStatusCode = 4;
        if (mListener != null) {
            mListener.onAdFailed(ourBlockId, err, msg);
        }
    }

    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setEventType(eventType).setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }

    @Override
    public void show(Activity activity, String blockId, String ourBlockId) {
        LogUtil.i(TAG, "Inmobi show: " + ourBlockId);
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }
        this.mOurBlockId = ourBlockId;

        // Readiness comes from the SDK object at show time rather than from mStatusCode.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mInMobiInterstitial && mInMobiInterstitial.isReady()) {
                    reportEvent("14");
                    mInMobiInterstitial.show();
                } else {
                    callbackFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "No ready but call show()");
                }
            }
        });
    }

    @Override
    public int getStatusCode(String codeId) {
        return mStatusCode;
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus status) {
        LogUtil.d(TAG, "onAdLoadFailed: code=" + status.getStatusCode() + ", msg=" + status.getMessage());
        // Status 4 lets a later preload retry; the caller gets the SDK's status code and message
        // directly, without going through callbackFailed.
        mStatusCode = 4;
        if (null != mListener) {
            mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                    "code:" + status.getStatusCode() + "   message:" + status.getMessage());
        }
    }

    @Override
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
        LogUtil.d(TAG, "Inmobi Interstitial ad request success.");
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        LogUtil.d(TAG, "onAdLoadSucceeded");
        mStatusCode = 2;
        reportEvent("04");
        if (null != mListener) {
            mListener.onCacheReady(mOurBlockId);
        }
        // Each successful load restores the retry threshold to 3.
        resetReloadThreshold();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> rewards) {
        LogUtil.d(TAG, "onAdRewardActionCompleted: " + rewards.size());
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        LogUtil.d(TAG, "onAdDisplayFailed");
        mStatusCode = 4;
        // callbackFailed reports the failure to the caller as INTERNAL_ERROR.
        callbackFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Inmobi display failed.");
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        LogUtil.d(TAG, "onAdWillDisplay");
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
        LogUtil.d(TAG, "onAdDisplayed");
        // Status 3 means the next preload starts a new load.
        mStatusCode = 3;
        reportEvent("05");
        if (null != mListener) {
            mListener.onAdShow(mOurBlockId, NAME);
        }
    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        LogUtil.d(TAG, "onAdInteraction");
        reportEvent("06");
        if (null != mListener) {
            mListener.onAdClick(mOurBlockId);
        }
    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        LogUtil.d(TAG, "onAdDismissed");
        // If the SDK object is ready again after dismissal, status returns to 2, so preload skips
        // loading and show can display at once; otherwise it becomes 3.
        if (mInMobiInterstitial.isReady()) {
            mStatusCode = 2;
        } else {
            mStatusCode = 3;
        }
        reportEvent("07");
        if (null != mListener) {
            mListener.onAdClose(mOurBlockId);
        }
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        LogUtil.d(TAG, "onUserLeftApplication");
    }
}
