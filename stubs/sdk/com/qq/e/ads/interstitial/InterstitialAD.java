/*
 * Stand-in for the GDT SDK's InterstitialAD (the real SDK cannot be had here): not the real SDK.
 * It may be built on any thread; every callback is posted on the main Looper.
 * loadAD() reports onADReceive (onNoAD with an AdError when the app id or position id is empty).
 * show(Activity) puts a plain full-screen View over the activity's content and reports onADOpened
 * and onADExposure (onNoAD when nothing is loaded). A click on that View reports onADClicked; its
 * close control (the child View whose content description is "close") removes it and reports
 * onADClosed. A shown ad needs a new loadAD before it can be shown again.
 */
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valretix.stubs.AdScreen;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mAppId;
    private final String mPosId;
    private InterstitialADListener mListener;
    private boolean mLoaded;

    public InterstitialAD(Activity activity, String appId, String posId) {
        mAppId = appId;
        mPosId = posId;
    }

    public void setADListener(InterstitialADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        mMainHandler.post(() -> {
            if (mListener == null) {
                return;
            }
            if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mPosId)) {
                mListener.onNoAD(new AdError(-1, "empty appId or posId"));
                return;
            }
            mLoaded = true;
            mListener.onADReceive();
        });
    }

    public void show(final Activity activity) {
        mMainHandler.post(() -> {
            if (mListener == null) {
                return;
            }
            if (!mLoaded) {
                mListener.onNoAD(new AdError(-1, "no ad loaded"));
                return;
            }
            mLoaded = false;
            if (AdScreen.show("GDT interstitial " + mPosId, "close", activity, null,
                    AdScreen.listener(() -> mListener.onADClicked(), () -> mListener.onADClosed())) == null) {
                return;
            }
            mListener.onADOpened();
            mListener.onADExposure();
        });
    }
}
