/*
 * Receives replay, close and download actions forwarded from web page script.
 */
package com.valretix.adx.listener;

public interface AdxJavaScriptListener {
    void onVideoReplay();

    void onAdClose();

    void onDownloadClick();
}
