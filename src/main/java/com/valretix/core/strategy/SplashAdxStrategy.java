/*
 * Shows one ADX splash ad from start to dismissal. The constructor wraps the caller's listener so
 * that each show, click, skip and dismiss first sends its tracking URLs and AdxReportHelper event
 * codes, and it starts a 3 s config timer. downloadAndShowAd then takes the first ad entry, starts
 * a waitTime timer and downloads its first image into the splash cache folder. When the download
 * finishes, showSplashAd checks the install rule, the cached file and its dimensions, decodes the
 * bitmap and posts the SplashAdView creation to the main thread. The flags isConfig, isShowing,
 * isFailed and isDownloading are shared between the timers and callbacks, and the wrapper passes
 * on at most one failure.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.SplashAdView;
import com.valretix.common.utils.BitmapUtil;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.listener.SplashAdListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * ADX 开屏广告策略
 */

public class SplashAdxStrategy {

    private static final String TAG = "ValretixAds_SplashAdxStrategy";
    /**
     * Application context used for screen size, orientation and installed-app checks, so the
     * strategy never holds the activity strongly.
     */
    private Context mContext;
    /**
     * Maps an image URL to its target path while its download is pending. A URL already present
     * means a repeat call starts no second download. It is cleared when the download completes or
     * fails.
     */
    private Map<String, String> mHashMap;
    /**
     * Activity and container are held weakly. The activity is checked before timers start and
     * before the view is posted.
     */
    private WeakReference<Activity> mActivity;
    private WeakReference<ViewGroup> mContainer;
    private String mOurBlockId;
    /**
     * Main-looper handler, so timers and view creation run on the main thread and read the flags
     * there.
     */
    private Handler mMainHandler;
    /**
     * The wrapping listener, not the caller's. Every failure, dismiss and ad-view callback in this
     * class goes through it.
     */
    private SplashAdListener mSplashAdListener;
    private SplashAdView mSplashAdView;
    /**
     * True between download start and end. showSplashAd returns early while it is set.
     */
    private boolean isDownloading;
    /**
     * Set on the main thread just before the view is built. Each waitTime timer reports a failure
     * if it is still false.
     */
    private boolean isShowing;
    /**
     * Set as soon as downloadAndShowAd runs, even for an empty map, which silences the 3 s config
     * timer.
     */
    private boolean isConfig;
    /**
     * Latched by the first failure. Later failures are dropped, and a view creation that is
     * already posted is skipped.
     */
    private boolean isFailed;
    /**
     * First ad entry from downloadAndShowAd. The wrapper callbacks read it, so they expect it to
     * be set before the view fires them.
     */
    private AdData.AdInfo mAdInfo;

    public SplashAdxStrategy(final Activity activity, ViewGroup container, String blockId, final SplashAdListener listener) {
        this.mContext = activity.getApplicationContext();
        this.mHashMap = new HashMap<>();
        mOurBlockId = blockId;
        mActivity = new WeakReference<Activity>(activity);
        mContainer = new WeakReference<ViewGroup>(container);
        mMainHandler = new Handler(Looper.getMainLooper());

        // The wrapper is built before the activity check below, so downloadAndShowAd can still use
        // it when construction returns early.
        mSplashAdListener = new SplashAdListener() {

            @Override
            public void onAdsReady(String blockID) {

            }

            @Override
            public void onAdsPresent(String blockID) {
                // Each show tracking URL is sent to the DSP before event code "05" is reported and
                // the caller is told. A null or empty list sends nothing.
                if (null != mAdInfo.getEventTraking().getReportDataShowUrls() && !mAdInfo.getEventTraking().getReportDataShowUrls().isEmpty()) {
                    for (String url : mAdInfo.getEventTraking().getReportDataShowUrls()) {
                        ReportHelper.getInstance().reportToDsp(url);
                    }
                }

                AdxReportHelper.report(mAdInfo, mOurBlockId, "05");
                if (null != listener) {
                    listener.onAdsPresent(blockID);
                }
            }

            @Override
            public void onAdsClick(String blockId) {
                LogUtil.d(TAG, "onAdClicked");
                // Clicks follow the same order as shows: DSP click URLs first, then code "06",
                // then the caller.
                if (null != mAdInfo.getEventTraking().getReportDataClickUrls() && !mAdInfo.getEventTraking().getReportDataClickUrls().isEmpty()) {
                    for (String url : mAdInfo.getEventTraking().getReportDataClickUrls()) {
                        ReportHelper.getInstance().reportToDsp(url);
                    }
                }
                AdxReportHelper.report(mAdInfo, mOurBlockId, "06");
                if (null != listener) {
                    listener.onAdsClick(blockId);
                }
            }

            @Override
            public void onAdSkip(long userTime) {
                LogUtil.d(TAG, "userTime-->" + userTime);
                // The skip time is cast to int and stored on mAdInfo before the report that
                // receives mAdInfo.
                mAdInfo.setpUsedTime((int) userTime);
                AdxReportHelper.report(mAdInfo, mOurBlockId, "16");
                if (null != listener) {
                    listener.onAdSkip(userTime);
                }
            }

            @Override
            public void onAdsDismissed(String blockId, ValretixAds.FinishState finishState) {
                LogUtil.d(TAG, "onAdDismissed");
                // Code "07" is reported for every dismissal, whatever the finishState.
                AdxReportHelper.report(mAdInfo, mOurBlockId, "07");
                if (null != listener) {
                    listener.onAdsDismissed(blockId, finishState);
                }
            }

            @Override
            public void onAdsFailure(String blockId, ValretixAdsError error, String message) {
                // Only the first failure reaches the caller. For example, if a timer fires after a
                // download failure, it is ignored here.
                if (isFailed) {
                    return;
                }
                isFailed = true;
                if (null != listener) {
                    listener.onAdsFailure(blockId, error, message);
                }

            }
        };

        // With the activity gone, no config timer is started, so construction itself never reports
        // a timeout.
        if (null == mActivity || mActivity.get() == null || mActivity.get().isFinishing()) {
            return;
        }

        LogUtil.d(TAG, "Adx splash ads get config waiting time --> 3s");
        // If downloadAndShowAd has not set isConfig within 3 s, a failure is reported. The
        // runnable is removed only at destroy, so otherwise only the flag stops it after success.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isConfig) {
                    // show timeout
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                "Adx splash ads get config timeout.");
                    }
                }
                LogUtil.d(TAG, "Adx splash ads get config ticked.");

            }
        }, 3000L);
    }

    /**
     * Does nothing before the view is built or after onDestroy.
     */
    public void onResume() {
        if (null != mSplashAdView) {
            mSplashAdView.onResume();
        }
    }

    public void onPause() {
        if (null != mSplashAdView) {
            mSplashAdView.onPause();
        }
    }

    /**
     * Nulling the view makes later onResume and onPause calls do nothing. Posted timers are
     * removed.
     */
    public void onDestroy() {
        // Clearing all callbacks also drops a pending view-creation post, so no view is built
        // after destroy.
        mMainHandler.removeCallbacksAndMessages(null);
        if (null != mSplashAdView) {
            mSplashAdView.onDestroy();
            mSplashAdView = null;
        }
    }

    /**
     * 下载广告资源
     *
     * @param map 广告信息的 map
     */
    public void downloadAndShowAd(Map<String, Object> map) {
        // 广告资源检测
        if (null == map || map.isEmpty()) {
            // 开屏广告展示失败摧毁窗口
            isConfig = true;
            // Dismissal is called directly with ERROR and skips the failure latch. mAdInfo stays
            // null on this path.
            mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.ERROR);
            return;
        }
        isConfig = true;
        // Expects an AdData under key "AdData". Only the first AdInfo is used.
        AdData adData = (AdData) map.get("AdData");
        mAdInfo = adData.getAdInfos().get(0);
        // 获取配置之后开始等待waitTime
        if (null != mActivity && mActivity.get() != null && !mActivity.get().isFinishing()) {
            // The delay is waitTime seconds, for example 5 becomes 5000 ms.
            LogUtil.d(TAG, "Adx splash ads parse config waiting time --> " + mAdInfo.getExtraInfo().getWaitTime());
            // Unless the view has been posted within waitTime seconds, a failure is reported.
            // Only onDestroy cancels this timer.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isShowing) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Adx splash ads parse config timeout.");
                    }
                    LogUtil.d(TAG, "Adx splash ads parse config ticked");
                }
            }, TimeUnit.SECONDS.toMillis(mAdInfo.getExtraInfo().getWaitTime()));
        }
        // The download starts even when the activity is gone. In that case no waitTime timer was
        // started.
        downloadResource(mAdInfo);
    }

    /**
     * 下载广告资源和展示等待处理
     */
    private void downloadResource(final AdData.AdInfo adInfo) {
        LogUtil.d(TAG, "Adx splash ads download resource, current thread name --> " + Thread.currentThread().getName());
        if (null == adInfo) {
            // 开屏广告展示失败摧毁窗口
            mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.ERROR);
            return;
        }
        // Code "03" is reported before the image URL is checked.
        AdxReportHelper.report(adInfo, mOurBlockId, "03");
        // Only the first image URL is used.
        String imgUrl = adInfo.getExtraInfo().getImgUrls().get(0);
        if (TextUtils.isEmpty(imgUrl)) {
            mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "imgUrl is empty");
            return;
        }
        String imgFileName = null;
        try {
            // The file name is the text after the last slash, for example "img/p1.jpg" gives
            // "p1.jpg". With no slash, lastIndexOf is -1 and the whole URL is kept. A trailing
            // slash gives an empty name and leads to a failure.
            imgFileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imgFileName)) {
            mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "img fileName is empty");
            return;
        }

        // When a download for this URL is already pending, this call reports nothing and shows
        // nothing.
        if (mHashMap.containsKey(imgUrl)) {
            LogUtil.d(TAG, "imgUrl is exist");
        } else {
            File file = new File(ValretixAdsConfig.AD_SPLASH_ROOT_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The name is appended to the root path with no separator added. showSplashAd rebuilds
            // the same path through getLocalImagePath.
            String targetPath = ValretixAdsConfig.AD_SPLASH_ROOT_PATH + imgFileName;
            mHashMap.put(imgUrl, targetPath);

            HttpHelper.getInstance().rangeDownload(imgUrl, targetPath, new DownloadListener() {
                @Override
                public void onDownloadStarted() {
                    isDownloading = true;
                }

                @Override
                public void onDownloadProcess(double percent, long total) {
                }

                @Override
                public void onDownloadCompleted() {
                    isDownloading = false;
                    // Clearing lets a later call for the same URL download again.
                    mHashMap.clear();

                    AdxReportHelper.report(adInfo, mOurBlockId, "04");
                    // isDownloading is already false here, so showSplashAd passes its guard.
                    showSplashAd(adInfo);
                }

                @Override
                public void onDownloadFailed(String errorMsg) {
                    isDownloading = false;
                    mHashMap.clear();
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                "Adx splash ads download ad resource failed: " + errorMsg);
                    }
                }
            });
        }
    }

    private void showSplashAd(final AdData.AdInfo adInfo) {
        if (adInfo == null) {
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.ERROR);
            }
            return;
        }
        // Drops calls that arrive while a download is running.
        if (isDownloading) { // 过滤下载过程中的二次回调
            return;
        }
        LogUtil.d(TAG, "chosePlatformAndShow waitTime-->" + adInfo.getExtraInfo().getWaitTime());
        // A further waitTime timer, counted from download completion rather than from config. It
        // fails the ad if the view has not been posted by then.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) {
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "SplashAd show getTimeOut");
                    }
                }
                LogUtil.d(TAG, "chosePlatformAndShow ticked");
            }
        }, TimeUnit.SECONDS.toMillis(adInfo.getExtraInfo().getWaitTime()));

        AdData.BasicInfo basicInfo = adInfo.getBasicInfo();
        if (basicInfo != null) {
            // Silent-download and notification ads without a deep link fail when their package is
            // already installed. A deep link or any other jump type lets the ad go on.
            if (AdData.JUMP_TYPE_SLIENT_DOWNLOAD == basicInfo.getJumpType() || AdData.JUMP_TYPE_NOTIFICATION == basicInfo.getJumpType()) {
                // 如果应用安装了，却没支持deep link，就不能给开发者看开屏广告
                if (TextUtils.isEmpty(basicInfo.getDeepLink())) {
                    if (ContextUtil.isApplicationInstalled(mContext, basicInfo.getPackageName())) {
                        LogUtil.w(TAG, "The app[packageName=" + basicInfo.getPackageName() + "] is installed.");
                        if (null != mSplashAdListener) {
                            mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "This app " + basicInfo.getPackageName() + " is installed.");
                        }
                        return;
                    }
                } else {
                    LogUtil.i(TAG, "The deep link is not null, it is " + basicInfo.getDeepLink());
                }
            } else {
                LogUtil.i(TAG, "The jump type is " + basicInfo.getJumpType() + ", not be JUMP_TYPE_SLIENT_DOWNLOAD or JUMP_TYPE_NOTIFICATION.");
            }

        } else {
            LogUtil.e(TAG, "AdData.BasicInfo is null.");
        }

        // 从缓存里读应该拿到正确的广告资源
        String filePath = getLocalImagePath(adInfo.getExtraInfo().getImgUrls().get(0));
        if (TextUtils.isEmpty(filePath)) {
            LogUtil.w(TAG, "Adx splash ads local cache is invalid.");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                        "Adx splash ads local cache is invalid.");
            }
            return;
        }

        File sizeFile = new File(filePath);
        if (sizeFile.exists()) {
            // checkLocalImageSize reports its own failure, so this only returns.
            if (!checkLocalImageSize(sizeFile)) {
                return;
            }
        } else {
            LogUtil.w(TAG, "Adx splash ads local cache is invalid.");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                        "Adx splash ads local cache is invalid.");
            }
            return;
        }

        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        int screenHeight = ScreenUtil.getScreenHeight(mContext);
        LogUtil.d(TAG, "The screen size is [" + screenWidth + ", " + screenHeight + "].");
        // The target height is the screen height times 1080/1280 (0.84375). For example, a 1920 px
        // screen gives 1620. It is passed with the screen width as the decode size.
        int targetBitmapHeight = (int) (screenHeight * 1080f / 1280f);
        final Bitmap bitmap = BitmapUtil.getBitmapFromFile(filePath, screenWidth, targetBitmapHeight);

        // Checked after decoding. If the activity is gone this returns silently, and a pending
        // waitTime timer then reports the failure.
        if (null == mActivity || mActivity.get() == null || mActivity.get().isFinishing()) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If a timer or another path has already failed the ad, the view is never created.
                if (isFailed) {
                    return;
                }
                // Set before the constructor runs, so timers that fire later stay silent.
                isShowing = true;
                // mAdInfo is the same entry that was passed down from downloadAndShowAd as adInfo.
                mSplashAdView = new SplashAdView(mActivity.get(), mContainer.get(),
                        mAdInfo,
                        bitmap,
                        mSplashAdListener);

            }
        });
    }

    /**
     * Returns true when the image can be read and its shape matches the screen orientation. Each
     * false return has already reported a failure.
     */
    private boolean checkLocalImageSize(File file) {
        int[] sizes = BitmapUtil.getImageDimenByPathName(file.getAbsolutePath());
        int imageWidth = sizes[0];
        int imageHeight = sizes[1];
        LogUtil.d(TAG, "Adx splash ad image size [" + imageWidth + ", " + imageHeight + "].");
        // A dimension of -1 counts as unreadable. The damaged file is deleted from the cache.
        if (imageWidth == -1 || imageHeight == -1) {
            file.delete();
            LogUtil.w(TAG, "Adx splash ads local image file is damaged.");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                        "Adx splash ads local image file is damaged.");
            }
            return false;
        } else {
            if (ScreenUtil.isPortrait(mContext)) {
                // 竖屏展示，imageHeight应该大于imageWidth
                if (imageHeight < imageWidth) {
                    LogUtil.w(TAG, "The screen is portrait but imageHeight < imageWidth.");
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                "The screen is portrait but imageHeight < imageWidth.");
                    }
                    return false;
                }

            } else {
                // 横屏展示，imageWidth应该大于imageHeight
                if (imageWidth < imageHeight) {
                    LogUtil.w(TAG, "The screen is landscape but imageWidth < imageHeight");
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,
                                "The screen is landscape but imageWidth < imageHeight");
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null for an empty URL or an empty name. Otherwise it returns the root path plus the
     * text after the last slash.
     */
    private String getLocalImagePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String imgFileName = null;
        try {
            imgFileName = url.substring(url.lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imgFileName)) {
            return null;
        }
        return ValretixAdsConfig.AD_SPLASH_ROOT_PATH + imgFileName;
    }
}
