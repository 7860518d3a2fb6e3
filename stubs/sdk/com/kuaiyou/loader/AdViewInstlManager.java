/*
 * Stand-in for AdView's AdViewInstlManager (the real SDK cannot be had here): a plain, small working replacement.
 * The constructor starts the load; the result comes on the main Looper, so a listener set right after the
 * constructor hears it: onAdReceived and onAdReady, or onAdFailedReceived for an empty app key. showInstl() puts a
 * plain View over the Activity and reports onAdDisplayed; a click on it reports onAdClicked and its close View
 * onAdClosed.
 */
package com.kuaiyou.loader;

import com.valretix.stubs.AdScreen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kuaiyou.loader.loaderInterface.AdViewInstlListener;

public class AdViewInstlManager implements AdScreen.Listener {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile AdViewInstlListener mListener;
    private boolean mReady;

    /**
     * @param option the third argument the adapter passes; the stand-in does not use it
     */
    public AdViewInstlManager(Context context, final String appKey, boolean option) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                AdViewInstlListener listener = mListener;
                if (TextUtils.isEmpty(appKey)) {
                    if (listener != null) {
                        listener.onAdFailedReceived("appKey is empty");
                    }
                    return;
                }
                mReady = true;
                if (listener != null) {
                    listener.onAdReceived();
                    listener.onAdReady();
                }
            }
        });
    }

    public void setOnAdViewListener(AdViewInstlListener listener) {
        mListener = listener;
    }

    public void showInstl(final Activity activity) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                AdViewInstlListener listener = mListener;
                if (!mReady || AdScreen.show("AdView", activity, null, AdViewInstlManager.this) == null) {
                    if (listener != null) {
                        listener.onAdFailedReceived("no ad is ready to show");
                    }
                    return;
                }
                mReady = false;
                if (listener != null) {
                    listener.onAdDisplayed();
                }
            }
        });
    }

    @Override
    public void onClick() {
        AdViewInstlListener listener = mListener;
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void onClose() {
        AdViewInstlListener listener = mListener;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
