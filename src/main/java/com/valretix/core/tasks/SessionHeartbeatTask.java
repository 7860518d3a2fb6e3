/*
 * Keeps a background thread that, every 5 seconds, stores in preferences the time elapsed since
 * ClientProperties.sLandingTime and the current session id. execute starts one shared thread. Its
 * looper callback creates the handler and posts the first delayed message. Each handled message
 * writes both values and posts the next one, so the cycle runs until cancel quits the looper.
 */
package com.valretix.core.tasks;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.ClientProperties;

public class SessionHeartbeatTask extends HandlerThread implements Handler.Callback{

    private static final String TAG = "ValretixAds_SessionHeartbeatTask";
    private Handler sessionHandler;
    private static final int NEXT_ONE = 0x001;

    private static SessionHeartbeatTask mSessionTask;

    /**
     * A second call while a task exists does nothing. start() leads to onLooperPrepared on the new
     * thread, which schedules the first write.
     */
    public static void execute() {
        if (null == mSessionTask) {
            mSessionTask = new SessionHeartbeatTask();
            mSessionTask.start();
        }
    }

    /**
     * On API 18 and above, quitSafely still runs messages that are already due and then stops,
     * while quit drops pending ones. Clearing the field afterwards lets a later execute start a
     * fresh thread.
     */
    public static void cancel() {
        if (null != mSessionTask) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mSessionTask.quitSafely();
                } else {
                    mSessionTask.quit();
                }
                mSessionTask = null;
            } catch (Exception e) {
                LogUtil.e(TAG, "Session heartbeat task cancel failed.");
            }
        }
    }

    private SessionHeartbeatTask() {
        super("SessionHeartbeatTask", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        setDaemon(true);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler can only be built here, once this thread's looper exists. Passing this as
        // the callback makes handleMessage run on this thread.
        sessionHandler = new Handler(getLooper(), this);
        sendMessage();
    }

    private void sendMessage() {
        Message msg = new Message();
        msg.what = NEXT_ONE;
        // 5秒
        sessionHandler.sendMessageDelayed(msg, 5000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case NEXT_ONE:
                // The elapsed milliseconds are cast to int, so an elapsed time above
                // Integer.MAX_VALUE (about 24.8 days) wraps.
                PrefUtil.putInt("last_event_time", (int) (System.currentTimeMillis() - ClientProperties.sLandingTime));
                PrefUtil.putString("last_session_id", ClientProperties.sSessionId);
                // Posting again from inside the handler is what keeps the 5-second cycle going.
                sendMessage();
                break;
        }
        return false;
    }
}
