package com.valretix.adx.listener;

import com.valretix.adutil.parser.NativeAdBean;

/**
 * Reports whether a native ad's download finished, with its icon and image file names.
 */
public interface NativeDownloadTaskListener {

    void onDownLoadSucceed(NativeAdBean bean, String iconFileName, String imageFileName);

    void onDownLoadFailure(NativeAdBean bean, String iconFileName, String imageFileName);
}
