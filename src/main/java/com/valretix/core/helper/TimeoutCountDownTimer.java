/*
 * Runs a one-shot timeout on the main thread and calls a listener when it ends. The constructor
 * builds an Android CountDownTimer, either directly or in a task posted to the main looper.
 * start() starts that timer, or sets a pending flag if the posted task has not built it yet.
 * cancel() stops the timer and clears the flag. The instance lock guards the timer field and the
 * flag between callers and the posted task.
 */
package com.valretix.core.helper;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.valretix.common.utils.LogUtil;

public class TimeoutCountDownTimer {

    private OnTimeOutListener mTimeOutListener;
    private CountDownTimer mTimeoutCountDown;
    /**
     * True only between a start() that found no timer and the posted task that builds it; the task
     * clears it and starts the timer, and cancel() clears it so a cancel before creation also
     * stops the delayed start.
     */
    private boolean mStartPending;
    private final long timeoutPeriod;
    private static final long ONE_SECOND = 1000;

    public TimeoutCountDownTimer(long timeout, OnTimeOutListener listener) {
        timeoutPeriod = timeout;
        mTimeOutListener = listener;
        create();
    }

    // CountDownTimer must be created on the main thread
    private void create() {
        // On the main thread the timer is built at once. Otherwise it is built in a posted task,
        // and a start() that runs before that task is held until the timer exists.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            createRealCountdownTimer();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (TimeoutCountDownTimer.this) {
                        createRealCountdownTimer();
                        if (mStartPending) {
                            mStartPending = false;
                            mTimeoutCountDown.start();
                        }
                    }
                }
            });
        }
    }

    private void createRealCountdownTimer() {
        // Ticks each second only to log; onFinish fires once after timeoutPeriod milliseconds, so
        // a 3000 ms timeout gives about three ticks and then one onTimeOut call, skipped if the
        // listener is null.
        mTimeoutCountDown = new CountDownTimer(timeoutPeriod, ONE_SECOND) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.v("ValretixAds", "onTick");
            }

            @Override
            public void onFinish() {
                if (mTimeOutListener != null) {
                    mTimeOutListener.onTimeOut();
                }
            }
        };
    }

    public synchronized TimeoutCountDownTimer start() {
        if (mTimeoutCountDown != null) {
            mTimeoutCountDown.start();
        } else {
            LogUtil.d("ValretixAds", "The CountDownTimer is not built yet; it starts once it is.");
            mStartPending = true;
        }
        return this;
    }

    public synchronized void cancel() {
        mStartPending = false;
        if (mTimeoutCountDown != null) {
            mTimeoutCountDown.cancel();
        }
    }

    public interface OnTimeOutListener {
        void onTimeOut();
    }
}
