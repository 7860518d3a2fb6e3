/*
 * Opens the destination of a clicked ad, choosing between a deep link, an in-app browser overlay,
 * the app market, the system browser or an APK download service. jump is the entry point: it
 * checks the ad, tries the deep link when the target package is installed, and otherwise switches
 * on the ad's jump type, reporting the browser and market branches through AdxReportHelper first.
 * initWebView builds the in-app browser on the activity's UI thread and lays it over the window's
 * DecorView. Closing that browser sends a local broadcast and calls an optional listener.
 * startDownloadApk asks the user before downloading over mobile data.
 */
package com.valretix.adutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ToastUtil;

public class JumpHelper {

    private static final String TAG = "ValretixAds_JumpHelper";

    /**
     * 跳转类型
     */
    // 静默下载
    private static final int JUMP_TYPE_SLIENT_DOWNLOAD = 0;
    // 跳转应用商店
    private static final int JUMP_TYPE_APP_STORE = 1;
    // 跳转系统浏览器
    private static final int JUMP_TYPE_SYSTEM_BROWSER = 2;
    // 应用内部webview
    public static final int JUMP_TYPE_DIY_BROWSER = 3;
    // 通知栏下载
    private static final int JUMP_TYPE_NOTIFICATION = 7;

    /**
     * 内部浏览器关闭时发送的广播 action
     */
    public static final String ACTION_JUMP_CHANGE = "action_jump_change";

    /**
     * volatile makes the instance written inside the lock visible to threads that read it outside
     * the lock in getInstance.
     */
    private static volatile JumpHelper sInstance;

    private JumpHelper() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static JumpHelper getInstance() {
        if (null == sInstance) {
            synchronized (JumpHelper.class) {
                if (null == sInstance) {
                    sInstance = new JumpHelper();
                }
            }
        }
        return sInstance;
    }


    public void jump(Activity activity, final AdData.AdInfo adInfo, String refer) {
        // Same as the four-argument form, with no close listener.
        jump(activity, adInfo, refer, null);
    }

    public void jump(Activity activity, final AdData.AdInfo adInfo, String refer, JumpListener listener) {
        // A null activity or ad is ignored without any log.
        if (null == activity || null == adInfo) {
            return;
        }
        // An empty target URL stops here even when a deep link is present, so a deep link only
        // runs for an ad that also carries a target URL.
        if (TextUtils.isEmpty(adInfo.getBasicInfo().getTargetUrl())) {
            LogUtil.d(TAG, "target url is null");
            return;
        }
        // Later branches start activities from the application context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK, hence that flag on each intent.
        final Context appContext = activity.getApplicationContext();

        // 如果应用已安装，优先调用deep link 协议
        if (!TextUtils.isEmpty(adInfo.getBasicInfo().getDeepLink()) && ContextUtil.isApplicationInstalled(appContext, adInfo.getBasicInfo().getPackageName())) {
            LogUtil.d(TAG, "deepLinkUri-->" + adInfo.getBasicInfo().getDeepLink());
            // If no app handles the deep link, the error is only logged and the target URL is not
            // tried instead.
            try {
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(adInfo.getBasicInfo().getDeepLink()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                LogUtil.e(TAG, "not found support this protocol:" + adInfo.getBasicInfo().getDeepLink());
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(adInfo.getBasicInfo().getTargetUrl())) {
            // The browser and market branches each send their own code to AdxReportHelper before
            // acting. An unknown jump type does nothing.
            switch (adInfo.getBasicInfo().getJumpType()) {
                case JUMP_TYPE_DIY_BROWSER:
                    AdxReportHelper.report(adInfo, refer, "11");
                    initWebView(activity, getContentView(activity), adInfo, listener);
                    break;
                case JUMP_TYPE_APP_STORE:
                    AdxReportHelper.report(adInfo, refer, "12");
                    try {
                        // In this branch the target URL field carries an app package id, not a web
                        // address.
                        String marketUrl = "market://details?id=" + adInfo.getBasicInfo().getTargetUrl();
                        LogUtil.d(TAG, "jump to application market： " + marketUrl);
                        appContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(marketUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException anf) {
                        anf.printStackTrace();
                        // When no market app handles the link, the same id is opened as a Play
                        // Store web page instead.
                        appContext.startActivity(new Intent(
                                        "android.intent.action.VIEW",
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + adInfo.getBasicInfo().getTargetUrl()))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        );
                    }
                    break;
                // Both download types share one path and skip the report call.
                case JUMP_TYPE_SLIENT_DOWNLOAD:
                case JUMP_TYPE_NOTIFICATION:
                    startDownloadApk(activity, adInfo);
                    break;
                case JUMP_TYPE_SYSTEM_BROWSER:
                    AdxReportHelper.report(adInfo, refer, "10");
                    // Any failure to open the browser is printed and otherwise ignored.
                    try {
                        appContext.startActivity(new Intent(
                                        "android.intent.action.VIEW",
                                        Uri.parse(adInfo.getBasicInfo().getTargetUrl()))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 初始化webview
     *
     * @param contentView ContentView，添加webview
     * @param adInfo      广告信息
     */
    private void initWebView(Activity activity, final ViewGroup contentView,
                             final AdData.AdInfo adInfo, final JumpListener listener) {

        final Context appContext = activity.getApplicationContext();
        // The layout is created here but filled on the UI thread, and the close listener later
        // removes this same instance from the content view.
        final RelativeLayout layout = new RelativeLayout(appContext);
        // runOnUiThread builds and attaches the views on the UI thread, whichever thread called
        // jump.
        activity.runOnUiThread(new Runnable() {
            @SuppressLint({"SetJavaScriptEnabled"})
            @Override
            public void run() {
                RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                // 居中
                rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.setBackgroundColor(Color.WHITE);

                EditText editText = new EditText(appContext);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                editText.setLines(1);
                // An id is needed so the WebView can be placed below this field with the BELOW
                // rule.
                editText.setId(android.R.id.edit);
                // The field only displays the target URL. The WebView loads the URL from the ad,
                // not what is typed here.
                editText.setText(adInfo.getBasicInfo().getTargetUrl());
                editText.setTextColor(Color.BLACK);
                layout.addView(editText, lp);

                final WebView normalWebView = new WebView(appContext);
                normalWebView.requestFocus();
                WebSettings webSettings = normalWebView.getSettings();
                webSettings.setSupportZoom(true);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                // A plain WebViewClient keeps page navigation inside this WebView instead of
                // handing links to another app.
                normalWebView.setWebViewClient(new WebViewClient());
                RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                webLayoutParams.addRule(RelativeLayout.BELOW, editText.getId());
                layout.addView(normalWebView, webLayoutParams);
                normalWebView.loadUrl(adInfo.getBasicInfo().getTargetUrl());

                // 返回按钮
                Button closeButton = new Button(appContext);
                closeButton.setText("返回");
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeButton.setId(android.R.id.button3);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The overlay is removed before the WebView is destroyed, so a detached
                        // view is torn down. The local broadcast is sent before the listener runs.
                        contentView.removeView(layout);
                        normalWebView.destroy();
                        // 发送广播
                        LocalBroadcastManager broadcastManager =
                                LocalBroadcastManager.getInstance(appContext);
                        Intent intent = new Intent(ACTION_JUMP_CHANGE);
                        broadcastManager.sendBroadcast(intent);
                        if (null != listener) {
                            listener.onBrowserClose();
                        }
                    }
                });
                layout.addView(closeButton, lp2);

                // 把webview添加到contentview中
                FrameLayout.LayoutParams flLayoutParam = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                // The DecorView is a FrameLayout, so match-parent FrameLayout params make the
                // overlay cover the whole window.
                contentView.addView(layout, flLayoutParam);
            }
        });
    }

    /**
     * 启动服务下载apk
     */
    private void startDownloadApk(Activity activity, final AdData.AdInfo adInfo) {
        final Context appContext = activity.getApplicationContext();
        // 1: wifi, 0: 移动网络
        if (1 == ContextUtil.getNetworkTypeInt(appContext)) {
            appContext.startService(
                    new Intent(appContext, ApkDownloadService.class)
                            .putExtra("extra_adinfo", adInfo)
            );
        } else if (0 == ContextUtil.getNetworkTypeInt(appContext)) {
            // The dialog is built on the activity rather than the application context, because a
            // dialog needs an activity window. It cannot be cancelled by back or an outside touch,
            // so the user must press one of the two buttons.
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle("警告")
                    .setMessage("当前网络环境为移动网络，下载需要消耗流量，是否继续下载？")
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Confirming starts the same service with the same extra as the Wi-Fi
                            // path.
                            appContext.startService(
                                    new Intent(appContext, ApkDownloadService.class)
                                            .putExtra("extra_adinfo", adInfo)
                            );
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else {
            ToastUtil.makeShortToast(appContext, "network error");
        }
    }

    /**
     * 获取 contentview（DecorView）
     *
     * @return contentview
     */
    private ViewGroup getContentView(Activity activity) {
        // Returns the window's root view, so an overlay added to it sits above the whole activity
        // layout.
        return (ViewGroup) activity.getWindow().getDecorView();
    }
}
