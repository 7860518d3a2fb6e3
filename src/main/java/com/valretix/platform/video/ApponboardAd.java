/*
 * Adapts the AppOnboard SDK, where readiness is polled rather than signalled. preload checks the
 * OS level and its arguments, initializes the SDK for a single zone, sets status 1 and asks the
 * process-wide LoopCheckManager to start a LoopCheckTask. That task runs its own looper thread and
 * checks AppOnboard.isZoneReady every 1500 ms. It calls back onSuccess (status 2, onAdLoaded) or,
 * after five failed checks, onFailed (status 4, load failure). show presents the zone only if it
 * is ready and turns the presentation result into onVideoFinished with true or false. Only one
 * poll can run at a time, so a preload that arrives while another poll is running fails at once.
 */
package com.valretix.platform.video;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.apponboard.sdk.AppOnboard;
import com.apponboard.sdk.AppOnboardPresentationListener;
import com.apponboard.sdk.AppOnboardPresentationResult;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.core.LogMsgConstants;

public class ApponboardAd extends BaseVideoPlatform {
    private static final String TAG = "ValretixAds_" + ApponboardAd.class.getSimpleName();
    public static final String CLASS_NAME = "com.apponboard.sdk.AppOnboard";
    /**
     * Empty until show runs, so the load callbacks fired by the poll carry an empty block id
     * unless show has run before.
     */
    private String mOurBlockId = "";
    private int mStatusCode = 0;
    /**
     * The zone the poll watches; it is set only after init has been called in preload.
     */
    private String mThirdBlockId;
    private VideoEventListener mVideoEventListener;

    public ApponboardAd(String appKey, String appSecret, String thirdPartyBlockId, int platformPriceLevel) {
        super(appKey, appSecret, thirdPartyBlockId, platformPriceLevel);
    }

    @Override
    public String getPlatformName() {
        return "Apponboard";
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder();
        builder.setEventType(eventType)
                .setDspId("Apponboard")
                .setDspVersion("1.0.6");
        ReportHelper.getInstance().reportVideo(builder);
    }

    @Override
    public void preload(final Activity activity, final String appId, final String blockId, String thirdPartyId, final VideoEventListener listener) {
        LogUtil.i(TAG, "preload Apponboard : [appKey=" + appId + ",blockId=" + blockId + "]");

        // Stored before the checks so every failure branch below can reach the listener.
        mVideoEventListener = listener;
        String msg;
        // On API levels below 15 the preload fails before any argument check or SDK call.
        if (Build.VERSION.SDK_INT < 15) {
            LogUtil.w(TAG, "MIN SDK VERSION SUPPORT : 15");
            mStatusCode = 4;
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "MIN SDK VERSION SUPPORT : 15");

            return;
        }

        if (TextUtils.isEmpty(blockId)) {
            msg = LogMsgConstants.getParameterEmptyLogger("blockId");
            LogUtil.w(TAG, msg);
            mStatusCode = 4;
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);

            return;
        }

        if (TextUtils.isEmpty(appId)) {
            msg = LogMsgConstants.getParameterEmptyLogger("appKey");
            LogUtil.w(TAG, msg);
            mStatusCode = 4;
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.CONFIG_ERROR, msg);

            return;
        }

        if (null == activity) {
            msg = LogMsgConstants.getParameterEmptyLogger("activity");
            LogUtil.w(TAG, msg);
            mStatusCode = 4;
            callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, msg);

            return;
        }

        reportEvent("03");
        // init gets a one-element zone array holding blockId, the same zone the poll then watches.
        AppOnboard.init(activity, appId, new String[]{blockId});
        mThirdBlockId = blockId;
        mStatusCode = 1;
        // Both callbacks run on the LoopCheck thread, not the UI thread, so onAdLoaded and the
        // load-failure callback reach the listener from that background thread.
        LoopCheckManager.getInstance().startTask(mThirdBlockId, new TaskListener() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "onSuccess()");
                reportEvent("04");
                mStatusCode = 2;
                if (mVideoEventListener != null) {
                    mVideoEventListener.onAdLoaded(mOurBlockId);
                }
            }

            @Override
            public void onFailed() {
                LogUtil.w(TAG, "onFailed() : Cache failed , maybe over time");
                mStatusCode = 4;
                // This branch is also reached when another poll is already running, in which case
                // it fires at once instead of after the timeout.
                callbackLoadFailed(mVideoEventListener, mOurBlockId, ValretixAdsError.REQUEST_THIRD_PARTY_FAILED, "Cache no ready");
            }
        });

    }

    @Override
    public void show(final Activity activity, String zoneId, String ourBlockId) {
        mOurBlockId = ourBlockId;
        if (AppOnboard.isZoneReady(zoneId)) {
            reportEvent("14");
            // Status 3 and onVideoStarted are set before the presentation is requested, not when
            // it actually opens.
            mStatusCode = 3;
            if (null != mVideoEventListener) {
                mVideoEventListener.onVideoStarted(mOurBlockId, getPlatformName());
            }

            AppOnboard.showPresentation(zoneId, new AppOnboardPresentationListener() {
                @Override
                public void onAppOnboardPresentationFinished(AppOnboardPresentationResult result) {
                    reportEvent("05");
                    // A successful result is reported as rewarded (08 then 07, onVideoFinished
                    // true). Any other result reports 16 and onVideoFinished false.
                    if (result.success()) {
                        reportEvent("08");
                        reportEvent("07");
                        LogUtil.d(TAG, "Show success");
                        if (null != mVideoEventListener) {
                            mVideoEventListener.onVideoFinished(mOurBlockId, true);
                        }
                    } else {
                        reportEvent("16");
                        if (null != mVideoEventListener) {
                            mVideoEventListener.onVideoFinished(mOurBlockId, false);
                        }
                    }
                }
            });
        } else {
            LogUtil.w(TAG, "AppOnBoard isn't ready, zone id is : " + zoneId + " ourBlock id is : " + mOurBlockId);
            mStatusCode = 4;
            if (null != mVideoEventListener) {
                mVideoEventListener.onPlayFailed(mOurBlockId);
            }
        }
    }

    @Override
    public String[] requiredPermission() {
        return new String[0];
    }

    private interface TaskListener {
        void onSuccess();

        void onFailed();
    }

    /**
     * 循环检测缓存是否准备完毕
     */
    private static class LoopCheckTask extends HandlerThread implements Handler.Callback {
        private static final int MSG_CHECK = 1;
        private static final int CHECK_INTERVAL_MS = 1500;
        /**
         * With 1500 ms steps and five checks, the zone is tested at about 1.5, 3, 4.5, 6 and 7.5
         * s. If all of these miss, the sixth message, near 9 s, reports failure.
         */
        private static final int MAX_CHECK_COUNT = 5;
        /**
         * Created in onLooperPrepared on this thread's looper, so every check runs on this thread.
         */
        private Handler mHandler;
        private TaskListener mListener;
        private String mZoneId;
        /**
         * Compared before it is incremented. On the fifth message 4 < 5 passes and the log shows
         * "5 try"; on the sixth, 5 < 5 fails and the poll times out.
         */
        private int mCheckCount = 0;
        private boolean mRunning = false;

        boolean isRunning() {
            return mRunning;
        }

        private LoopCheckTask(String name, TaskListener listener, String zoneId) {
            super(name);
            this.mListener = listener;
            this.mZoneId = zoneId;
        }

        @Override
        public synchronized void start() {
            // Set before the thread starts, so a startTask call made before the looper is ready
            // already sees this task as running.
            mRunning = true;

            super.start();
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            mHandler = new Handler(getLooper(), this);
            scheduleNextCheck();
        }

        private void scheduleNextCheck() {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL_MS);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_CHECK) {
                if (mCheckCount++ < MAX_CHECK_COUNT) {
                    LogUtil.i(TAG, "Cache loop check : " + mCheckCount + " try");
                    if (AppOnboard.isZoneReady(mZoneId)) {
                        if (mListener != null) {
                            mListener.onSuccess();
                        }

                        stopLoop();
                    } else {
                        scheduleNextCheck();
                    }
                } else {//Overtime
                    LogUtil.i(TAG, "Cache loop over time");
                    if (mListener != null) {
                        mListener.onFailed();
                    }

                    stopLoop();
                }
            }
            // Returning true tells the Handler the message is handled, so its own handleMessage is
            // not called.
            return true;
        }

        private void stopLoop() {
            mRunning = false;
            // Pending checks are removed before quitting. quitSafely, on API 18 and up, still
            // delivers messages already due, while quit drops them.
            mHandler.removeMessages(MSG_CHECK);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    quitSafely();
                } else {
                    quit();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Loop check cancel failed");
                mListener.onFailed();
            }
        }
    }

    /**
     * 循环检测缓存是否准备完毕管理器
     */
    private static class LoopCheckManager {
        /**
         * Created lazily on first use and kept for the life of the process. It holds only the most
         * recent task.
         */
        private static LoopCheckManager sInstance;
        private LoopCheckTask mTask = null;

        public static LoopCheckManager getInstance() {
            if (sInstance == null) {
                sInstance = new LoopCheckManager();
            }

            return sInstance;
        }

        void startTask(String zoneId, TaskListener listener) {
            // While a poll is running, a new request fails at once through its own listener, and
            // the running poll is left untouched.
            if (mTask != null && mTask.isRunning()) {
                LogUtil.d(TAG, "Task has began. refuse to execute task.");
                if (listener != null) {
                    listener.onFailed();
                }
                return;
            }

            // A finished task has already quit its looper in stopLoop, so a new thread is started
            // for each poll.
            mTask = new LoopCheckTask("LoopCheck", listener, zoneId);
            mTask.start();
        }
    }

}
