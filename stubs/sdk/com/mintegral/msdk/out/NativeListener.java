/*
 * Stand-in for Mintegral's NativeListener (the real SDK cannot be had here): holds the callbacks of
 * MtgNativeHandler; not the real SDK.
 */
package com.mintegral.msdk.out;

import java.util.List;

public class NativeListener {

    public interface NativeAdListener {

        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdClick(Campaign campaign);

        void onLoggingImpression(int adSourceType);
    }

    public interface NativeTrackingListener {

        void onDismissLoading(Campaign campaign);

        void onDownloadFinish(Campaign campaign);

        void onDownloadProgress(int progress);

        void onDownloadStart(Campaign campaign);

        void onFinishRedirection(Campaign campaign, String url);

        boolean onInterceptDefaultLoadingDialog();

        void onRedirectionFailed(Campaign campaign, String url);

        void onShowLoading(Campaign campaign);

        void onStartRedirection(Campaign campaign, String url);
    }
}
