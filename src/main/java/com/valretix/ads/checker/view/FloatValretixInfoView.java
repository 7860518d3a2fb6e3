/*
 * Builds the info overlay: a scrolling window with a row of three tab buttons, the app-info panel,
 * and below them one of three panels (package check, ad cache, call log) chosen by the selected
 * tab. Panels and styling come from a FloatInfoBuilder. The receive methods let any thread push
 * cache status, configuration errors, the config id and log entries; each is posted to the main
 * looper before it touches a panel. The window is added on the first onShow and removed on
 * onDismiss, with isFirstShow recording which state applies. Because isControlLifeBySelf returns
 * true, activity resumes do not show or hide it, and its visibility follows calls such as those
 * from a FloatButtonView.
 */
package com.valretix.ads.checker.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valretix.ads.checker.bean.CacheBean;
import com.valretix.ads.checker.bean.ConfigErrorBean;
import com.valretix.ads.checker.bean.LogBean;
import com.valretix.ads.checker.view.info.AppInfoView;
import com.valretix.ads.checker.view.info.CacheView;
import com.valretix.ads.checker.view.info.CheckView;
import com.valretix.ads.checker.view.info.LogView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FloatValretixInfoView extends IFloatView implements IValretixInfoView {
    /**
     * Keys for mButtons and values of mSelectButton; clickButton dispatches on them.
     */
    private static final int BUTTON_TAG_CHECK = -1;
    private static final int BUTTON_TAG_CALL_LOG = -2;
    private static final int BUTTON_TAG_AD_CACHE = -3;
    /**
     * Formats times such as 14:03:07.250. SimpleDateFormat is not thread-safe, and here it is used
     * only inside runnables posted to the main thread.
     */
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    private FloatInfoBuilder mBuilder;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private LinearLayout mInfoLayoutContain;
    private ScrollView infoLayout;
    private View currentView;
    private CacheView mCacheView;
    private LogView mLogView;
    private CheckView mCheckView;
    private AppInfoView mAppInfoView;
    /**
     * Starts on the check tab so that the first clickButton call has an existing button to reset.
     */
    private int mSelectButton = BUTTON_TAG_CHECK;
    private SparseArray<Button> mButtons = new SparseArray<>();

    /**
     * True whenever infoLayout is not attached to the WindowManager, both before the first show
     * and after each dismiss.
     */
    private boolean isFirstShow = true;
    /**
     * Bound to the main looper, so panel updates run on the UI thread whichever thread calls the
     * receive methods.
     */
    private Handler mConveyInfoHandler = new Handler(Looper.getMainLooper());

    @MainThread
    FloatValretixInfoView(FloatInfoBuilder mBuilder) {
        this.mBuilder = mBuilder;
        Context context = this.mBuilder.context;
        mCheckView = this.mBuilder.checkView;
        mLogView = this.mBuilder.logView;
        mCacheView = this.mBuilder.cacheView;
        mAppInfoView = this.mBuilder.appInfoView;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        //视窗布局参数
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.width = mBuilder.width;
        mLayoutParams.height = mBuilder.height;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            // Below Android O the window uses TYPE_PHONE.
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        infoLayout = new ScrollView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            infoLayout.setScrollBarSize(3);
        }
        infoLayout.setBackgroundColor(mBuilder.backgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            infoLayout.setElevation(3);
        }
        infoLayout.setPadding(4, 4, 4, 4);

        ScrollView.LayoutParams insideLayoutParams = new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT);
        mInfoLayoutContain = new LinearLayout(context);
        mInfoLayoutContain.setOrientation(LinearLayout.VERTICAL);
        mInfoLayoutContain.setPadding(8, 8, 8, 8);
        mInfoLayoutContain.setLayoutParams(insideLayoutParams);
        infoLayout.addView(mInfoLayoutContain);
        // Must run before the clickButton call below, because clickButton looks up buttons that
        // this call puts into mButtons.
        intiLayout(mInfoLayoutContain, context);

        // Selects the check tab, which runs the package check now and places the check panel after
        // the button row and app-info panel.
        clickButton(BUTTON_TAG_CHECK);
    }

    private void intiLayout(ViewGroup parent, Context context) {
        initButtons(parent, context);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Child order in mInfoLayoutContain is the button row, then the app-info panel; updateUI
        // appends the active panel after them.
        parent.addView(mAppInfoView.setLayoutParams(params).getView());
    }

    private void initButtons(ViewGroup parent, Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);

        // The add order sets the row's left-to-right order (check, cache, log), and each button
        // has weight 1 so the three share the width.
        intiPackageCheckButton(linearLayout, context);
        intiAdCacheButton(linearLayout, context);
        intiLoggerCallButton(linearLayout, context);

        parent.addView(linearLayout);
    }

    private void intiPackageCheckButton(LinearLayout parent, Context context) {
        LinearLayout.LayoutParams drawParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 8 px side margins apply to the check panel only; the cache and log panels keep
        // whatever layout params they already have.
        drawParams.leftMargin = 8;
        drawParams.rightMargin = 8;
        mCheckView.setLayoutParams(drawParams);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 1;

        Button button = new Button(context);
        button.setText("接入验证");
        button.setTextColor(mBuilder.textColor);
        button.setBackgroundColor(mBuilder.backgroundColor);
        button.setTextSize(mBuilder.textSize);
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickButton(BUTTON_TAG_CHECK);
            }
        });
        // Registering the button under its tag lets clickButton restyle it by tag.
        mButtons.put(BUTTON_TAG_CHECK, button);
        parent.addView(button);
    }

    private void intiAdCacheButton(LinearLayout parent, Context context) {
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 1;

        Button button = new Button(context);
        button.setText("缓存检测");
        button.setTextColor(mBuilder.textColor);
        button.setBackgroundColor(mBuilder.backgroundColor);
        button.setTextSize(mBuilder.textSize);
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickButton(BUTTON_TAG_AD_CACHE);
            }
        });
        mButtons.put(BUTTON_TAG_AD_CACHE, button);
        parent.addView(button);
    }

    private void intiLoggerCallButton(LinearLayout parent, Context context) {
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 1;

        Button button = new Button(context);
        button.setText("调用详情");
        button.setTextColor(mBuilder.textColor);
        button.setBackgroundColor(mBuilder.backgroundColor);
        button.setTextSize(mBuilder.textSize);
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickButton(BUTTON_TAG_CALL_LOG);
            }
        });
        mButtons.put(BUTTON_TAG_CALL_LOG, button);
        parent.addView(button);
    }

    @Override
    public void receiveCacheStatus(final CacheBean cacheBean) {
        mConveyInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                mCacheView.refreshPlatformStatus(cacheBean);
            }
        });
    }

    @Override
    public void receiveConfigError(final ConfigErrorBean configErrorBean) {
        mConveyInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                mCacheView.reportConfigError(configErrorBean);
            }
        });
    }

    @Override
    public void receiveConfigId(final String cid) {
        mConveyInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                mAppInfoView.setConfigId(cid);
            }
        });
    }

    @Override
    public void receiveLog(final LogBean logBean) {
        mConveyInfoHandler.post(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken when the runnable runs on the main thread, not when
                // receiveLog was called, and it is written into the caller's LogBean.
                logBean.setTime(sSimpleDateFormat.format(System.currentTimeMillis()));
                mLogView.addLog(logBean);
            }
        });
    }

    private void clickButton(int tag) {
        // The old tab gets a fixed white background and black text, not the builder's colours; the
        // new tab gets blue with white text. When the same tab is clicked again, both steps hit
        // the same button and it ends up highlighted.
        mButtons.get(mSelectButton).setBackgroundColor(Color.WHITE);
        mButtons.get(mSelectButton).setTextColor(Color.BLACK);
        mSelectButton = tag;
        mButtons.get(mSelectButton).setBackgroundColor(Color.parseColor("#2095F2"));
        mButtons.get(mSelectButton).setTextColor(Color.WHITE);

        switch (mSelectButton) {
            case BUTTON_TAG_CHECK:
                // The check tab runs its check on every selection, while the cache and log tabs
                // only swap their view in.
                clickCheckButton();
                break;
            case BUTTON_TAG_AD_CACHE: {
                updateUI(mCacheView.getView());
                break;
            }
            case BUTTON_TAG_CALL_LOG: {
                updateUI(mLogView.getView());
                break;
            }
            default:
                break;
        }
    }

    private void clickCheckButton() {
        Context context = mButtons.get(mSelectButton).getContext();
        // A parsed JSONObject takes priority over the string; with neither set, the check panel is
        // shown without running a check.
        if (mBuilder.jsonObject != null) {
            mCheckView.checkPackage(context, mBuilder.jsonObject);
        } else if (mBuilder.jsonObjectString != null) {
            mCheckView.checkPackage(context, mBuilder.jsonObjectString);
        }
        updateUI(mCheckView.getView());
    }

    private void updateUI(View view) {
        // Removing before adding keeps at most one panel under the app-info view; reselecting a
        // tab removes and re-adds the same view.
        if (currentView != null) {
            mInfoLayoutContain.removeView(currentView);
        }
        currentView = view;
        mInfoLayoutContain.addView(currentView);
    }

    @Override
    public void onShow() {
        super.onShow();
        // The window is added on the first show and again after each onDismiss; otherwise only its
        // visibility changes.
        if (isFirstShow) {
            mWindowManager.addView(infoLayout, mLayoutParams);
            isFirstShow = false;
        }

        infoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHide() {
        super.onHide();
        // The window stays attached while invisible, so the next onShow does not re-add it.
        infoLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // There is nothing to remove if the window has not been shown since construction or the
        // last dismiss; resetting the flag makes the next onShow add it again.
        if (isFirstShow) {
            return;
        }
        isFirstShow = true;
        mWindowManager.removeView(infoLayout);
    }

    @Override
    public boolean isShowing() {
        // Showing means attached and visible; a window that is attached but hidden reports false.
        return !isFirstShow && infoLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isControlLifeBySelf() {
        // Tells LifecycleManager to skip this view on activity resume; it still receives onDismiss
        // on every pause.
        return true;
    }
}
