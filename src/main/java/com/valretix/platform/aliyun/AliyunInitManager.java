/*
 * Runs the ad SDK's one-time initialisation through a process-wide singleton and passes its result
 * to every caller that asked. execute checks its arguments and queues the caller's callback. When
 * no attempt is running, or the last one failed, it sets the state to LOADING and starts init on a
 * background thread; callers that arrive meanwhile only wait in the queue. The SDK answers through
 * NGAInitCallbackImpl, which sets the final state and drains the queue, while a caller that
 * arrives after success is told at once. A FAILED state lets the next execute start a fresh
 * attempt.
 */
package com.valretix.platform.aliyun;

import android.app.Activity;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;

import com.valretix.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 阿里云平台SDK初始化管理
 */
public class AliyunInitManager {
    private static final String TAG = "ValretixAds_" + AliyunInitManager.class.getSimpleName();
    /**
     * SDK未初始化
     */
    private static final int INIT = 0;
    /**
     * SDK正在初始化
     */
    private static final int LOADING = 1;
    /**
     * SDK初始化成功
     */
    private static final int SUCCESSFUL = 2;
    /**
     * SDK初始化失败
     */
    private static final int FAILED = 3;
    /**
     * Goes from INIT or FAILED to LOADING in execute, then to SUCCESSFUL or FAILED in the SDK
     * callback; it is read and written only under this object's lock.
     */
    private int mStatus = INIT;
    private List<InitCallback> mInitCallbacks = new ArrayList<>();
    /**
     * One worker thread, so init attempts run one after another and never on the caller's thread.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private NGAInitCallbackImpl mInitCallback = new NGAInitCallbackImpl();

    /**
     * Holder idiom: instance is created by class initialisation the first time getInstance touches
     * this class.
     */
    private static class SingleTon {
        private static AliyunInitManager instance = new AliyunInitManager();
    }

    public static AliyunInitManager getInstance() {
        return AliyunInitManager.SingleTon.instance;
    }

    public void execute(String appId, final Activity activity, InitCallback callback) {
        LogUtil.d(TAG, "Execute aliyun init : " + appId);
        // Returns before touching the queue or the state, so an illegal call never starts init; a
        // null callback here simply gets no reply.
        if (activity == null || appId == null) {
            LogUtil.w(TAG, "Illegal params, activity or appKey is empty");
            if (callback != null) {
                callback.onFailed("Illegal params");
            }
            return;
        }
        // The callback is queued before the status check, under the lock that the SDK callback
        // takes the queue under. A caller that arrives during LOADING is therefore told the result
        // when the SDK callback fires.
        synchronized (this) {
            // A null callback is queued too; both notify methods skip null entries.
            mInitCallbacks.add(callback);
            if (mStatus == SUCCESSFUL) {
                // Success always drains the queue, so here it holds only this caller, which is
                // told and cleared while the lock is still held.
                notifySuccess(mInitCallbacks);
            } else if (mStatus == INIT || mStatus == FAILED) {
                mStatus = LOADING;
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The SDK gets the activity and an options map with just the appId; its
                        // answer arrives at mInitCallback, the one instance shared by every
                        // attempt.
                        NGASDK ngasdk = NGASDKFactory.getNGASDK();
                        Map<String, String> options = new HashMap<>();
                        options.put("appId", appId);
                        ngasdk.init(activity, options, mInitCallback);
                    }
                });
            } else if (mStatus == LOADING) {
                LogUtil.d(TAG, "Doing Initial, plz waiting");
            }
        }
    }

    /**
     * Clearing after notifying means no callback is told twice; execute passes the live queue, the
     * SDK callback passes a copy.
     */
    private void notifySuccess(List<InitCallback> callbacks) {
        if (callbacks != null) {
            for (InitCallback callback : callbacks) {
                if (callback != null) {
                    callback.onSuccessful();
                }
            }
            callbacks.clear();
        }
    }

    private void notifyFailed(List<InitCallback> callbacks, String message) {
        if (callbacks != null) {
            for (InitCallback callback : callbacks) {
                if (callback != null) {
                    callback.onFailed(message);
                }
            }
            callbacks.clear();
        }
    }

    public interface InitCallback {

        void onSuccessful();

        void onFailed(String reason);
    }

    private class NGAInitCallbackImpl implements NGASDK.InitCallback {
        @Override
        public void success() {
            // Status changes and the queue is taken under the same lock execute uses, so a later
            // execute sees the final state and each queued callback is told once.
            List<InitCallback> callbacks;
            synchronized (AliyunInitManager.this) {
                mStatus = SUCCESSFUL;
                callbacks = new ArrayList<>(mInitCallbacks);
                mInitCallbacks.clear();
            }
            notifySuccess(callbacks);
        }

        @Override
        public void fail(Throwable throwable) {
            List<InitCallback> callbacks;
            synchronized (AliyunInitManager.this) {
                mStatus = FAILED;
                callbacks = new ArrayList<>(mInitCallbacks);
                mInitCallbacks.clear();
            }
            // Each queued caller gets the throwable's message, which may be null.
            notifyFailed(callbacks, throwable.getMessage());
        }
    }

}
