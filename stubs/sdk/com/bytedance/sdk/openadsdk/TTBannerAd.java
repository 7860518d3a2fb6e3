/*
 * Stand-in for Toutiao's TTBannerAd (the real SDK cannot be had here): a banner whose plain View the
 * app puts in its container; not the real SDK.
 * Once the View is attached to a window it reports onAdShow(view, 3) on the main Looper; a click on
 * it reports onAdClicked(view, 3). setShowDislikeIcon adds a dislike control (the child View whose
 * content description is "dislike") whose click reports onSelected(0, "dislike"); removing the
 * banner is the app's part. The stand-in serves one banner per load, so there is nothing to slide.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class TTBannerAd {

    /** The interaction type the callbacks carry: a landing page. */
    private static final int TYPE = 3;

    private final FrameLayout mBannerView;
    private AdInteractionListener mListener;
    private View mDislikeView;

    TTBannerAd(Context context, String codeId) {
        mBannerView = new FrameLayout(context);
        mBannerView.setContentDescription("Toutiao banner " + codeId);
        mBannerView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onAdClicked(v, TYPE);
            }
        });
    }

    public View getBannerView() {
        return mBannerView;
    }

    public void setSlideIntervalTime(int seconds) {
    }

    public void setBannerInteractionListener(final AdInteractionListener listener) {
        mListener = listener;
        TTNativeAd.whenAttached(mBannerView, () -> listener.onAdShow(mBannerView, TYPE));
    }

    public void setShowDislikeIcon(final TTAdDislike.DislikeInteractionCallback callback) {
        if (mDislikeView != null) {
            mBannerView.removeView(mDislikeView);
        }
        mDislikeView = new View(mBannerView.getContext());
        mDislikeView.setContentDescription("dislike");
        mDislikeView.setOnClickListener(v -> callback.onSelected(0, "dislike"));
        mBannerView.addView(mDislikeView, new FrameLayout.LayoutParams(48, 48, Gravity.TOP | Gravity.END));
    }

    public interface AdInteractionListener {

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }
}
