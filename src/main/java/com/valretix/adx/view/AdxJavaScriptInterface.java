/*
 * Bridge object whose @JavascriptInterface methods let script in a WebView trigger replay, close
 * and download; each call is forwarded to the listener given at construction.
 */
package com.valretix.adx.view;

import android.webkit.JavascriptInterface;

import com.valretix.adx.listener.AdxJavaScriptListener;

public class AdxJavaScriptInterface {
    private static final String TAG = "ValretixAds_AdxJavaScriptInterface";

    private AdxJavaScriptListener mJavaScriptListener;

    public AdxJavaScriptInterface(AdxJavaScriptListener listener) {
        this.mJavaScriptListener = listener;
    }

    @JavascriptInterface
    public void replay() {
        // Calls are dropped when no listener was supplied; bridge methods run on the WebView's
        // JavaScript thread, not the UI thread.
        if (null != mJavaScriptListener) {
            mJavaScriptListener.onVideoReplay();
        }
    }

    @JavascriptInterface
    public void close() {
        if (null != mJavaScriptListener) {
            mJavaScriptListener.onAdClose();
        }
    }

    @JavascriptInterface
    public void download() {
        if (null != mJavaScriptListener) {
            mJavaScriptListener.onDownloadClick();
        }
    }
}
