/*
 * Stand-in for Mintegral's MtgNativeHandler (the real SDK cannot be had here): the native (feed) ad
 * loader of a unit; not the real SDK. Every callback is posted on the main Looper.
 * load() reports onAdLoaded with "ad_num" campaigns (at least one; see Campaign for their content),
 * or onAdLoadError when the unit id is empty. registerView reports onLoggingImpression once the
 * view is attached to a window, and onAdClick for a click on one of the given views (on the view
 * itself when none are given). The stand-in downloads and redirects nothing, so the tracking
 * listener gets no event.
 */
package com.mintegral.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.mintegral.msdk.MIntegralSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtgNativeHandler {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> mProperties;
    private NativeListener.NativeAdListener mAdListener;

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public MtgNativeHandler(Map<String, Object> properties, Context context) {
        mProperties = properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        mAdListener = listener;
    }

    public void setTrackingListener(NativeListener.NativeTrackingListener listener) {
    }

    public void load() {
        mMainHandler.post(() -> {
            Object unitId = mProperties.get("unit_id");
            if (unitId == null || TextUtils.isEmpty(unitId.toString())) {
                mAdListener.onAdLoadError("empty unit_id");
                return;
            }
            Object adNum = mProperties.get("ad_num");
            int count = adNum instanceof Number ? Math.max(1, ((Number) adNum).intValue()) : 1;
            List<Campaign> campaigns = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                campaigns.add(new Campaign(MIntegralSDK.appId(), unitId.toString(), i));
            }
            mAdListener.onAdLoaded(campaigns, 0);
        });
    }

    public void registerView(View view, List<View> clickViews, final Campaign campaign) {
        List<View> clickable = clickViews == null || clickViews.isEmpty()
                ? Collections.singletonList(view) : clickViews;
        for (View clickView : clickable) {
            clickView.setOnClickListener(v -> mAdListener.onAdClick(campaign));
        }
        final Runnable impression = () -> mAdListener.onLoggingImpression(campaign.getType());
        if (view.isAttachedToWindow()) {
            mMainHandler.post(impression);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                mMainHandler.post(impression);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
