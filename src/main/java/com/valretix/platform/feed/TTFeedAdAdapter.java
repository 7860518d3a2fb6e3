/*
 * Loads feed ads through the ad SDK and adapts them to the feed-ad interface. preload checks the
 * request, stores the context, params and listener, and posts a task that gets the shared ad
 * manager, creates the native loader and calls loadAd. Each loaded SDK ad is wrapped in a
 * TTFeedAdWrapper, indexed in mDataTable by the SDK ad, and delivered to the load listener in a
 * posted task. When a wrapper registers its view, a FeedAdLayout for that SDK ad is built or
 * reused from mFeedAdViewTable and placed in the container, and SDK click and show callbacks are
 * reported and forwarded to the interaction listener. mStatusCode moves from 1 (accepted) to 2
 * (ads received) to 3 (delivered), or to 4 on any failure.
 */
package com.valretix.platform.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.ValretixFeedAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.core.AdError;
import com.valretix.core.bean.AdRequest;
import com.valretix.platform.toutiao.ToutiaoManagerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description : 头条信息流广告平台适配器
 */
public class TTFeedAdAdapter extends BaseFeedAdAdapter {

    private static final String TAG = "ValretixAds_TTFeedAdAdapter";

    private Context mContext;
    private TTAdManager ttAdManager;
    private TTAdNative mTTAdNative;
    private String mBlockId;
    /**
     * Stays 0 until preload runs; every failure path sets it to 4.
     */
    private int mStatusCode = 0;

    private FeedAdParams mFeedAdParams;
    private FeedAdLoadListener mLoadListener;
    /**
     * One field shared by every ad from this adapter, so the most recent
     * registerViewForInteraction call decides which listener receives callbacks for all ads
     * registered earlier as well.
     */
    private FeedAdInteractionListener mInteractionListener;
    /**
     * Keyed by the SDK ad object, the same token the wrapper passes in. Entries remain until
     * release is called for that token.
     */
    private Map<Object, FeedAdLayout> mFeedAdViewTable = new HashMap<>();
    /**
     * Maps each SDK ad to its wrapper, so interaction callbacks can report the wrapper the app
     * holds rather than the raw SDK ad.
     */
    private Map<Object, ValretixFeedAd> mDataTable = new HashMap<>();

    /**
     * Construct method
     *
     * @param solicitedPlatformName solicited platform name
     * @param thirdPartyAppKey      third-party app key
     * @param thirdPartyAppSecret   third-party app secret
     * @param thirdPartyBlockId     third-party block id
     */
    public TTFeedAdAdapter(String solicitedPlatformName, String thirdPartyAppKey, String thirdPartyAppSecret, String thirdPartyBlockId) {
        super(solicitedPlatformName, thirdPartyAppKey, thirdPartyAppSecret, thirdPartyBlockId);
    }

    @Override
    public boolean isIncludeOk() {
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

    @Override
    public void preload(Context context, AdRequest adRequest, FeedAdLoadListener listener) {
        if (!isIncludeOk()) {
            mStatusCode = 4;
            LogUtil.e(TAG, "preload: 广告商穿山甲接入异常");
            if (null != listener) {
                listener.onAdError(-1, "广告商穿山甲接入异常");
            }
            return;
        }
        // Each rejected request sets status 4. A null listener simply receives no error.
        if (context == null
                || adRequest == null || TextUtils.isEmpty(adRequest.getOurBlockId())
                || adRequest.getAdRequestParams() == null) {
            mStatusCode = 4;
            if (null != listener) {
                listener.onAdError(AdError.ERROR_CODE_INVALID_ARGUMENTS, "Invalid arguments.");
            }
            return;
        }

        // Only FeedAdParams are accepted. Any other params type falls through to the
        // invalid-arguments error at the end.
        Object params = adRequest.getAdRequestParams();
        if (params instanceof FeedAdParams) {
            // mBlockId is our block id and is used only in event reports. The SDK request uses
            // mThirdPartyBlockId from the constructor.
            mBlockId = adRequest.getOurBlockId();
            mFeedAdParams = (FeedAdParams) params;
            mContext = context;
            mLoadListener = listener;
            mStatusCode = 1;
            postTask(new Runnable() {
                @Override
                public void run() {
                    // The manager and the native loader get the application context, but the
                    // permission request gets the context passed to preload.
                    ttAdManager = ToutiaoManagerHolder.getInstance(mThirdPartyAppKey, PackageUtil.getAppName(mContext.getApplicationContext()), mContext.getApplicationContext());
                    if (ttAdManager != null) {
                        mTTAdNative = ttAdManager.createAdNative(mContext.getApplicationContext());
                        ttAdManager.requestPermissionIfNecessary(mContext);
                        loadAd();
                    } else {
                        // A null manager ends the load as a failure with a platform-unavailable
                        // error. In this case loadAd is never called.
                        mStatusCode = 4;
                        if (null != mLoadListener) {
                            mLoadListener.onAdError(AdError.ERROR_CODE_AD_PLATFORM_UNAVAILABLE, "Ad platform is not available.");
                        }
                    }
                }
            });
            return;
        }
        mStatusCode = 4;
        if (null != listener) {
            listener.onAdError(AdError.ERROR_CODE_INVALID_ARGUMENTS, "Invalid arguments.");
        }
    }

    /**
     * Relies on mFeedAdParams and mTTAdNative, which are set only in preload's posted task, so it
     * must run after them.
     */
    private void loadAd() {
        LogUtil.i(TAG, "post load ad request----->" + mThirdPartyBlockId);
        // Reported before the SDK request. "04" follows a non-empty result, "14" a registration,
        // "05" a show and "06" a click.
        reportEvent("03");
        // Clamps the requested count to 0..3. For example, 5 becomes 3 and -2 becomes 0.
        int adCount = mFeedAdParams.getAdCount();
        if (adCount <= 0) {
            adCount = 0;
        } else if (adCount > 3) {
            adCount = 3;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mThirdPartyBlockId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(mFeedAdParams.getImageAcceptedWidth(),
                        mFeedAdParams.getImageAcceptedHeight())
                .setAdCount(adCount)
                .build();
        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int i, String s) {
                // The SDK's own code and message are only logged; the listener always receives the
                // generic no-ad error.
                LogUtil.e(TAG, "Load ads error, code=" + i + ", message=" + s);
                mStatusCode = 4;
                if (null != mLoadListener) {
                    mLoadListener.onAdError(AdError.ERROR_CODE_NO_AD, "No AD ready.");
                }
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // A null or empty list is treated like a load error: status 4 and the same no-ad
                // error.
                if (list == null || list.isEmpty()) {
                    LogUtil.e(TAG, "Load ads error, code=1001, message=返回数据为空");
                    mStatusCode = 4;
                    if (null != mLoadListener) {
                        mLoadListener.onAdError(AdError.ERROR_CODE_NO_AD, "No AD ready.");
                    }
                    return;
                }
                mStatusCode = 2;
                reportEvent("04");
                final List<ValretixFeedAd> formattedADList = new ArrayList<>();
                for (TTFeedAd fad : list) {
                    // Each wrapper holds this adapter and the SDK ad, so its registerView and
                    // release come back here with that SDK ad as the key.
                    ValretixFeedAd ttFeedAd = new TTFeedAdWrapper(TTFeedAdAdapter.this, fad);
                    mDataTable.put(fad, ttFeedAd);
                    formattedADList.add(ttFeedAd);
                }
                // Delivery runs as a separate posted task, and status 3 is set only after
                // onAdLoaded returns.
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mLoadListener) {
                            mLoadListener.onAdLoaded(formattedADList);
                        }
                        mStatusCode = 3;
                    }
                });
            }
        });
    }

    /**
     * Returns the cached layout for a known token after refreshing it, or builds, fills and caches
     * a new one for an SDK feed ad. Any other token yields null. New layouts use mContext, which
     * is set in preload.
     */
    public View getMediaView(Object token) {
        if (mFeedAdViewTable.containsKey(token)) {
            FeedAdLayout feedAdLayout = mFeedAdViewTable.get(token);
            updateFeedAdLayout((TTFeedAd) token, feedAdLayout);
            return feedAdLayout;
        } else {
            if (token instanceof TTFeedAd) {
                FeedAdLayout feedAdLayout = new FeedAdLayout(mContext);
                updateFeedAdLayout((TTFeedAd) token, feedAdLayout);
                mFeedAdViewTable.put(token, feedAdLayout);
                return feedAdLayout;
            }
        }
        return null;
    }

    private void updateFeedAdLayout(TTFeedAd ad, FeedAdLayout feedAdLayout) {
        List<TTImage> imgList = ad.getImageList();
        // Only the first image is used for the placeholder. An empty string is passed when the ad
        // has no images.
        if (imgList != null && imgList.size() > 0) {
            feedAdLayout.setHolderImageUrl(imgList.get(0).getImageUrl());
        } else {
            feedAdLayout.setHolderImageUrl("");
        }

        View adView = ad.getAdView();
        // The SDK's ad view is added only while it has no parent, since Android throws when adding
        // a view that already has a parent.
        if (adView != null && adView.getParent() == null) {
            feedAdLayout.updateAdView(adView);
        }
    }

    public void reportEvent(String eventType) {
        // Every report carries the event code, the platform name passed to the constructor and our
        // block id.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(mSolicitedPlatformName)
                .setDspVersion("1.9.8.6")
                .setBlockId(mBlockId);
        ReportHelper.getInstance().reportFeedAd(builder);
    }

    @Override
    public void registerViewForInteraction(ViewGroup item, ViewGroup container, List<View> skip, List<View> click,
                                           Object token, FeedAdInteractionListener listener) {
        LogUtil.d(TAG, "[TouTiao] Register view, current item view is visible? " + isVisibleToUser(item));
        mInteractionListener = listener;
        try {
            // The container is cleared first, so after this call it holds at most this ad's
            // layout.
            container.removeAllViews();
            if (token instanceof TTFeedAd) {
                reportEvent("14");
                FeedAdLayout cached = mFeedAdViewTable.get(token);
                // A cached layout still attached to an earlier container is detached here.
                // Otherwise container.addView would throw because the layout already has a parent.
                if (null != cached && cached.getParent() instanceof ViewGroup) {
                    ((ViewGroup) cached.getParent()).removeView(cached);
                }
                View adView = getMediaView(token);
                if (adView instanceof FeedAdLayout) {
                    container.addView(adView);
                }else {
                    LogUtil.w(TAG,"没有添加广告视图");
                }
                // After release, this lookup returns null, and the interaction callbacks then skip
                // the listener but still send their reports.
                ValretixFeedAd valretixFeedAd = mDataTable.get(token);
                ((TTFeedAd) token).registerViewForInteraction(container, skip, click, new TTAdInteractionListener(valretixFeedAd));
            } else {
                LogUtil.w(TAG,"没有添加广告视图2");
            }
        } catch (Throwable e) {
            // Any failure during registration is only logged; the caller receives no error signal.
            LogUtil.e(TAG, "An error occurred while registering the interactive view. -->" + e);
        }
    }

    @Override
    public void release(Object token) {
        // Drops both the cached layout and the wrapper for the token. A null token is ignored.
        if (token != null) {
            mFeedAdViewTable.remove(token);
            mDataTable.remove(token);
        }
    }

    /**
     * Bridges SDK interaction callbacks for one registered ad. Both click callbacks report event
     * "06" and forward onAdClicked, so the app cannot tell the two kinds of click apart.
     */
    private class TTAdInteractionListener implements TTNativeAd.AdInteractionListener {
        private ValretixFeedAd feedAd;

        public TTAdInteractionListener(ValretixFeedAd feedAd) {
            this.feedAd = feedAd;
        }

        @Override
        public void onAdClicked(View view, TTNativeAd ttNativeAd) {
            if (ttNativeAd != null) {
                reportEvent("06");
                if (null != mInteractionListener && null != feedAd) {
                    mInteractionListener.onAdClicked(feedAd);
                }
            }
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
            if (ttNativeAd != null) {
                reportEvent("06");
                if (null != mInteractionListener && null != feedAd) {
                    mInteractionListener.onAdClicked(feedAd);
                }
            }
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            // Callbacks with a null SDK ad are ignored entirely, with no report and no forwarding.
            if (ad != null) {
                LogUtil.d(TAG, "onAdShow : title : " + ad.getTitle() + ", desc : " + ad.getDescription());
                reportEvent("05");
                if (null != mInteractionListener && null != feedAd) {
                    mInteractionListener.onAdShow(feedAd);
                }
            }
        }
    }
}
