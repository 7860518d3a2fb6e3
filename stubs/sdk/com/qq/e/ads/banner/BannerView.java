/*
 * Stand-in for the GDT SDK's BannerView (the real SDK cannot be had here): a plain View that the
 * app puts in its container; not the real SDK.
 * loadAD() posts onADReceiv on the main Looper (onNoAD with an AdError when the app id or position
 * id is empty). Once a received banner is attached to a window it reports onADExposure; with a
 * refresh time set (setRefresh, seconds) it loads the next banner that long after each exposure.
 * A click on the banner reports onADClicked; with setShowClose(true) it holds a close control (the
 * child View whose content description is "close") that removes the banner and reports onADClosed.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mAppId;
    private final String mPosId;
    private BannerADListener mListener;
    private View mCloseView;
    private boolean mReceived;
    private boolean mExposed;
    private int mRefreshSeconds;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        mAppId = appId;
        mPosId = posId;
        setContentDescription("GDT banner " + posId);
        setOnClickListener(v -> {
            if (mReceived && mListener != null) {
                mListener.onADClicked();
            }
        });
    }

    public void setRefresh(int seconds) {
        mRefreshSeconds = seconds;
    }

    public void setShowClose(boolean showClose) {
        if (showClose && mCloseView == null) {
            mCloseView = new View(getContext());
            mCloseView.setContentDescription("close");
            mCloseView.setOnClickListener(v -> {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(this);
                }
                if (mListener != null) {
                    mListener.onADClosed();
                }
            });
            addView(mCloseView, new LayoutParams(48, 48, Gravity.TOP | Gravity.END));
        } else if (!showClose && mCloseView != null) {
            removeView(mCloseView);
            mCloseView = null;
        }
    }

    public void setADListener(BannerADListener listener) {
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
            mReceived = true;
            mExposed = false;
            mListener.onADReceiv();
            if (isAttachedToWindow()) {
                expose();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mReceived) {
            mMainHandler.post(this::expose);
        }
    }

    private void expose() {
        if (!mExposed && isAttachedToWindow() && mListener != null) {
            mExposed = true;
            mListener.onADExposure();
            if (mRefreshSeconds > 0) {
                mMainHandler.postDelayed(this::loadAD, mRefreshSeconds * 1000L);
            }
        }
    }
}
