/*
 * Stand-in for InMobi's InMobiNative (the real SDK cannot be had here): a native ad; not the real
 * SDK. Every callback is posted on the main Looper.
 * load() reports onAdLoadSucceeded (onAdLoadFailed with REQUEST_INVALID before InMobiSdk.init or for
 * a placement id <= 0). No canned content: the loaded ad's custom content is
 * {"screenshots":{"url":"<accountId>/<placementId>/screenshot.png"}}, formed from the ids given, so
 * an account id that is a server's URL makes the image downloadable.
 * getPrimaryViewOfWidth gives a plain View and reports onAdImpressed (once per load);
 * reportAdClickAndOpenLandingPage reports onAdClicked and onUserWillLeaveApplication. Nothing
 * plays, so pause and resume change nothing; after destroy() no callback comes.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.sdk.InMobiSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiNative {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final long mPlacementId;
    private NativeAdListener mListener;
    private boolean mLoaded;
    private boolean mImpressed;

    public InMobiNative(Context context, long placementId, NativeAdListener listener) {
        mPlacementId = placementId;
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(() -> {
            if (mListener == null) {
                return;
            }
            InMobiAdRequestStatus failure = InMobiAdRequestStatus.check(mPlacementId);
            if (failure != null) {
                mListener.onAdLoadFailed(this, failure);
                return;
            }
            mLoaded = true;
            mImpressed = false;
            mListener.onAdLoadSucceeded(this);
        });
    }

    public JSONObject getCustomAdContent() {
        if (!mLoaded) {
            return null;
        }
        try {
            JSONObject screenshots = new JSONObject()
                    .put("url", InMobiSdk.accountId() + "/" + mPlacementId + "/screenshot.png");
            return new JSONObject().put("screenshots", screenshots);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        if (!mLoaded) {
            return null;
        }
        mMainHandler.post(() -> {
            if (mListener != null && !mImpressed) {
                mImpressed = true;
                mListener.onAdImpressed(this);
            }
        });
        return new View(context);
    }

    public void reportAdClickAndOpenLandingPage() {
        mMainHandler.post(() -> {
            if (mListener != null && mLoaded) {
                mListener.onAdClicked(this);
                mListener.onUserWillLeaveApplication(this);
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mListener = null;
        mLoaded = false;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    public interface NativeAdListener {

        void onAdLoadSucceeded(InMobiNative ad);

        void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status);

        void onAdFullScreenDismissed(InMobiNative ad);

        void onAdFullScreenWillDisplay(InMobiNative ad);

        void onAdFullScreenDisplayed(InMobiNative ad);

        void onUserWillLeaveApplication(InMobiNative ad);

        void onAdImpressed(InMobiNative ad);

        void onAdClicked(InMobiNative ad);

        void onMediaPlaybackComplete(InMobiNative ad);

        void onAdStatusChanged(InMobiNative ad);

        void onUserSkippedMedia(InMobiNative ad);
    }
}
