/*
 * Frame layout that stacks a full-size placeholder image under an optional ad view added on top.
 * The placeholder is fetched from a URL by an ImageLoadTask. The attach, detach and
 * temporary-detach callbacks keep a flag that decides whether a finished download may still be
 * shown, and detaching also cancels the pending download.
 */
package com.valretix.platform.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valretix.common.download.ImageLoadTask;

/**
 * 信息流广告视图
 */
public class FeedAdLayout extends FrameLayout {
    /**
     * 广告的背景图，例如imageView
     */
    private ImageView mHolderView;
    /**
     * Only the latest download is kept; setHolderImageUrl and onDetachedFromWindow cancel it so a
     * stale result cannot replace a newer image.
     */
    private ImageLoadTask mNetworkImageLoadTask;
    /**
     * 广告视图
     */
    private View mAdView;

    public FeedAdLayout(@NonNull Context context) {
        super(context);
        mHolderView = new ImageView(context);
        mHolderView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mHolderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @SuppressLint("StaticFieldLeak")
    public void setHolderImageUrl(String imageUrl) {
        if (mNetworkImageLoadTask != null && !mNetworkImageLoadTask.isCancelled()) {
            mNetworkImageLoadTask.cancel(true);
        }
        if (TextUtils.isEmpty(imageUrl)) {
            mHolderView.setImageBitmap(null);
        } else {
            // Only show the downloaded image while the layout is attached.
            mNetworkImageLoadTask = new ImageLoadTask(imageUrl) {
                @Override
                public void onReceived(Bitmap bitmap) {
                    if (isVisibleToUser && !isCancelled()) {
                        mHolderView.setImageBitmap(bitmap);
                    }
                }
            };
            mNetworkImageLoadTask.execute();
        }
    }

    public void updateAdView(View adView) {
        if (mAdView != null) {
            removeView(mAdView);
        }
        this.mAdView = adView;
        // A view that already has a parent is stored as mAdView but not added, so getAdView can
        // return a view that is not a child of this layout.
        if (this.mAdView != null && this.mAdView.getParent() == null) {
            addView(mAdView);
        }
    }

    public View getAdView() {
        return mAdView;
    }

    /**
     * True only between attach (or finishing a temporary detach) and detach (or starting one);
     * volatile because it is read inside the download callback.
     */
    private volatile boolean isVisibleToUser = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isVisibleToUser = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isVisibleToUser = false;
        if (mNetworkImageLoadTask != null && !mNetworkImageLoadTask.isCancelled()) {
            mNetworkImageLoadTask.cancel(true);
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        isVisibleToUser = false;
        Log.i("ValretixAds", "从屏幕已移除了");
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        isVisibleToUser = true;
        Log.i("ValretixAds", "即将从屏幕后进入视野");
    }

}
