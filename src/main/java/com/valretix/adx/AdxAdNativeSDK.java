/*
 * Loads one ADX native ad for a block and relays its lifecycle events. init checks its inputs and
 * registers the instance in ClientProperties. loadAd asks AdConfigManager for the block's config,
 * and the callback posts a report and hands the first AdInfo to downloadAd, which starts an
 * AdxCacheManager download when the ad qualifies. When the download completes, downloadReady
 * builds a NativeAdBeanPro with local file paths, stores the AdInfo in mAdInfoMap under the bean's
 * md5 adId and publishes the bean through NativeCacheManager. The host later passes that bean back
 * to onAdExposure, onAdClick and onAdClose, which look up the AdInfo by adId to send tracking
 * reports and notify the listener.
 */
package com.valretix.adx;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.JumpHelper;
import com.valretix.adutil.JumpListener;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.cache.AdxCacheManager;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.common.utils.StringUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.listener.AdConfigRequestListener;
import com.valretix.listener.InterstitialAdEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ADX native ad
 */

public class AdxAdNativeSDK {

    private final static String TAG = "ValretixAds_AdxAdNativeSDK";
    /**
     * Stays empty until init receives a non-empty block id, so a failure reported before that
     * point carries this value.
     */
    private String mBlockId = "";
    private String mAppkey;
    private NativeConfigManager mNativeConfigManager;
    private Context mContext;
    /**
     * Held weakly so this SDK does not keep the activity alive; onAdClick(NativeAdBeanPro) jumps
     * from this activity.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Holds the AdInfo of the latest downloadAd call and is read by downloadReady; the event
     * handlers use the entry kept in mAdInfoMap instead.
     */
    private AdData.AdInfo mAdInfo;
    // md5(adBean) + adInfo, concurrent with click event
    private Map<String, AdData.AdInfo> mAdInfoMap = Collections.synchronizedMap(new HashMap<String, AdData.AdInfo>());
    /**
     * Holds the ad ids already clicked through onAdClick(NativeAdBeanPro); the two-argument
     * overload keeps its own mVideoClickList, so one id can jump once through each overload.
     */
    private List<String> mClickList = new ArrayList<>();
    private List<String> mVideoClickList = new ArrayList<>();
    private InterstitialAdEventListener mInterstitialAdEventListener;

    /**
     * Checks block id, activity and app key in that order; each failure reports to the listener
     * and returns, leaving the later fields unset, so loadAd after a failed init runs with missing
     * values.
     */
    public void init(Activity activity, String appkey, String blockId, InterstitialAdEventListener listener) {
        LogUtil.i(TAG, "AdxAdNativeSDK init");
        //save sdk on init
        if (!ClientProperties.nativeName.contains("dspnative" + blockId)) {
            ClientProperties.nativeName.add("dspnative" + blockId);
            ClientProperties.sdkMap.put("dspnative" + blockId, this);
        }
        this.mInterstitialAdEventListener = listener;
        if (TextUtils.isEmpty(blockId)) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.BLOCKID_ERROR, "blockId is empty");
            }
            return;
        }
        mBlockId = blockId;
        if (null == activity) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.ACTIVITY_ERROR, "activity is null");
            }
            return;
        }
        mActivity = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        if (TextUtils.isEmpty(appkey)) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.APPKEY_ERROR, "appkey is empty");
            }
            return;
        }
        mAppkey = appkey;
    }

    /**
     * Only starts the config request; the result arrives later through the listener's onCacheReady
     * or onAdFailed.
     */
    public void loadAd() {
        syncConfig();
    }

    private void syncConfig() {

        final AdConfigRequestListener listener = new AdConfigRequestListener() {
            @Override
            public void onFinished(String pBlockId) {
                // The list must hold a non-null first AdInfo, because downloadAd reads index 0
                // without checking the list again.
                AdData adData = getConfigProcessor().getAdData();
                if (null == adData || null == adData.getAdInfos() || adData.getAdInfos().isEmpty() || null == adData.getAdInfos().get(0)) {
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.ADINFO_ERROR, "Native adData error!");
                    }
                    return;
                }
                //dsp report, ack return
                ReportHelper.Builder builder = new ReportHelper.Builder()
                        .setSspType(ValretixAdsConfig.TYPE_ADX)
                        .setAdType(AdData.AD_TYPE_NATIVE)
                        .setBlockId(pBlockId)
                        .setEventType("02")
                        .setBidId(adData.getBidId());
                ReportHelper.getInstance().postReport(AdxReportHelper.addExtraInfo(AdData.AD_TYPE_NATIVE, builder));
                // step 2: download image resource.
                downloadAd(adData);
            }
        };
        // Sends mAppkey and mBlockId as they stand now, so init must have succeeded before this
        // call.
        AdConfigManager.getInstance().syncConfig(ValretixAdsConfig.TYPE_ADX, AdData.AD_TYPE_NATIVE, mAppkey, mBlockId, null, listener);
    }

    private void downloadAd(AdData data) {
        // Only the first AdInfo is used; any others in the list are ignored.
        mAdInfo = data.getAdInfos().get(0);
        if (null == mAdInfo) {
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.ADINFO_ERROR, "mAdInfo is null");
            }
            return;
        }
        mAdInfo.setpBlockId(mBlockId);
        //start download picture resource.
        if (AdData.JUMP_TYPE_SLIENT_DOWNLOAD != mAdInfo.getBasicInfo().getJumpType()
                && AdData.JUMP_TYPE_NOTIFICATION != mAdInfo.getBasicInfo().getJumpType()
                || !TextUtils.isEmpty(mAdInfo.getBasicInfo().getDeepLink())
                || !TextUtils.isEmpty(mAdInfo.getBasicInfo().getPackageName())
                && !ContextUtil.isApplicationInstalled(ClientProperties.sApplicationContext, mAdInfo.getBasicInfo().getPackageName())) {
            AdxCacheManager.getInstance().startDownload(mContext, mAdInfo, new DownloadListener() {
                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProcess(double v, long l) {

                }

                @Override
                public void onDownloadCompleted() {
                    // downloadReady publishes the bean before onCacheReady fires, so the listener
                    // can read it from NativeCacheManager at once.
                    downloadReady();
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onCacheReady(mBlockId);
                    }
                }

                @Override
                public void onDownloadFailed(String s) {
                    if (null != mInterstitialAdEventListener) {
                        mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.IMAGE_DOWNLOAD_FAILED, s);
                    }
                }
            });
        } else {
            LogUtil.d(TAG, mAdInfo.getBasicInfo().getPackageName() + " is installeds");
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdFailed(mBlockId, ValretixAdsError.ADINFO_ERROR, "Native ad not downloadable");
            }
        }
    }

    private void downloadReady() {
        LogUtil.i(TAG, "AdxNativeAd downloadReady");
        // Reports event type 04 for this AdInfo once its files have downloaded.
        AdxReportHelper.report(mAdInfo, mBlockId, "04");
        //put adBean for upper layer
        NativeAdBeanPro bean = new NativeAdBeanPro();
        bean.platformName = "Valretix";
        bean.ourBlockId = mBlockId;
        bean.title = mAdInfo.getBasicInfo().getAdDesc();
        bean.desc = mAdInfo.getExtraInfo().getOriginalityDesc();
        bean.clickUrl = "";
        bean.score = mAdInfo.getExtraInfo().getScore();
        bean.actionText = mAdInfo.getExtraInfo().getActionText();
        // The icon and image fields get local paths built by urlToPath rather than the remote
        // URLs.
        bean.iconUrl = urlToPath(mAdInfo.getBasicInfo().getIconUrl());
        StringBuilder md5Factor = new StringBuilder();
        // The current time in the md5 input gives each downloadReady call a new adId even for
        // identical content, so repeated loads add new map entries instead of replacing old ones.
        md5Factor.append(bean.platformName).append(bean.ourBlockId).append(bean.title).append(bean.desc).append(bean.iconUrl).append(System.currentTimeMillis());
        //---populate imageUrl
        List<String> imgUrls = mAdInfo.getExtraInfo().getImgUrls();
        List<String> picturesImageUrls = new ArrayList<>();
        // getImgUrls must not return null here; an empty list gives a bean with no images.
        for (String url : imgUrls) {
            picturesImageUrls.add(urlToPath(url));
            //stitching the adId
            md5Factor.append(urlToPath(url));
        }
        bean.imageUrl = picturesImageUrls;
        bean.adId = StringUtil.md5(md5Factor.toString());
        // The AdInfo is stored before the bean is published, so lookups by adId work as soon as
        // the host receives the bean.
        mAdInfoMap.put(bean.adId, mAdInfo);
        NativeCacheManager.getInstance().putNativeBeanPro(bean.ourBlockId, bean);
    }

    /**
     * Tracking reports run only for a bean whose adId is still in the map, but onAdShow reaches
     * the listener on every call, including for a null or closed bean.
     */
    public void onAdExposure(NativeAdBeanPro adBean) {
        LogUtil.d(TAG, "onAdExposure");
        if (null != adBean && mAdInfoMap.containsKey(adBean.adId)) {
            AdData.AdInfo adInfo = mAdInfoMap.get(adBean.adId);
            // Each DSP impression URL is requested once per call; repeated exposures of the same
            // bean are all reported.
            List<String> reportDataShowUrls = adInfo.getEventTraking().getReportDataShowUrls();
            if (null != reportDataShowUrls && !reportDataShowUrls.isEmpty()) {
                for (String url : reportDataShowUrls) {
                    ReportHelper.getInstance().reportToDsp(url);
                }
            }
            AdxReportHelper.report(adInfo, mBlockId, "14");
            AdxReportHelper.report(adInfo, mBlockId, "05");
        }
        if (null != mInterstitialAdEventListener) {
            mInterstitialAdEventListener.onAdShow(mBlockId, "Valretix");
        }
    }


    /**
     * Acts at most once per adId: the id is added to mClickList before reporting, so later clicks
     * on the same bean do nothing, not even the onAdClick callback.
     */
    public void onAdClick(NativeAdBeanPro adBean) {
        LogUtil.d(TAG, "onAdClick");
        if (null != adBean && mAdInfoMap.containsKey(adBean.adId) && !mClickList.contains(adBean.adId)) {
            mClickList.add(adBean.adId);
            AdData.AdInfo adInfo = mAdInfoMap.get(adBean.adId);
            List<String> reportDataClickUrls = adInfo.getEventTraking().getReportDataClickUrls();
            if (null != reportDataClickUrls && !reportDataClickUrls.isEmpty()) {
                for (String url : reportDataClickUrls) {
                    ReportHelper.getInstance().reportToDsp(url);
                }
            }
            AdxReportHelper.report(adInfo, mBlockId, "06");
            /*
            * 点击时加入去重逻辑，同一个广告创意，只跳转一次，
            * 多次点击不处理，以免出现多次下载多次安装的情况。
            */
            JumpHelper.getInstance().jump(mActivity.get(), adInfo, mBlockId, new JumpListener() {
                @Override
                public void onBrowserClose() {

                }
            });
            // call upper layer listener
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClick(mBlockId);
            }
        }
    }


    /**
     * Follows the same flow as the one-argument overload but jumps from the caller's activity and
     * keeps a separate dedup list.
     */
    public void onAdClick(Activity activity, NativeAdBeanPro adBean) {//视频跳转独立开来
        LogUtil.d(TAG, "onAdClick");
        if (null != adBean && mAdInfoMap.containsKey(adBean.adId) && !mVideoClickList.contains(adBean.adId)) {
            mVideoClickList.add(adBean.adId);
            AdData.AdInfo adInfo = mAdInfoMap.get(adBean.adId);
            List<String> reportDataClickUrls = adInfo.getEventTraking().getReportDataClickUrls();
            if (null != reportDataClickUrls && !reportDataClickUrls.isEmpty()) {
                for (String url : reportDataClickUrls) {
                    ReportHelper.getInstance().reportToDsp(url);
                }
            }
            AdxReportHelper.report(adInfo, mBlockId, "06");
            /*
             * 点击时加入去重逻辑，同一个广告创意，只跳转一次，
             * 多次点击不处理，以免出现多次下载多次安装的情况。
             */
            JumpHelper.getInstance().jump(activity, adInfo, mBlockId, new JumpListener() {
                @Override
                public void onBrowserClose() {

                }
            });
            // call upper layer listener
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClick(mBlockId);
            }
        }
    }

    /**
     * Removing the entry makes later exposure, click and close calls for this bean skip their
     * reports; the listener hears onAdClose only for a bean still in the map.
     */
    public void onAdClose(NativeAdBeanPro adBean) {
        LogUtil.d(TAG, "onAdClose");
        // clear adinfo cache for currnet position reuse
        if (null != adBean && mAdInfoMap.containsKey(adBean.adId)) {
            AdxReportHelper.report(mAdInfoMap.get(adBean.adId), mBlockId, "07");
            mAdInfoMap.remove(adBean.adId);
            // call upper layer listener
            if (null != mInterstitialAdEventListener) {
                mInterstitialAdEventListener.onAdClose(mBlockId);
            }
        }
    }

    /**
     * Returns null for an unknown or already closed adId.
     */
    public AdData.AdInfo getAdInfo(String adId) {
        return mAdInfoMap.get(adId);
    }

    /**
     * Cached on first use with the mBlockId of that moment, so a later change of block id keeps
     * the first processor.
     */
    private NativeConfigManager getConfigProcessor() {
        if (null == mNativeConfigManager) {
            mNativeConfigManager = (NativeConfigManager) AdConfigManager.getInstance().getConfigProcessor(AdData.AD_TYPE_NATIVE, mBlockId);
        }
        return mNativeConfigManager;
    }

    private String urlToPath(String url) {
        return ValretixAdsConfig.AD_NATIVE_ROOT_PATH + IdsUtil.getFileAllNameByUrl(url);
    }

    /**
     * On a connectivity-change action with a live network, requests the config again when there is
     * no config processor or no cached native AdInfo for this block, and otherwise reruns
     * downloadAd on the config already held. Other actions are ignored, and a null action is only
     * logged.
     */
    public void onMessageReceived(String action) {
        if (null != action) {
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && NetworkUtil.isConnected(mContext)) {
                if (null == getConfigProcessor() || null == AdxCacheManager.getInstance().getNativeAdInfoCache() || null == AdxCacheManager.getInstance().getNativeAdInfoCache().get(mBlockId)) {
                    LogUtil.i(TAG, "Have network, syncConfig");
                    syncConfig();
                } else {
                    LogUtil.i(TAG, "Have network, have config, downloadNativeAd");
                    AdData adData = getConfigProcessor().getAdData();
                    if (null != adData) {
                        downloadAd(adData);
                    }
                }
            }
        } else {
            LogUtil.w(TAG, "onMessageReceived params error!!!");
        }
    }

}
