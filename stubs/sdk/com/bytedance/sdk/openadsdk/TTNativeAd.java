/*
 * Stand-in for Toutiao's TTNativeAd (the real SDK cannot be had here): one native ad; not the real
 * SDK.
 * No canned content: title, description and image urls are formed from the ids given. The app id
 * (given at init) serves as the base URL of the ad's images: icon <appId>/icon.png?code=<codeId>&n=<n>
 * and image <appId>/ad.png?code=<codeId>&n=<n>, so an app id that is the URL of the stand-in server's
 * files makes them downloadable.
 * registerViewForInteraction reports onAdShow(ad) on the main Looper once the container is attached
 * to a window, and onAdClicked when the click view is clicked.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class TTNativeAd {

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mAppId;
    private final String mCodeId;
    private final int mIndex;

    TTNativeAd(String appId, String codeId, int index) {
        mAppId = appId;
        mCodeId = codeId;
        mIndex = index;
    }

    public TTImage getIcon() {
        return new TTImage(mAppId + "/icon.png?code=" + mCodeId + "&n=" + mIndex);
    }

    public List<TTImage> getImageList() {
        return Collections.singletonList(new TTImage(mAppId + "/ad.png?code=" + mCodeId + "&n=" + mIndex));
    }

    public String getTitle() {
        return "Toutiao " + mCodeId + " #" + mIndex;
    }

    public String getDescription() {
        return "Toutiao native ad " + mIndex + " of code " + mCodeId;
    }

    public void registerViewForInteraction(ViewGroup container, View clickView, final AdInteractionListener listener) {
        if (clickView != null) {
            clickView.setOnClickListener(v -> listener.onAdClicked(v, this));
        }
        whenAttached(container, () -> listener.onAdShow(this));
    }

    /** Runs the action on the main Looper once the view is attached to a window. */
    static void whenAttached(View view, final Runnable action) {
        if (view.isAttachedToWindow()) {
            MAIN.post(action);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                MAIN.post(action);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public interface AdInteractionListener {

        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }
}
