package com.valretix.listener;

import com.valretix.adutil.parser.NativeAdBean;

/**
 * Told when the images of a native ad have been downloaded, or could not be.
 */
public interface NativeDownloadListener {

    void onDownloadSucceeded(NativeAdBean bean);

    void onDownloadFailed(NativeAdBean bean);
}
