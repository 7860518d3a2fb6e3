/*
 * Stand-in for the AdMob SDK's AdView (the real SDK cannot be had here): a plain banner View that
 * the app puts in its container; not the real SDK. Its size is the app's layout.
 * loadAd posts onAdLoaded on the main Looper (onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST) without
 * an ad unit id). A click on a loaded banner reports onAdClicked, onAdOpened and
 * onAdLeftApplication.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (mLoaded && mListener != null) {
                mListener.onAdClicked();
                mListener.onAdOpened();
                mListener.onAdLeftApplication();
            }
        });
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
        setContentDescription("AdMob banner " + adUnitId);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mMainHandler.post(() -> {
            if (mListener == null) {
                return;
            }
            if (TextUtils.isEmpty(mAdUnitId)) {
                mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }
            mLoaded = true;
            mListener.onAdLoaded();
        });
    }
}
