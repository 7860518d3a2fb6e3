/*
 * Shows a splash ad by loading a local HTML template into a full-size WebView placed in the
 * caller's view group, then pushing the ad's data into the page once it has nearly finished
 * loading. showSplash stores the listener and block id, builds the WebView with its two clients
 * and a JavaScript bridge, and then loads the template's index.html or reports a failure. The
 * chrome client watches load progress and, the first time a load reaches 95, posts a setData call
 * with JSON built from the ad bean and reports the ad as presented. Close, click and skip calls
 * from the page travel through the bridge to the same listener. The two clients share the
 * oneLoadProcessFinished flag: the web client clears it on navigation so that the next page gets
 * its data too.
 */
package com.valretix.platform.splashnative;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.common.utils.FileUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.inteface.NativeJavaScriptInterface;
import com.valretix.listener.SplashAdListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashNativeView {
    private static final String TAG = "ValretixAds_SplashNativeView";
    private static final String JS_INTERFACE_NAME = "ValretixVideoNativeObject";

    private WebView mWebView;
    private SplashAdListener mSplashAdListener;
    private WeakReference<Activity> mActivity;
    /**
     * Set by the chrome client once data has been injected for the current load and cleared by the
     * web client on navigation, because progress callbacks repeat and setData must run only once
     * per load.
     */
    private volatile boolean oneLoadProcessFinished;
    /**
     * Sent as the first argument of the failure, dismiss, click and present callbacks, while
     * onResume passes null instead.
     */
    private String mOurBlockId = ""; // 代码位id

    private boolean isPause;
    private boolean isFinish;

    /**
     * The WebView is created and added to rootView before the template is looked up, so it stays
     * in the layout even when the failure callback fires. nativeAdBean must be non-null because
     * its ourBlockId is read first.
     */
    public void showSplash(Activity activity, ViewGroup rootView, NativeAdBean nativeAdBean,
                           String adHtmlTemplateFile, String countdownTime, String score,
                           String actionText, SplashAdListener splashAdListener) {
        mOurBlockId = nativeAdBean.ourBlockId;
        mSplashAdListener = splashAdListener;

        // A weak reference means this view does not keep the activity alive.
        mActivity = new WeakReference<>(activity);
        setupWebView(activity, rootView, nativeAdBean, countdownTime, score, actionText);
        File indexFile = findHtmlIndexFile(adHtmlTemplateFile);
        if (null != indexFile) {
            mWebView.loadUrl("file://" + indexFile.getPath());
        } else if (null != mSplashAdListener) {
            mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "The local " +
                    "splash ad template file is damaged.");
        }
    }

    /**
     * Returns the first entry named exactly "index.html", in the order listFilesInDir gives them.
     * The match is case-sensitive, so "Index.html" is not found. The result is null when the list
     * is null, empty or has no match.
     */
    private File findHtmlIndexFile(String adHtmlTemplateFile) {
        List<File> fileList = FileUtil.listFilesInDir(new File(adHtmlTemplateFile), true);

        if (null != fileList && fileList.size() >= 1) {
            File indexFile = null;
            for (int i = 0; i < fileList.size(); i++) {
                if ("index.html".equals(fileList.get(i).getName())) {
                    indexFile = fileList.get(i);
                    break;
                }
            }
            return indexFile;
        }

        return null;
    }

    /**
     * Clients and the bridge are attached here, before showSplash calls loadUrl, so the first page
     * load is already observed. JavaScript must be on for setData and the bridge to work. The wide
     * viewport and overview mode make the page fit the view width, and zoom and scroll bars are
     * turned off.
     */
    @NonNull
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Activity activity, ViewGroup rootView, NativeAdBean nativeAdBean,
                              String countdownTime, String score, String actionText) {
        mWebView = new WebView(activity);
        mWebView.requestFocus();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        // layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // white background
        mWebView.setBackgroundColor(Color.WHITE);

        // assign instance
        mWebView.setWebViewClient(new SimpleWebClient(nativeAdBean, countdownTime, score, actionText));
        // Both clients receive the same ad values, but only the chrome client uses them, when it
        // builds the injected data.
        mWebView.setWebChromeClient(new SimpleWebChromeClient(nativeAdBean, countdownTime, score, actionText));

        // interaction interface
        addJavaScript();

        // The view is added last with MATCH_PARENT in both directions, so it covers rootView.
        rootView.addView(mWebView, params);
    }

    @SuppressLint("AddJavascriptInterface")
    private void addJavaScript() {
        // Each callback forwards to the splash listener only when one is set. A close is reported
        // as COMPLETED, and a skip passes on the time value the page supplied.
        JavaScript mJavaScript = new JavaScript(new NativeJavaScriptInterface() {

            @Override
            public void onClose() {
                LogUtil.d(TAG, "onClose");
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
                }
            }

            @Override
            public void onClick() {
                LogUtil.d(TAG, "onClick");
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsClick(mOurBlockId);
                }
            }

            @Override
            public void onSkip(long timeMillis) {
                LogUtil.d(TAG, "onSkip:" + timeMillis);
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdSkip(timeMillis);
                }
            }
        });

        // Page scripts reach the bridge under this global name, and only the methods marked
        // @JavascriptInterface can be called from them.
        mWebView.addJavascriptInterface(mJavaScript, JS_INTERFACE_NAME);
    }

    class SimpleWebClient extends WebViewClient {
        private String time;
        private String score;
        private NativeAdBean nativeAdBean;
        private String actionText;

        SimpleWebClient(NativeAdBean bean, String time, String score, String actionText) {
            nativeAdBean = bean;
            this.time = time;
            this.score = score;
            this.actionText = actionText;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Clearing the flag lets the next page receive setData once its progress reaches 95
            // again. The default result is false, so the WebView loads the URL itself.
            oneLoadProcessFinished = false;
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // This is the request-based variant used on newer API levels, and it resets the flag
            // in the same way.
            oneLoadProcessFinished = false;
            return super.shouldOverrideUrlLoading(webView, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    class SimpleWebChromeClient extends WebChromeClient {
        private NativeAdBean nativeAdBean;
        private String time;
        private String score;
        private String actionText;

        SimpleWebChromeClient(NativeAdBean bean, String time, String score, String actionText) {
            this.nativeAdBean = bean;
            this.time = time;
            this.score = score;
            this.actionText = actionText;
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            LogUtil.e(TAG, "new progress : " + newProgress);
            // The threshold is 95 rather than 100. Progress steps of 10, 60, 96 and 100 inject at
            // 96, and the flag then blocks the call at 100. If a load never reaches 95, setData
            // never runs and onAdsPresent never fires.
            if (!oneLoadProcessFinished && newProgress >= 95) {
                oneLoadProcessFinished = true;

                // Posting puts the injection on the view's UI-thread queue, so it runs after this
                // progress callback returns.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = createNativeData(nativeAdBean, score, time, actionText);

                            LogUtil.v(TAG, "jsonObject: " + jsonObject.toString());
                            // JSONObject.toString gives a JavaScript object literal, so the call
                            // reads javascript:setData({"title":"T","time":"5",...}).
                            mWebView.loadUrl("javascript:setData(" + jsonObject + ")");

                            // The present callback fires only after the data is injected. A
                            // JSONException skips it and sends no failure callback.
                            if (null != mSplashAdListener) {
                                mSplashAdListener.onAdsPresent(mOurBlockId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }

    /**
     * These keys must match what the template's setData reads. "action" carries actionText. A
     * null value makes JSONObject.put remove the key, so fields without a value are left out.
     */
    @NonNull
    private JSONObject createNativeData(NativeAdBean nativeAdBean, String score, String time, String actionText)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("imageUrl", nativeAdBean.imageUrl);
        jsonObject.put("iconUrl", nativeAdBean.iconUrl);
        jsonObject.put("title", nativeAdBean.title);
        jsonObject.put("desc", nativeAdBean.desc);
        jsonObject.put("score", score);
        jsonObject.put("time", time);
        jsonObject.put("platform", nativeAdBean.platformName);

        jsonObject.put("action", actionText);
        // The "own" keys take the bean's icon, appName and appDesc fields, which are separate from
        // iconUrl, title and desc above.
        jsonObject.put("ownIconUrl", nativeAdBean.icon);
        jsonObject.put("ownAppName", nativeAdBean.appName);
        jsonObject.put("ownAppDesc", nativeAdBean.appDesc);

        // The colour components are passed through unchanged for the template to use.
        jsonObject.put("red", nativeAdBean.red);
        jsonObject.put("green", nativeAdBean.green);
        jsonObject.put("blue", nativeAdBean.blue);
        return jsonObject;
    }

    public void onPause() {
        isPause = true;
    }

    public void onResume() {
        // This reports SKIPPED with a null block id, and only when isFinish is true.
        if (isFinish && null != mSplashAdListener) {
            mSplashAdListener.onAdsDismissed(null, ValretixAds.FinishState.SKIPPED);
        }
    }

    public void onDestroy() {

    }

    /**
     * 封装的 js 接口
     */
    public class JavaScript {

        /**
         * Bridge methods are called on a WebView background thread rather than the UI thread, so
         * the listener callbacks they trigger run off the UI thread. A null interface makes every
         * call a no-op.
         */
        private NativeJavaScriptInterface mNativeJavaScriptInterface;

        public JavaScript(NativeJavaScriptInterface nativeJavaScriptInterface) {
            mNativeJavaScriptInterface = nativeJavaScriptInterface;
        }

        /**
         * 倒计时结束，关闭广告
         * 点击关闭按钮，关闭广告
         */
        @JavascriptInterface
        public void onClose() {
            if (null != mNativeJavaScriptInterface) {
                mNativeJavaScriptInterface.onClose();
            }
        }


        /**
         * 点击了落地页
         */
        @JavascriptInterface
        public void onClick() {
            if (null != mNativeJavaScriptInterface) {
                mNativeJavaScriptInterface.onClick();
            }
        }

        /**
         * 跳过时调用
         *
         * @param time 时间
         */
        @JavascriptInterface
        public void onSkip(long time) {
            // The page's numeric argument arrives converted to a long and is forwarded unchanged.
            if (null != mNativeJavaScriptInterface) {
                mNativeJavaScriptInterface.onSkip(time);
            }
        }
    }
}
