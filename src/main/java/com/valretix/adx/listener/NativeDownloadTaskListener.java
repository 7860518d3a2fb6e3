package com.valretix.adx.listener;

import com.valretix.adutil.parser.NativeAdBean;

/**
 * Reports whether a native ad's download finished, with its block id and ad type.
 */
public interface NativeDownloadTaskListener {

    void onDownLoadSucceed(NativeAdBean bean, String ourBlockId, String adType);

    void onDownLoadFailure(NativeAdBean bean, String ourBlockId, String adType);
}
