package com.valretix.platform.videonative;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.VideoEventListener;
import com.valretix.platform.interstitialnative.InterstitialNativeManager;

/**
 * Shows a native-template rewarded ad over the caller's activity, the same way
 * {@link InterstitialNativeManager} shows the native card, and reports it as a video: shown is
 * started, a card click is a video click, a failure is a play failure, and closing finishes it.
 * The play counts as complete when the card stayed up for the template's show time (the bean's
 * time, in seconds).
 */
public class VideoNativeManager {

    private static final String TAG = "ValretixAds_VideoNativeManager";

    private static volatile VideoNativeManager sInstance;

    private VideoNativeManager() {
    }

    public static VideoNativeManager getInstance() {
        if (null == sInstance) {
            synchronized (VideoNativeManager.class) {
                if (null == sInstance) {
                    sInstance = new VideoNativeManager();
                }
            }
        }
        return sInstance;
    }

    public void showAd(Activity activity, NativeCustomBean bean, final VideoEventListener listener) {
        final long showMillis = parseSeconds(bean.time) * 1000L;
        InterstitialNativeManager.getInstance().showAd(activity, bean, new InterstitialAdEventListener() {
            private long mShownAt;

            @Override
            public void onCacheReady(String ourBlockId) {
            }

            @Override
            public void onAdShow(String ourBlockId, String platformName) {
                mShownAt = SystemClock.elapsedRealtime();
                listener.onVideoStarted(ourBlockId, platformName);
            }

            @Override
            public void onAdClick(String ourBlockId) {
                listener.onVideoClicked(ourBlockId);
            }

            @Override
            public void onAdClose(String ourBlockId) {
                boolean complete = SystemClock.elapsedRealtime() - mShownAt >= showMillis;
                LogUtil.d(TAG, "onVideoFinished: " + ourBlockId + " complete=" + complete);
                listener.onVideoFinished(ourBlockId, complete);
            }

            @Override
            public void onAdFailed(String ourBlockId, ValretixAdsError error, String message) {
                LogUtil.w(TAG, "onPlayFailed: " + message);
                listener.onPlayFailed(ourBlockId);
            }
        });
    }

    /**
     * @return the whole seconds in the text, or 0 if it is empty or not a number
     */
    private static int parseSeconds(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            return Integer.parseInt(time.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
