/*
 * Connects the Ksyun ad SDK to this platform's rewarded-video contract. preload checks its
 * arguments, keeps the activity and third-party block id, then on the UI thread either initializes
 * the SDK (once per process, through a static flag) or loads an ad directly. A successful init
 * registers the playback listener and then loads. Each load uses a fresh load listener whose
 * 45-second timer turns a late load into a failure. show plays the ad, and the playback listener
 * sends reports, forwards events to the VideoEventListener and tracks whether the viewer earned
 * the reward.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.ksc.ad.sdk.IKsyunAdInitResultListener;
import com.ksc.ad.sdk.IKsyunAdListener;
import com.ksc.ad.sdk.IKsyunAdLoadListener;
import com.ksc.ad.sdk.KsyunAdSdk;
import com.ksc.ad.sdk.KsyunAdSdkConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.helper.TimeoutCountDownTimer;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.IUILifecycle;
import com.valretix.platform.core.LogMsgConstants;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class KingsoftVideo extends BaseVideoPlatform implements IUILifecycle {
    private static final String TAG = "ValretixAds_" + KingsoftVideo.class.getSimpleName();
    private static final String NAME = "Kingsoft";
    private static final String VERSION = "4.1.0";
    // 45秒加载超时
    private static final long TIMEOUT_MILL = TimeUnit.SECONDS.toMillis(45);
    /**
     * Shared load and show state: set to 1 when loading starts, 2 when loaded, 3 when playback
     * starts, and 4 on any failure or timeout.
     */
    private int mStatusCode = 0;
    private Activity mActivity;
    private String mThirdBlockId;
    /**
     * Only show assigns this, so load callbacks before the first show carry the initial value.
     */
    private String mOurBlockId = "";
    private VideoEventListener mVideoEventListener;
    private KingsoftAdEventListener mInteractionListener;
    private KingsoftLoadListener mLoadListener;
    // 是否奖励
    private boolean isReward = false;
    // 只初始化SDK一次
    private static boolean initSuccess = false;
    /**
     * Cleared on each preload, so a timeout from an earlier load does not suppress the next one.
     */
    private boolean isTimeout = false;

    public KingsoftVideo(String appKey, String appSecret, String thirdPartyBlockId, int level) {
        super(appKey, appSecret, thirdPartyBlockId, level);
    }

    @Override
    public void onResume() {
        // mActivity is only set once preload passes its checks, so earlier lifecycle calls pass
        // whatever it holds then.
        KsyunAdSdk.getInstance().onResume(mActivity);
    }

    @Override
    public void onPause() {
        KsyunAdSdk.getInstance().onPause(mActivity);
    }

    @Override
    public void onDestroy() {
        KsyunAdSdk.getInstance().onDestroy(mActivity);
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(Activity activity, String appkey, String blockId, String appSecret, VideoEventListener listener) {
        LogUtil.i(TAG, "preload kingsoft : [appKey=" + appkey + ",blockId=" + blockId + "]");
        mVideoEventListener = listener;

        // Checks run in the order appKey, activity, blockId; the first empty one sets status 4,
        // reports failure and returns without touching the SDK.
        if (TextUtils.isEmpty(appkey)) {
            mStatusCode = 4;
            String logMsg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, logMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, logMsg);
            return;
        }
        if (null == activity) {
            mStatusCode = 4;
            String logMsg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, logMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, logMsg);
            return;
        }
        if (TextUtils.isEmpty(blockId)) {
            mStatusCode = 4;
            String logMsg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, logMsg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, logMsg);
            return;
        }

        mActivity = activity;
        mThirdBlockId = blockId;
        isTimeout = false;
        mStatusCode = 1;
        // Init and loadAd (marked @MainThread) both run on the UI thread, while the argument
        // checks above run on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!initSuccess) {
                    initSDK(activity, appkey);
                } else {
                    loadAd();
                }
            }
        });

    }

    /**
     * 初始化SDK
     */
    private void initSDK(Activity activity, String appKey) {
        KsyunAdSdkConfig config = new KsyunAdSdkConfig();
        // The SDK is told not to request permissions itself and to hide the reward video close
        // button.
        config.setSdkEnvironment(2);
        config.setEnabeSdkRequestPermission(false);
        config.setShowCloseBtnOfRewardVideo(false);
        KsyunAdSdk.getInstance().init(activity, appKey, config, new IKsyunAdInitResultListener() {
            @Override
            public void onSuccess(Map<String, String> successMap) {
                LogUtil.i(TAG, "onSuccess:" + successMap);
                // The playback listener is registered before loadAd, so show callbacks already
                // have a target when the ad plays.
                initSuccess = true;
                mInteractionListener = new KingsoftAdEventListener();
                KsyunAdSdk.getInstance().setAdListener(mInteractionListener);
                loadAd();
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                LogUtil.w(TAG, "onFailure:" + errCode + "   " + errMsg);
                // Resetting the flag lets a later preload retry init instead of loading on an SDK
                // that never initialized.
                initSuccess = false;
                mStatusCode = 4;
                callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.
                        THIRD_PARTY_ERROR, "SDK init failed.");
            }
        });

    }

    /**
     * 加载广告
     */
    @MainThread
    private void loadAd() {
        // Report event "03" is sent at the start of each load, whether it follows init or not.
        reportEvent("03");
        mLoadListener = new KingsoftLoadListener();
        KsyunAdSdk.getInstance().loadAd(mLoadListener);
    }

    /**
     * 发送上报
     */
    public void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder().setBlockId(mOurBlockId).setEventType(eventType)
                .setDspId(NAME).setDspVersion(VERSION);
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void show(Activity activity, String blockId, final String ourBlockId) {
        LogUtil.i(TAG, NAME + " show-->" + ourBlockId);
        // Stores the caller's block id before reporting, so the show report and every later
        // playback callback use it.
        mOurBlockId = ourBlockId;
        reportEvent("14");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows by the block id saved in preload, not the blockId argument of this method.
                KsyunAdSdk.getInstance().showAd(activity, mThirdBlockId);
            }
        });

    }

    @Override
    public String[] requiredPermission() {
        // No permissions are declared, which matches the config that stops the SDK from requesting
        // them.
        return new String[0];
    }


    /**
     * 请求广告回调
     */
    private class KingsoftLoadListener implements IKsyunAdLoadListener {
        // 加载超时计时
        private TimeoutCountDownTimer countDownTimer = new TimeoutCountDownTimer(TIMEOUT_MILL,
                new TimeoutCountDownTimer.OnTimeOutListener() {
                    // Fires 45 seconds after ad info arrives. It reports failure with status 4 and
                    // sets isTimeout, so a later onAdLoaded does not also report success.
                    @Override
                    public void onTimeOut() {
                        // 超时后标记isTimeout为true
                        isTimeout = true;
                        mStatusCode = 4;
                        callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Timeout");
                    }
                });

        @Override
        public void onAdInfoSuccess() {
            LogUtil.d(TAG, "onAdInfoSuccess");
            // The timer starts only when ad info succeeds, so the 45 seconds are counted from here
            // and not from the loadAd call.
            countDownTimer.start();
        }

        @Override
        public void onAdInfoFailed(int code, String msg) {
            // Cancelling stops the timer from firing a second failure for a load that has already
            // failed.
            countDownTimer.cancel();
            mStatusCode = 4;
            LogUtil.w(TAG, "onAdInfoFailed:" + code + "   " + msg);
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "errorCode:" + code
                    + "   errorMessage:" + msg);
        }

        @Override
        public void onAdLoaded(String obj) {
            LogUtil.i(TAG, "onAdLoaded, but isTimeout?" + isTimeout);
            // Example: the timer fires at 45 s and reports failure, then the ad arrives at 50 s.
            // Cancel does nothing, isTimeout is true, and status stays 4 with no success callback.
            countDownTimer.cancel();
            // 若超时才回调加载成功，则不回调加载成功
            if (!isTimeout) {
                mStatusCode = 2;
                reportEvent("04");
                if (null != mVideoEventListener) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            }
        }
    }

    /**
     * 广告回调
     */
    private class KingsoftAdEventListener implements IKsyunAdListener {
        @Override
        public void onShowSuccess(String obj) {
            LogUtil.i(TAG, "onShowSuccess");
            // Marks playback as started and sends report "05" before telling the listener the
            // video started.
            mStatusCode = 3;
            reportEvent("05");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mOurBlockId, NAME);
            }
        }

        @Override
        public void onShowFailed(String obj, int code, String msg) {
            LogUtil.w(TAG, "onShowFailed errorCode:" + code + "   errorMessage:" + msg);
            if (null != mVideoEventListener) {
                // A failed show leaves mStatusCode unchanged and sends no report; only the
                // listener is told.
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }

        @Override
        public void onADComplete(String obj) {
            LogUtil.i(TAG, "onADComplete");
            // Completion only records that the reward was earned; it is reported and delivered
            // when the ad closes.
            isReward = true;
        }

        @Override
        public void onADClick(String s) {
            LogUtil.i(TAG, "onADClick");
            reportEvent("06");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoClicked(mOurBlockId);
            }
        }

        @Override
        public void onADClose(String obj) {
            LogUtil.i(TAG, "onADClose");
            // The reward report "08" goes out before the close report "07". isReward is then
            // cleared, so the next show starts without a reward.
            if (isReward) {
                reportEvent("08");
            }
            reportEvent("07");
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoFinished(mOurBlockId, isReward);
            }
            isReward = false;
        }
    }
}
