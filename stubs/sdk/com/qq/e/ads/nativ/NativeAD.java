/*
 * Stand-in for the GDT SDK's NativeAD (the real SDK cannot be had here): not the real SDK.
 * loadAD(count) posts onADLoaded on the main Looper with count data refs (at least one), each formed
 * from the ids given (see NativeADDataRef), or onNoAD with an AdError when the app id or position id
 * is empty.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeAD {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mAppId;
    private final String mPosId;
    private final NativeAdListener mListener;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        mAppId = appId;
        mPosId = posId;
        mListener = listener;
    }

    public void loadAD(final int count) {
        mMainHandler.post(() -> {
            if (mListener == null) {
                return;
            }
            if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mPosId)) {
                mListener.onNoAD(new AdError(-1, "empty appId or posId"));
                return;
            }
            List<NativeADDataRef> ads = new ArrayList<>();
            for (int i = 1; i <= Math.max(1, count); i++) {
                ads.add(new NativeADDataRef(mAppId, mPosId, i));
            }
            mListener.onADLoaded(ads);
        });
    }

    public interface NativeAdListener {

        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(AdError adError);

        void onADError(NativeADDataRef dataRef, AdError adError);

        void onADStatusChanged(NativeADDataRef dataRef);
    }
}
