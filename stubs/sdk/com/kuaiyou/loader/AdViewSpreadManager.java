/*
 * Stand-in for AdView's AdViewSpreadManager (the real SDK cannot be had here): a plain, small working replacement.
 * The constructor loads the splash and shows it in the container; the events come on the main Looper, so a listener
 * set right after the constructor hears them. An empty app key reports onAdFailedReceived. Otherwise: onAdReceived,
 * a plain View in the container and onAdDisplayed; a click on the View reports onAdClicked; its close View is the
 * skip button (onAdClosedByUser, onAdClosed); after SPREAD_MS the splash ends by itself (onAdSpreadPrepareClosed,
 * onAdClosed). destroy() takes the splash away without further events.
 */
package com.kuaiyou.loader;

import com.valretix.stubs.AdScreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.kuaiyou.loader.loaderInterface.AdViewSpreadListener;

public class AdViewSpreadManager implements AdScreen.Listener, Runnable {
    private static final long SPREAD_MS = 5000;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile AdViewSpreadListener mListener;
    private AdScreen mScreen;
    private boolean mDestroyed;

    public AdViewSpreadManager(final Context context, final String appKey, final ViewGroup container) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                AdViewSpreadListener listener = mListener;
                if (TextUtils.isEmpty(appKey)) {
                    if (listener != null) {
                        listener.onAdFailedReceived("appKey is empty");
                    }
                    return;
                }
                if (listener != null) {
                    listener.onAdReceived();
                }
                mScreen = AdScreen.show("AdView", context, container, AdViewSpreadManager.this);
                if (mScreen == null) {
                    if (listener != null) {
                        listener.onAdFailedReceived("the splash cannot be shown");
                    }
                    return;
                }
                if (listener != null) {
                    listener.onAdDisplayed();
                }
                mMain.postDelayed(AdViewSpreadManager.this, SPREAD_MS);
            }
        });
    }

    /**
     * The stand-in sends no custom notifications, whatever the type.
     */
    public void setSpreadNotifyType(int type) {
    }

    public void setOnAdViewListener(AdViewSpreadListener listener) {
        mListener = listener;
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                mMain.removeCallbacks(AdViewSpreadManager.this);
                if (mScreen != null) {
                    mScreen.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick() {
        AdViewSpreadListener listener = mListener;
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    /**
     * The skip button.
     */
    @Override
    public void onClose() {
        mMain.removeCallbacks(this);
        AdViewSpreadListener listener = mListener;
        if (listener != null) {
            listener.onAdClosedByUser();
            listener.onAdClosed();
        }
    }

    /**
     * The splash time is over.
     */
    @Override
    public void run() {
        mScreen.dismiss();
        AdViewSpreadListener listener = mListener;
        if (listener != null) {
            listener.onAdSpreadPrepareClosed();
            listener.onAdClosed();
        }
    }
}
