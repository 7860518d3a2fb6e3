/*
 * Adapts a native ad SDK to the feed ad adapter contract. preload validates the request, stores
 * the block id, FeedAdParams, context and load listener, then posts SDK initialisation to the main
 * thread; on success loadAd configures and runs a single reused native handler. AdListener turns
 * each returned Campaign into a MintegralFeedAd, records it in mDataTable and posts the list to
 * the load listener, then asks the SDK to preload more. registerViewForInteraction shows a cached
 * media layout per Campaign and wires click tracking, and release drops both per-ad tables.
 * mStatusCode tracks load progress across these steps.
 */
package com.valretix.platform.feed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.nativex.view.MTGMediaView;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.out.NativeListener;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.ValretixFeedAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.AdError;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AdRequest;
import com.valretix.platform.mobvista.MTGAdManagerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 美天广告平台的信息流广告适配文件
 */

public class MTGFeedAdAdapter extends BaseFeedAdAdapter {

    private static final String TAG = "ValretixAds_MTGFeedAdAdapter";
    /**
     * Load progress: 0 before any request, 1 after preload accepts a request, 2 then 3 once a
     * success is delivered, and 4 when isIncludeOk fails or SDK init or loading reports an error.
     */
    private int mStatusCode = 0;


    private RequestCallback mInitSDKCallback;
    private MtgNativeHandler mNativeHandler;
    /**
     * Our own block id, used only in reports; the SDK is addressed with mThirdPartyBlockId.
     */
    private String mBlockId;
    private Context mContext;
    private FeedAdParams mFeedAdParams;
    private FeedAdInteractionListener mInteractionListener;

    /**
     * Both tables are keyed by the SDK's Campaign object, so lookups rely on its equals and
     * hashCode; entries stay until release removes them.
     */
    private Map<Object, FeedAdLayout> mFeedAdViewTable = new HashMap<>();
    private Map<Object, ValretixFeedAd> mDataTable = new HashMap<>();
    private FeedAdLoadListener mLoadListener;

    public MTGFeedAdAdapter(String solicitedPlatformName, String thirdPartyAppKey, String thirdPartyAppSecret, String thirdPartyBlockId) {
        super(solicitedPlatformName, thirdPartyAppKey, thirdPartyAppSecret, thirdPartyBlockId);
    }

    @Override
    public boolean isIncludeOk() {
        // We suppose that the integrate is always ok.
        return true;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public boolean isTimeout() {
        return false;
    }

    /**
     * Sends an event with the requesting platform name, a fixed DSP version and our block id;
     * callers pass codes such as 03 before a load and 04 on success.
     */
    public void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(mSolicitedPlatformName)
                .setDspVersion("9.2.0")
                .setBlockId(mBlockId);
        ReportHelper.getInstance().reportFeedAd(builder);

    }

    @Override
    public void preload(final Context context, AdRequest adRequest, final FeedAdLoadListener feedAdLoadListener) {

        // isIncludeOk always returns true here, so this branch only matters if it is overridden.
        if (!isIncludeOk()) {
            mStatusCode = 4;
            if (feedAdLoadListener != null) {
                feedAdLoadListener.onAdError(-1, "广告商接入异常");
            }
            return;
        }

        // Each invalid case reports ERROR_CODE_INVALID_ARGUMENTS and returns before any state is
        // stored, so mStatusCode stays unchanged.
        if (context == null || adRequest == null || TextUtils.isEmpty(adRequest.getOurBlockId()) || adRequest.getAdRequestParams() == null) {
            if (feedAdLoadListener != null) {
                feedAdLoadListener.onAdError(AdError.ERROR_CODE_INVALID_ARGUMENTS, "Invalid arguments.");
            }
            return;
        }

        Object requestParams = adRequest.getAdRequestParams();
        if (!(requestParams instanceof FeedAdParams)) {
            if (feedAdLoadListener != null) {
                feedAdLoadListener.onAdError(AdError.ERROR_CODE_INVALID_ARGUMENTS, "Invalid arguments.");
            }
            return;
        }

        // These fields are overwritten on every accepted preload, so a later preload redirects
        // callbacks of a still-running load to the new listener.
        mBlockId = adRequest.getOurBlockId();
        mFeedAdParams = (FeedAdParams) requestParams;
        mContext = context;
        mLoadListener = feedAdLoadListener;
        mStatusCode = 1;
        // Init completion continues with the load using the third-party block id; an init failure
        // goes straight to postAdLoadError, setting status 4.
        mInitSDKCallback = new RequestCallback() {
            @Override
            public void onComplete(Object... argv) {
                loadAd(context, mThirdPartyBlockId);
            }

            @Override
            public void onError(int code, String msg) {
                postAdLoadError(code, msg);
            }
        };

        // Initialize the SDK on the main thread
        postTask(new Runnable() {
            @Override
            public void run() {
                MTGAdManagerHolder.getInstance().doSDKInit(context, mThirdPartyAppSecret, mThirdPartyAppKey, mInitSDKCallback);
            }
        });
    }


    private void loadAd(Context context, String blockId) {
        LogUtil.i(TAG, "post load ad request-----> " + blockId);

        reportEvent("03");
        Map<String, Object> properties = MtgNativeHandler.getNativeProperties(blockId);
        properties.put("native_video_width", mFeedAdParams.getImageAcceptedWidth());
        properties.put("native_video_height", mFeedAdParams.getImageAcceptedHeight());
        properties.put("ad_num", mFeedAdParams.getAdCount());//请求广告的数量
        properties.put("videoSupport", true);
        // The properties are only applied when the handler is first built; later loads reuse that
        // handler and just call load again, so changed sizes or counts in a later request are not
        // passed to it.
        if (mNativeHandler == null) {
            mNativeHandler = new MtgNativeHandler(properties, context);
            mNativeHandler.setAdListener(new AdListener());
            mNativeHandler.setTrackingListener(new AdTrackingListener());
        }
        mNativeHandler.load();
    }

    /**
     * Builds a fresh property map for the SDK-level preload, reusing the stored params and the
     * third-party unit id, with layout type 0 and image preloading turned on.
     */
    private void preloadAgain() {
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, Object> map = new HashMap<>();
        map.put("layout_type", 0);
        map.put("native_video_width", mFeedAdParams.getImageAcceptedWidth());
        map.put("native_video_height", mFeedAdParams.getImageAcceptedHeight());
        map.put("ad_num", mFeedAdParams.getAdCount());//请求广告的数量
        map.put("unit_id", mThirdPartyBlockId);
        map.put("videoSupport", true);
        map.put("isPreloadImg", true);//加载高清大图
        sdk.preload(map);
    }

    /**
     * Called directly from onAdLoadError and the init callback, and through postTask for an empty
     * result, so it runs on whichever thread the caller uses.
     */
    private void postAdLoadError(int errorCode, String errMsg) {
        mStatusCode = 4;
        if (mLoadListener != null) {
            mLoadListener.onAdError(errorCode, errMsg);
        }
    }

    private void postAdLoadSuccess(List<ValretixFeedAd> valretixFeedAdList) {
        reportEvent("04");
        // Status 2 is set before the listener runs; the posted task in AdListener then sets 3
        // after it returns.
        mStatusCode = 2;
        if (mLoadListener != null) {
            mLoadListener.onAdLoaded(valretixFeedAdList);
        }
    }

    /**
     * Returns the cached layout when one exists, so each Campaign gets exactly one FeedAdLayout
     * until release; non-Campaign objects return null and are not cached.
     */
    public View getMediaView(Object thirdPartyFeedAd) {
        if (mFeedAdViewTable.containsKey(thirdPartyFeedAd)) {
            return mFeedAdViewTable.get(thirdPartyFeedAd);
        }

        if (thirdPartyFeedAd instanceof Campaign) {
            // Wrap the media view in a FeedAdLayout and cache it for this ad.
            FeedAdLayout feedAdLayout = new FeedAdLayout(mContext);
            MTGMediaView mtgMediaView = new MTGMediaView(mContext);
            // Config video param
            mtgMediaView.setAllowLoopPlay(false);
            // 是否支持全屏播放
            mtgMediaView.setIsAllowFullScreen(true);
            mtgMediaView.setAllowVideoRefresh(true);

            mtgMediaView.setNativeAd((Campaign) thirdPartyFeedAd);

            feedAdLayout.updateAdView(mtgMediaView);
            mFeedAdViewTable.put(thirdPartyFeedAd, feedAdLayout);
            return feedAdLayout;
        }
        return null;
    }

    private volatile Object mCurrentRegisteredFeedAd;

    /**
     * onAdShow fires only when a Campaign was registered without throwing and its ValretixFeedAd is
     * still in mDataTable. Any exception is logged, swallowed and suppresses onAdShow.
     */
    @Override
    public void registerViewForInteraction(ViewGroup listItemView, ViewGroup adContainer, List<View> clickInteractViews,
                                           List<View> creativeInteractViews, Object thirdPartyFeedAd, final FeedAdInteractionListener interactionListener) {
        LogUtil.d(TAG, "[MobVista] Register view for interaction, current item view is visible? " + isVisibleToUser(listItemView));

        this.mInteractionListener = interactionListener;
        boolean actualShowEventCallBacked = false;
        ValretixFeedAd valretixFeedAd = null;
        try {
            // Clearing first means a non-Campaign ad or a failure leaves the container empty.
            adContainer.removeAllViews(); // 必须首先清理之前的视图，保证无被遮挡的视图
            valretixFeedAd = mDataTable.get(thirdPartyFeedAd);

            if (thirdPartyFeedAd instanceof Campaign) {

                mCurrentRegisteredFeedAd = thirdPartyFeedAd;
                reportEvent("14");

                // On a repeated registration of the same Campaign the cached layout comes back, so
                // its media view is torn down with destory and bound to the Campaign again before
                // reuse.
                View mediaView = getMediaView(thirdPartyFeedAd);
                if (mediaView instanceof FeedAdLayout) {
                    View adView = ((FeedAdLayout) mediaView).getAdView();
                    if (adView instanceof MTGMediaView) {
                        // 重置复用的视图
                        ((MTGMediaView) adView).destory();
                        ((MTGMediaView) adView).setNativeAd((Campaign) thirdPartyFeedAd);
                    }
                    // The cached layout may still sit in an earlier container, so detach it first.
                    if (mediaView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mediaView.getParent()).removeView(mediaView);
                    }
                    adContainer.addView(mediaView);
                    LogUtil.i(TAG, "Add ad view to container. " + adContainer);
                    LogUtil.i(TAG, "Add ad view to container. " + mediaView);
                    LogUtil.i(TAG, "Add ad view to container. " + adView);

                } else {
                    LogUtil.d(TAG, "没有添加广告视图");
                }
                // Click and creative views are passed as one list together with the list item
                // view, so the SDK gets no distinction between them.
                List<View> viewList = new ArrayList<>();
                viewList.addAll(clickInteractViews);
                viewList.addAll(creativeInteractViews);
                mNativeHandler.registerView(listItemView, viewList, (Campaign) thirdPartyFeedAd);
                actualShowEventCallBacked = true;

            } else {
                LogUtil.d(TAG, "没有添加广告视图2");
            }


        } catch (Throwable e) {
            LogUtil.e(TAG, "An error occurred while registering the interactive view. -->" + e);
        } finally {
            if (actualShowEventCallBacked) {
                if (mInteractionListener != null && valretixFeedAd != null) {
                    mInteractionListener.onAdShow(valretixFeedAd);
                } else {
                    LogUtil.e(TAG, "展示事件回传失败，ValretixFeedAd==null?" + (valretixFeedAd == null));
                }
            }
        }
    }

    /**
     * Null is ignored. After release, callbacks for this Campaign find no ValretixFeedAd and only
     * log.
     */
    @Override
    public void release(Object thirdPartyFeedAd) {
        if (thirdPartyFeedAd != null) {
            mFeedAdViewTable.remove(thirdPartyFeedAd);
            mDataTable.remove(thirdPartyFeedAd);
        }
    }

    /**
     * Receives SDK load and click events; results map back to the caller through mDataTable and
     * the stored listeners.
     */
    private class AdListener implements NativeListener.NativeAdListener {

        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            // A null or empty list is posted as ERROR_CODE_NO_AD; otherwise each campaign is
            // wrapped and stored before the list is handed over.
            if (list != null && list.size() > 0) {
                final List<ValretixFeedAd> adList = new ArrayList<>();
                for (Campaign campaign : list) {
                    MintegralFeedAd mintegralFeedAd = new MintegralFeedAd(MTGFeedAdAdapter.this, campaign);
                    LogUtil.d(TAG, "" + campaign.getType());
                    mDataTable.put(campaign, mintegralFeedAd);
                    adList.add(mintegralFeedAd);
                }
                // preloadAgain is called right after posting, without waiting for the listener to
                // run.
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        postAdLoadSuccess(adList);
                        mStatusCode = 3;
                    }
                });
                preloadAgain();
            } else {
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        postAdLoadError(AdError.ERROR_CODE_NO_AD, "No AD ready.");
                    }
                });
            }
        }

        @Override
        public void onAdLoadError(String msg) {
            LogUtil.d(TAG, "本次加载失败：" + msg);
            // Not posted, unlike the empty-list case, so the listener runs on the thread that
            // delivered this callback.
            postAdLoadError(AdError.ERROR_CODE_NO_AD, msg);
        }

        @Override
        public void onAdClick(Campaign campaign) {
            LogUtil.d(TAG, "广告被点击：" + campaign.getAppName() + ", ID=" + campaign.getId());
            reportEvent("06");
            ValretixFeedAd valretixFeedAd = mDataTable.get(campaign);
            // The click goes to the most recently set interaction listener, whichever ad
            // registered it.
            if (mInteractionListener != null && valretixFeedAd != null) {
                mInteractionListener.onAdClicked(valretixFeedAd);
            } else {
                LogUtil.e(TAG, "点击事件回传失败，ValretixFeedAd==null?" + (valretixFeedAd == null));
            }
        }

        public void onAdFramesLoaded(List<Frame> list) {
            Log.e("tag_valretix", "onAdFramesLoaded: " + list.size());
        }

        @Override
        public void onLoggingImpression(int i) {
            LogUtil.d(TAG, "广告展示: " + i);
            // Impressions from the SDK only produce a report event; the interaction listener's
            // onAdShow comes from registerViewForInteraction instead.
            reportEvent("05");
        }
    }

    /**
     * Static and stateless: each tracking callback only logs or does nothing, so download and
     * redirection progress is not forwarded to any listener.
     */
    private static class AdTrackingListener implements NativeListener.NativeTrackingListener {

        @Override
        public void onDismissLoading(Campaign campaign) {
        }

        @Override
        public void onDownloadFinish(Campaign campaign) {
            Log.e("tag_valretix", "finish---");
        }

        @Override
        public void onDownloadProgress(int progress) {
            Log.e("tag_valretix", "progress----" + progress);
        }

        @Override
        public void onDownloadStart(Campaign campaign) {
            Log.e("tag_valretix", "start---");
        }

        @Override
        public void onFinishRedirection(Campaign campaign, String url) {
            Log.e("tag_valretix", "onFinishRedirection---" + url);
        }

        @Override
        public boolean onInterceptDefaultLoadingDialog() {
            // Returning false leaves the SDK's default loading dialog in place.
            return false;
        }

        @Override
        public void onRedirectionFailed(Campaign campaign, String url) {
            Log.e("tag_valretix", "onRedirectionFailed---");
        }

        @Override
        public void onShowLoading(Campaign campaign) {

        }

        @Override
        public void onStartRedirection(Campaign campaign, String url) {
            Log.e("tag_valretix", "onStartRedirection---");
        }

    }
}
