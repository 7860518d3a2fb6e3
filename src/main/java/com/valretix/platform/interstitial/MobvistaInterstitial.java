/*
 * Adapts the Mintegral interstitial SDK to the InterstitialAdEventListener contract. preload first
 * checks its inputs. On the UI thread it then initialises the SDK once per process, builds the
 * handler or rebuilds it, and preloads it. The handler's callbacks move statusCode through 1
 * (preload started), 2 (loaded), 3 (shown) and 4 (load or show failed). They also send a report
 * for each event and forward it to the listener under mOurBlockId. show only reaches the handler
 * when statusCode is 2, so a preload must have succeeded first, and getStatusCode returns the same
 * value.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.InterstitialListener;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGInterstitialHandler;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Mintegral Platform
 */

public class MobvistaInterstitial extends BasePlatform {

    private static final String TAG = "ValretixAds_" + MobvistaInterstitial.class.getSimpleName();
    public static final String CLASS_NAME = "com.mintegral.msdk.MIntegralSDK";
    public static final String NAME = "Mobvista";
    public static final String VERSION = "9.2.0";

    /**
     * Load state read by show and getStatusCode: 0 before any preload, 1 while loading, 2 once
     * loaded, 3 after a show, 4 after a load or show failure. preload and the handler callbacks
     * write it.
     */
    private int statusCode = 0;

    private InterstitialAdEventListener mListener;
    private MTGInterstitialHandler mInterstitialHandler = null;
    /**
     * Unit id the current handler was built with. It starts empty, so the first valid preload
     * always counts as a change.
     */
    private String mBlockId = "";
    /**
     * Block id passed to every listener callback and report. Each preload and each accepted show
     * overwrite it, so callbacks carry the latest id rather than the one set when the load began.
     */
    private String mOurBlockId = "";

    public MobvistaInterstitial(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, final String appId, final String ourBlockId, final InterstitialAdEventListener listener) {

        LogUtil.i(TAG, "preload Mobvista : [appKey=" + appKey + ",blockId=" + blockId + ",ourBlockId=" + ourBlockId + "]");
        // Listener and block id are stored before the checks below so the checks can be given
        // them; each check short-circuits, and the first one that returns true skips the rest.
        mListener = listener;
        mOurBlockId = ourBlockId;

        // 参数验证
        boolean error = checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, mOurBlockId)
                || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPSERCT, appId)
                || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_APPKEY, appKey)
                || checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_THIRD_BLOCK_ID, blockId)
                || isActivityNull(mListener, mOurBlockId, activity);

        // When any check fails nothing else happens: statusCode, mBlockId and the handler keep
        // their previous values.
        if (!error) {
            // Computed on the caller's thread before mBlockId is overwritten. For example, a first
            // preload with "u1" against "" gives true; repeating "u1" gives false and reuses the
            // handler; switching to "u2" gives true and builds a new one.
            final boolean blockIdChanged = !blockId.equals(mBlockId);
            mBlockId = blockId;
            reportEvent("03");

            // Set before the UI-thread work runs, so a show queued behind it still sees a
            // non-ready status and fails.
            statusCode = 1;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // ValretixAdsConfig.mobvistaStatus is shared with MobvistaVideoInterstitial, so
                    // the Mintegral SDK is set up once per process. The flag is set before init,
                    // so init is never retried.
                    if (!ValretixAdsConfig.mobvistaStatus) {
                        ValretixAdsConfig.mobvistaStatus = true;
                        // 初始化sdk
                        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                        Map<String, String> map = sdk.getMTGConfigurationMap(appId, appKey);
                        sdk.init(map, activity.getApplication());
                    }

                    // The handler is built on the first preload and rebuilt whenever a later
                    // preload passes a different block id.
                    if (null == mInterstitialHandler || blockIdChanged) {
                        intiAd(activity);
                    }
                    // Runs on every valid preload, whether the handler was just built or reused.
                    mInterstitialHandler.preload();
                }
            });
        }
    }

    /**
     * Builds a new handler for the current mBlockId and replaces any previous one, then attaches a
     * fresh listener. preload sets mBlockId before posting the work that calls this.
     */
    private void intiAd(Activity activity) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", mBlockId);

        // 初始化插屏对象
        mInterstitialHandler = new MTGInterstitialHandler(activity, properties);

        // The callbacks read mOurBlockId and mListener when they fire, so they report under
        // whatever values the latest preload or show set.
        mInterstitialHandler.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialLoadSuccess() {
                LogUtil.i(TAG, "onInterstitialLoadSuccess");
                statusCode = 2;
                reportEvent("04");
                if(null != mListener) {
                    mListener.onCacheReady(mOurBlockId);
                }
            }

            @Override
            public void onInterstitialLoadFail(String message) {
                LogUtil.i(TAG, "onInterstitialLoadFail: " + message);
                // Load failure and show failure both set 4, and show keeps refusing until a later
                // preload reaches onInterstitialLoadSuccess.
                statusCode = 4;
                if(null != mListener) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, message);
                }
            }

            @Override
            public void onInterstitialShowSuccess() {
                LogUtil.i(TAG, "onInterstitialShowSuccess");
                // Moving to 3 makes any further show call fail until another preload loads a fresh
                // ad. Closing leaves it at 3.
                statusCode = 3;
                reportEvent("05");
                if(null != mListener) {
                    mListener.onAdShow(mOurBlockId, NAME);
                }
            }

            @Override
            public void onInterstitialShowFail(String message) {
                LogUtil.i(TAG, "onInterstitialShowFail: " + message);
                statusCode = 4;
                if(null != mListener) {
                    mListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, message);
                }
            }

            @Override
            public void onInterstitialClosed() {
                LogUtil.i(TAG, "onInterstitialClosed");
                reportEvent("07");
                if(null != mListener){
                    mListener.onAdClose(mOurBlockId);
                }
            }

            @Override
            public void onInterstitialAdClick() {
                LogUtil.i(TAG, "onInterstitialAdClick");
                reportEvent("06");
                if (null != mListener) {
                    mListener.onAdClick(mOurBlockId);
                }
            }
        });
    }




    @Override
    public void show(final Activity activity, final String slotId, final String ourBlockId) {
        LogUtil.i(TAG, "Mobvista showAd: " + ourBlockId);
        // An empty id stops the call. Otherwise the new id is stored, and the status check
        // below decides.
        if (checkStringEmpty(mListener, mOurBlockId, PARAM_CODE_OUR_BLOCK_ID, ourBlockId)) {
            return;
        }
        mOurBlockId = ourBlockId;

        // The readiness check runs on the UI thread, after any preload work already queued there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only status 2 reaches the handler. States 0, 1, 3 and 4 all produce SHOW_ERROR
                // and send no report.
                if (null != mInterstitialHandler && statusCode == 2) {
                    reportEvent("14");
                    mInterstitialHandler.show();
                } else {
                    // 错误回调
                    if (mListener != null) {
                        mListener.onAdFailed(mOurBlockId, ValretixAdsError.SHOW_ERROR, "Not ready but call show()");
                    }
                }
            }
        });
    }

    /**
     * The argument is ignored; the current statusCode is returned.
     */
    @Override
    public int getStatusCode(String appSecret) {
        return this.statusCode;
    }

    /**
     * Every report is tagged with this platform's NAME and VERSION and the mOurBlockId current at
     * send time.
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder().
                setEventType(eventType).setDspId(NAME).
                setDspVersion(VERSION).
                setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
    }
}
