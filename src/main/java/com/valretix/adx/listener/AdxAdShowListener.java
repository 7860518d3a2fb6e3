/*
 * Callbacks that report video and HTML display events for one ad, each passing the AdInfo being
 * shown so the receiver knows which ad fired.
 */
package com.valretix.adx.listener;

import com.valretix.adutil.parser.AdData.AdInfo;

/**
 * 广告展示事件监听
 */
public interface AdxAdShowListener {
    void onVideoStart(AdInfo adInfo);

    void onVideoOver(AdInfo adInfo);

    void onVideoReward(AdInfo adInfo);

    void onVideoClick(AdInfo adInfo);

    void onHtmlStart(AdInfo adInfo);

    void onHtmlEnd(AdInfo adInfo);

    void onHtmlClick(AdInfo adInfo);

    void onVideoReview(AdInfo adInfo);

    void onPlayFailed(AdInfo adInfo);
}
