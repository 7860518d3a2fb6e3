/*
 * Renders a native interstitial ad as a Fragment. The static factory stores the ad data and a
 * callback in fields. When the system creates the view, it builds a NativeView and picks its
 * portrait or landscape layout from the activity's current orientation. It then hands the
 * NativeView to the callback so the caller can attach click handling to the views it contains.
 */
package com.valretix.platform.interstitialnative;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.common.utils.ContextUtil;

public class ToutiaoFragment extends Fragment {
    private IToutiaoListener mListener;
    private NativeCustomBean nativeAdBean;

    public static ToutiaoFragment newInstance(NativeCustomBean nativeBean,
                                            IToutiaoListener mListener) {
        ToutiaoFragment toutiaoFragment = new ToutiaoFragment();
        toutiaoFragment.setNativeBean(nativeBean);
        toutiaoFragment.setListener(mListener);
        return toutiaoFragment;
    }

    public void setListener(IToutiaoListener mListener) {
        this.mListener = mListener;
    }

    public void setNativeBean(NativeCustomBean nativeAdBean) {
        this.nativeAdBean = nativeAdBean;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        NativeView nativeView = new NativeView(getActivity(), nativeAdBean);
        View view_landscape;
        // Any orientation other than portrait gets the landscape layout, including an undefined
        // one.
        if (ContextUtil.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            view_landscape = nativeView.getPortraitView(getActivity());
        } else {
            view_landscape = nativeView.getLandscapeView(getActivity());
        }
        // The callback runs after the layout is built, so the root layout and button already exist
        // when the caller registers them. With no listener the ad still displays, but nothing is
        // registered on it.
        if (mListener != null) {
            mListener.onCreateView(nativeView);
        }
        return view_landscape;
    }

    interface IToutiaoListener {
        /**
         * 完成view 加载
         */
        void onCreateView(NativeView nativeView);
    }
}
