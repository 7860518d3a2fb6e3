/*
 * Shows a splash ad image stretched over a host container with a countdown "skip" label, and
 * reports present, skip, click, dismiss and failure events to a listener. The constructor checks
 * the ad info, show time and bitmap; if they pass, initView adds the views, hooks clicks on the
 * label and on the container's parent, and initData starts the countdown. The timer, the host's
 * onResume and onPause calls, and the in-app browser broadcast share the flags isFinish, isPause,
 * isDIYBrowser and isDismissPending to decide when the dismissal callback fires. The host must
 * forward onResume, onPause and onDestroy.
 */
package com.valretix.adx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.JumpHelper;
import com.valretix.adutil.JumpListener;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.DensityUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.SplashAdListener;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 开屏自定义View,实现实际的显示的UI效果
 *
 */
public class SplashAdView implements View.OnClickListener {

    private static final String TAG = "ValretixAds_SplashAdView";
    /**
     * Held weakly so this object does not keep the activity alive; mContext keeps the application
     * context for broadcasts and dp conversion.
     */
    private WeakReference<Activity> mActivity;
    private Context mContext;
    private ImageView mImageView;
    private TextView mTextView;
    private AdData.AdInfo mAdInfo;
    private Bitmap mBitmap;
    private ViewGroup mContainer;
    private long mStartTime;
    private CountDownTimer mCountDownTimer;
    /**
     * Set only in the timer's onFinish and never reset, so once true it stays true.
     */
    private boolean isFinish;
    private SplashAdListener mSplashAdListener;
    /**
     * True while the user is in the built-in browser opened from a click; it holds back the
     * timer's completed dismissal until the browser broadcast arrives.
     */
    private boolean isDIYBrowser;
    private boolean isPause;
    private BroadcastReceiver mReceiver;
    /**
     * Records that the countdown ended while the host was paused, so onResume can report the
     * dismissal instead.
     */
    private boolean isDismissPending;

    public SplashAdView(Activity activity, ViewGroup container, AdData.AdInfo adInfo, Bitmap bitmap, SplashAdListener splashAdListener) {
        mContext = activity.getApplicationContext();
        mActivity = new WeakReference<>(activity);

        // Each check reports INTERNAL_ERROR with a null ad and returns before any view is added;
        // without a listener the failure is silent and mContainer stays null.
        if (null == adInfo) {
            if (null != splashAdListener) {
                splashAdListener.onAdsFailure(null, ValretixAdsError.INTERNAL_ERROR, "SplashAdView Adinfo is null");
            }
            return;
        }
        if (adInfo.getExtraInfo().getShowTime() == 0) {
            if (null != splashAdListener) {
                splashAdListener.onAdsFailure(null, ValretixAdsError.INTERNAL_ERROR, "SplashAdView Adinfo showTime is 0");
            }
            return;
        }
        if (null == bitmap) {
            if (null != splashAdListener) {
                splashAdListener.onAdsFailure(null, ValretixAdsError.INTERNAL_ERROR, "SplashAdView bitmap is null");
            }
            return;
        }
        mAdInfo = adInfo;
        mBitmap = bitmap;
        mContainer = container;
        mSplashAdListener = splashAdListener;
        // If the activity has already been collected, get() returns null and initView adds nothing
        // and starts no timer.
        initView(mActivity.get());
    }

    public boolean isCountDownFinish() {
        return isFinish;
    }

    public void onResume() {
        LogUtil.d(TAG, "onResume");
        isPause = false;
        // A countdown that ended in the background is reported here with SKIPPED, not COMPLETED.
        if (isFinish && isDismissPending) {
            isDismissPending = false;
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(null, ValretixAds.FinishState.SKIPPED);
            }
        }
    }

    public void onPause() {
        LogUtil.d(TAG, "onPause");
        isPause = true;
    }

    /**
     * Every step is null-checked, so this also works after a constructor that returned early.
     */
    public void onDestroy() {
        if (null != mCountDownTimer) {
            mCountDownTimer.cancel();
        }
        if (null != mReceiver) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        }
        if (mContainer != null) {
            mContainer.removeAllViews();
            mContainer = null;
        }
    }

    /**
     * 初始化View
     */
    private void initView(Context context) {
        if (null != context) {
            LogUtil.d(TAG, "initView time-->" + System.currentTimeMillis());
            //添加广告图片
            mImageView = new ImageView(context);
            // FIT_XY fills the container without keeping the bitmap's aspect ratio.
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setImageBitmap(mBitmap);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mImageView.setLayoutParams(params);
            mContainer.addView(mImageView, params);

            //添加倒计时文本框
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#33000000"));
            gradientDrawable.setCornerRadius(DensityUtil.dip2px(mContext, 3));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            int dp8 = DensityUtil.dip2px(mContext, 8);
            int dp4 = DensityUtil.dip2px(mContext, 4);
            mTextView = new TextView(context);
            // The framework ids progress and home only tag the two clickable views, so onClick can
            // tell the skip label from the ad area.
            mTextView.setId(android.R.id.progress);
            mTextView.setTextColor(Color.WHITE);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setPadding(dp8, dp4, dp8, dp4);
            // The label starts at the full show time in seconds, before the first tick.
            mTextView.setText(String.format(Locale.getDefault(), "跳过广告 %d", mAdInfo.getExtraInfo().getShowTime()));
            mTextView.setOnClickListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTextView.setBackground(gradientDrawable);
            } else {
                mTextView.setBackgroundDrawable(gradientDrawable);
            }
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int dp = DensityUtil.dip2px(mContext, 16);
            relParams.setMargins(dp, dp, dp, dp);
            mContainer.addView(mTextView, relParams);
            //最外层container添加点击事件
            ViewGroup parent = (ViewGroup) mContainer.getParent();
            int childCount = parent.getChildCount();
            LogUtil.d(TAG, "childCount-->" + childCount);
            parent.setId(android.R.id.home);
            parent.setOnClickListener(this);
            parent.setFocusable(true);
            parent.setClickable(true);
            if (null != mSplashAdListener) {
                // Presentation is reported before the countdown starts.
                mSplashAdListener.onAdsPresent(null);
            }
            initData();
        }
    }

    private void initData() {
        mStartTime = System.currentTimeMillis();
        // The extra 50 ms keeps the first tick on whole seconds: with a show time of 5 the timer
        // runs 5050 ms and the first tick shows 5050 / 1000 = 5 rather than 4.
        long millisInFuture = TimeUnit.SECONDS.toMillis(mAdInfo.getExtraInfo().getShowTime()) + 50;
        mCountDownTimer = new CountDownTimer(millisInFuture, TimeUnit.SECONDS.toMillis(1)) {

            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.d(TAG, "onTick-->" + millisUntilFinished);
                // Integer division truncates, so 3980 ms remaining shows as 3.
                int time = (int) (millisUntilFinished / 1000);
                mTextView.setText(String.format(Locale.getDefault(), "跳过广告 %d", time));
            }

            @Override
            public void onFinish() {
                isFinish = true;
                // Dismissal is deferred to onResume only when paused outside the browser; while in
                // the browser, the broadcast receiver reports it instead.
                isDismissPending = isPause && !isDIYBrowser;
                LogUtil.d(TAG, "onFinish-->");
                if (null != mSplashAdListener && !isPause && !isDIYBrowser) {
                    mSplashAdListener.onAdsDismissed(null, ValretixAds.FinishState.COMPLETED);
                }
            }
        };
        mCountDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        // The skip branch cancels the timer so onFinish cannot fire afterwards, then reports the
        // elapsed time; a tap 2300 ms after initData gives onAdSkip(2300), followed by a SKIPPED
        // dismissal.
        switch (v.getId()) {
            case android.R.id.progress:
                if (null != mCountDownTimer) {
                    mCountDownTimer.cancel();
                }
                long timeStamp = System.currentTimeMillis();
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdSkip(timeStamp - mStartTime);
                    mSplashAdListener.onAdsDismissed(null, ValretixAds.FinishState.SKIPPED);
                }
                break;
            case android.R.id.home:
                LogUtil.d(TAG, "jumpType-->" + mAdInfo.getBasicInfo().getJumpType());
                // Only the built-in browser jump type with a non-empty target URL waits for the
                // broadcast; other jump types do not change the dismissal flow.
                if (null != mActivity && null != mActivity.get() && null != mAdInfo && !TextUtils.isEmpty(mAdInfo.getBasicInfo().getTargetUrl())
                        && AdData.JUMP_TYPE_DIY_BROWSER == mAdInfo.getBasicInfo().getJumpType()) {
                    //跳往内部浏览器
                    isDIYBrowser = true;

                    // The earlier receiver is dropped first, so repeated clicks leave just one
                    // registered.
                    if (null != mReceiver) {
                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
                    }
                    mReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The "action_jump_change" broadcast ends the browser state; if the
                            // countdown already finished, COMPLETED is reported now, otherwise
                            // onFinish reports it later.
                            isDIYBrowser = false;
                            if (isFinish) {
                                //计时结束
                                if (null != mSplashAdListener) {
                                    mSplashAdListener.onAdsDismissed(null, ValretixAds.FinishState.COMPLETED);
                                }
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("action_jump_change");
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
                }
                // The jump runs for every jump type; onBrowserClose is left empty because browser
                // closing is tracked through the broadcast above.
                JumpHelper.getInstance().jump(mActivity.get(), mAdInfo, mAdInfo.getpBlockId(), new JumpListener() {
                    @Override
                    public void onBrowserClose() {

                    }
                });
                if (null != mSplashAdListener) {
                    // The click is reported after the jump has been started.
                    mSplashAdListener.onAdsClick(null);
                }
                break;
        }

    }

}
