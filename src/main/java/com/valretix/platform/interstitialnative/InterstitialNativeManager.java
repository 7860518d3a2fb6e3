package com.valretix.platform.interstitialnative;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;

import java.lang.ref.WeakReference;

/**
 * Shows a native-template interstitial over the caller's activity: a dimmed full-screen layer
 * added to the activity's content, holding the {@link NativeView} card (or a Toutiao fragment
 * that holds it) and a close button. Shown, clicked (card) and closed (close button or back key)
 * reach the listener under the bean's block id.
 */
public class InterstitialNativeManager {

    private static final String TAG = "ValretixAds_InterstitialNativeManager";
    /** The card container's id below API 17, beside NativeView's ids. */
    private static final int ID_CARD_CONTAINER = 0x5F0106;

    private static volatile InterstitialNativeManager sInstance;

    private WeakReference<Activity> mActivity;

    private InterstitialNativeManager() {
    }

    public static InterstitialNativeManager getInstance() {
        if (null == sInstance) {
            synchronized (InterstitialNativeManager.class) {
                if (null == sInstance) {
                    sInstance = new InterstitialNativeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * @return the activity the last ad was shown over, or null if it is gone
     */
    public Activity getActivity() {
        return null == mActivity ? null : mActivity.get();
    }

    /**
     * Shows the bean's ad as a {@link NativeView} card; a click on the card or its button is an ad
     * click.
     */
    public void showAd(final Activity activity, final NativeCustomBean bean,
                       final InterstitialAdEventListener listener) {
        if (!attachActivity(activity, bean, listener)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NativeView nativeView = new NativeView(activity, bean);
                View card = ContextUtil.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT
                        ? nativeView.getPortraitView(activity) : nativeView.getLandscapeView(activity);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.d(TAG, "onAdClick: " + bean.ourBlockId);
                        listener.onAdClick(bean.ourBlockId);
                    }
                };
                card.setOnClickListener(clickListener);
                nativeView.getButton().setOnClickListener(clickListener);
                ViewGroup container = addLayer(activity, bean, null, listener);
                container.addView(card);
                LogUtil.d(TAG, "onAdShow: " + bean.ourBlockId);
                listener.onAdShow(bean.ourBlockId, bean.nativeAdBean.platformName);
            }
        });
    }

    /**
     * Shows the Toutiao fragment, which builds the card and lets the Toutiao SDK handle its clicks;
     * only shown, closed and failures come from here.
     */
    public void showToutiao(final Activity activity, final NativeCustomBean bean,
                            final ToutiaoFragment fragment, final InterstitialAdEventListener listener) {
        if (!attachActivity(activity, bean, listener)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup container = addLayer(activity, bean, fragment, listener);
                activity.getFragmentManager().beginTransaction()
                        .add(container.getId(), fragment)
                        .commitAllowingStateLoss();
                LogUtil.d(TAG, "onAdShow: " + bean.ourBlockId);
                listener.onAdShow(bean.ourBlockId, bean.nativeAdBean.platformName);
            }
        });
    }

    private boolean attachActivity(Activity activity, NativeCustomBean bean,
                                   InterstitialAdEventListener listener) {
        if (null == activity || activity.isFinishing()) {
            LogUtil.w(TAG, "The activity is null or finishing, the ad can not be shown.");
            listener.onAdFailed(bean.ourBlockId, ValretixAdsError.ACTIVITY_ERROR, "Activity is null or finishing.");
            return false;
        }
        mActivity = new WeakReference<>(activity);
        return true;
    }

    /**
     * Adds the dimmed layer with the close button to the activity.
     *
     * @return the layer's container for the ad view, which has an id for the fragment
     */
    private ViewGroup addLayer(final Activity activity, final NativeCustomBean bean,
                               final ToutiaoFragment fragment, final InterstitialAdEventListener listener) {
        final RelativeLayout layer = new RelativeLayout(activity);
        layer.setBackgroundColor(Color.parseColor("#99000000"));
        // Swallows the touches outside the card, so the activity below is not clicked.
        layer.setClickable(true);

        RelativeLayout container = new RelativeLayout(activity);
        container.setId(Build.VERSION.SDK_INT >= 17 ? View.generateViewId() : ID_CARD_CONTAINER);
        layer.addView(container, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Runnable close = new Runnable() {
            @Override
            public void run() {
                if (null == layer.getParent()) {
                    return;
                }
                if (null != fragment && !activity.isFinishing()) {
                    activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                ((ViewGroup) layer.getParent()).removeView(layer);
                LogUtil.d(TAG, "onAdClose: " + bean.ourBlockId);
                listener.onAdClose(bean.ourBlockId);
            }
        };

        TextView closeView = new TextView(activity);
        closeView.setText("×");
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(28);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        closeView.setPadding(padding, 0, padding, 0);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close.run();
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layer.addView(closeView, closeParams);

        // The back key closes the ad instead of leaving the activity.
        layer.setFocusableInTouchMode(true);
        layer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    close.run();
                }
                return true;
            }
        });

        activity.addContentView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layer.requestFocus();
        return container;
    }
}
