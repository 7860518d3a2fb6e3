/*
 * Queues ad files and downloads them into fixed cache directories: video plus HTML for video ads,
 * one image plus icon and border for interstitials, and icon plus images for native ads.
 * startDownload records the caller's listener under the ad, adds the ad to a per-type queue and
 * posts a message. A main-thread Handler then takes the head of that queue and starts the type's
 * download with an internal listener. That internal listener is handed to every file download of
 * the ad, so its completion callback checks the disk to decide when all needed files exist, and
 * only then reports to the caller and drops the registration. Interstitial images must also pass
 * an aspect-ratio check against the screen orientation, and on failure the video and interstitial
 * paths post another message so the next queued ad is taken.
 */
package com.valretix.adx.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.parser.AdData.AdInfo;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.AdxAdInterstitialSDK;
import com.valretix.common.utils.BitmapUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ScreenUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdxCacheManager {

    private static final String TAG = "ValretixAds_AdxCacheManager";
    /**
     * Created on the first getInstance call; the lock on getInstance keeps two threads from each
     * creating one.
     */
    private static AdxCacheManager sInstance;
    /**
     * Built by handler() on the first startDownload that passes its null checks; downloadNextOne
     * and the failure callbacks post to it, so none of them can run before that.
     */
    private Handler mHandler;

    /**
     * Message codes for the handler; each means take the head of one queue and start its download,
     * and a message that finds its queue empty does nothing.
     */
    private final int DOWNLOAD_VIDEO_NEXTONE = 0x01;
    private final int DOWNLOAD_INTERSTITIAL_NEXTONE = 0x02;
    private final int DOWNLOAD_NATIVE_NEXTONE = 0x03;

    private Context mContext;
    /**
     * Set when the handler takes a video ad off the queue, before its files are fetched, so it
     * names the ad most recently started rather than one known to be cached; the interstitial
     * field below works the same way.
     */
    private AdInfo mVideoAdInfo;
    private AdInfo mInterstitialAdInfo;
    /**
     * Native ads keyed by block id as the handler dequeues them; a later ad with the same block id
     * replaces the earlier entry.
     */
    private HashMap<String, AdInfo> mNativeMap = new HashMap<String, AdInfo>();
    /**
     * FIFO queues per ad type, filled by downloadNextOne and drained one ad per message by the
     * handler.
     */
    private LinkedList<AdInfo> mVideoList = new LinkedList<AdInfo>();
    private LinkedList<AdInfo> mInterstitialList = new LinkedList<AdInfo>();
    private LinkedList<AdInfo> mNativeList = new LinkedList<AdInfo>();
    /**
     * Caller listeners keyed by ad; each completion or failure path removes the entry as it
     * notifies, and a startDownload with an equal ad replaces the earlier listener.
     */
    private Map<AdInfo, DownloadListener> listenerHashMap = Collections.synchronizedMap(new HashMap<AdInfo, DownloadListener>());



    private AdxCacheManager() {
    }

    public static synchronized AdxCacheManager getInstance() {
        if (null == sInstance) {
            sInstance = new AdxCacheManager();
        }
        return sInstance;
    }

    /**
     * Creates the handler once and reuses it after that; it is bound to the main looper, so queue
     * heads are taken and downloads started on the main thread, in the order the messages were
     * posted.
     */
    private void handler() {
        if (null != mHandler) {
            return;
        }
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    case DOWNLOAD_VIDEO_NEXTONE:
                        LogUtil.i(TAG, "DOWNLOAD_VIDEO_NEXTONE: " + mVideoList.size());
                        if (mVideoList.size() > 0) {
                            // The head is removed before its download starts, so a failed ad is
                            // not taken again by the next message.
                            mVideoAdInfo = mVideoList.getFirst();
                            mVideoList.removeFirst();
                            downloadVideo(mVideoAdInfo);
                        }
                        break;
                    case DOWNLOAD_INTERSTITIAL_NEXTONE:
                        LogUtil.i(TAG, "DOWNLOAD_INTERSTITIAL_NEXTONE: " + mInterstitialList.size());
                        if (mInterstitialList.size() > 0) {
                            mInterstitialAdInfo = mInterstitialList.getFirst();
                            mInterstitialList.removeFirst();
                            downloadInterstitial(mInterstitialAdInfo);
                        }
                        break;
                    case DOWNLOAD_NATIVE_NEXTONE:
                        LogUtil.i(TAG, "DOWNLOAD_NATIVE_NEXTONE: " + mNativeList.size());
                        if (mNativeList.size() > 0) {
                            AdInfo adInfo = mNativeList.getFirst();
                            // Recorded before the download starts, so the map can hold ads whose
                            // images are still being fetched.
                            mNativeMap.put(adInfo.getpBlockId(), adInfo);
                            mNativeList.removeFirst();
                            downloadNative(adInfo);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 下载广告素材(视频、插屏广告图、原生)
     *
     * @param context  上下文
     * @param adInfo   广告对象
     */
    public synchronized void startDownload(Context context, AdInfo adInfo, DownloadListener listener) {
        // A null context or ad is reported through the listener, when one is given, and nothing is
        // registered or queued.
        if (null == context) {
            if (null != listener) {
                listener.onDownloadFailed("context not be null");
            }
            return;
        }
        if (null == adInfo) {
            if (null != listener) {
                listener.onDownloadFailed("AdInfos not be null");
            }
            return;
        }

        LogUtil.i(TAG, "startDownload: " + adInfo);
        // The application context outlives any Activity, so keeping it in this singleton does not
        // hold a screen alive; it is read later for the orientation check on interstitial images.
        mContext = context.getApplicationContext();
        // Registered before queuing so that the internal callbacks, which look listeners up by ad,
        // find it; a null listener is stored too and just produces no notifications.
        listenerHashMap.put(adInfo, listener);

        // The handler must exist before downloadNextOne posts to it.
        handler();

        downloadNextOne(adInfo);
    }

    /**
     * Adds the ad to the queue for its type and posts one message for it; the handler, not this
     * method, starts the actual download.
     */
    private void downloadNextOne(AdInfo adInfo) {

        switch (adInfo.getpAdType()) {
            case 1:
                //视频广告
                mVideoList.add(adInfo);
                Message msg1 = new Message();
                msg1.what = DOWNLOAD_VIDEO_NEXTONE;
                mHandler.sendMessage(msg1);

                break;
            case 2:
                //插屏广告
                mInterstitialList.add(adInfo);
                Message msg2 = new Message();
                msg2.what = DOWNLOAD_INTERSTITIAL_NEXTONE;
                mHandler.sendMessage(msg2);

                break;
            case 5:
                //原生广告
                mNativeList.add(adInfo);
                Message msg3 = new Message();
                msg3.what = DOWNLOAD_NATIVE_NEXTONE;
                mHandler.sendMessage(msg3);

                break;
            // Any other type is neither queued nor reported to its listener, which stays
            // registered.
            default:
                break;
        }
    }

    /**
     * 下载广告视频
     */
    private void downloadVideo(final AdInfo adInfo) {

        // onDownloadCompleted here can run once per finished file of this ad, so it checks the
        // disk each time rather than assume the ad is done.
        downloadVideo(adInfo, new DownloadListener() {
            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadProcess(double percent, long total) {

            }

            @Override
            public void onDownloadCompleted() {
                String videoName = "";
                String htmlUrl = adInfo.getExtraInfo().getHtmlUrl();
                String videoUrl = adInfo.getExtraInfo().getVideoUrl();
                try {
                    // The file name is everything after the last slash, e.g. …/v/clip.mp4 gives
                    // clip.mp4; a URL with no slash gives lastIndexOf -1, so the whole string is
                    // used.
                    videoName = adInfo.getExtraInfo().getVideoUrl().substring(adInfo.getExtraInfo().getVideoUrl().lastIndexOf("/") + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(htmlUrl)) {
                    return;
                }

                // Looked up, not removed, here, since the entry must stay until the last needed
                // file is confirmed.
                DownloadListener listener = listenerHashMap.get(adInfo);
                // Nothing is reported until the video file exists; when the video and the HTML zip
                // are both downloading, whichever finishes first sees the other missing and
                // returns, and the later one reports.
                if (getVideoFileIsExist(videoName)) {

                    if (!TextUtils.isEmpty(adInfo.getExtraInfo().getHtmlUrl())) {

                        if (adInfo.getExtraInfo().getHtmlUrl().endsWith("zip")) {

                            try {
                                String htmlName = adInfo.getExtraInfo().getHtmlUrl().substring(adInfo.getExtraInfo().getHtmlUrl().lastIndexOf("/") + 1);
                                if (getVideoFileIsExist(videoName) && getHtmlFileIsExist(htmlName)) {
                                    // Code "04" is reported only once every required file is on
                                    // disk, and the listener is removed so a further completion
                                    // callback finds no listener to call.
                                    AdxReportHelper.report(adInfo, "04");
                                    listenerHashMap.remove(adInfo);
                                    if (null != listener) {
                                        listener.onDownloadCompleted();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {

                            // A non-zip HTML URL is never downloaded, so only the video has to be
                            // present.
                            if (getVideoFileIsExist(videoName)) {
                                AdxReportHelper.report(adInfo, "04");
                                listenerHashMap.remove(adInfo);
                                if (null != listener) {
                                    listener.onDownloadCompleted();
                                }
                            }
                        }
                    } else {
                        listenerHashMap.remove(adInfo);
                        if (null != listener) {
                            listener.onDownloadFailed("AdInfo HtmlUrl is empty");
                        }
                    }
                }
            }

            @Override
            public void onDownloadFailed(String errMsg) {
                // The failure goes to the listener registered for this ad in startDownload, and
                // the next queued video ad, if any, is taken.
                if (mVideoList.size() < 1) {
                    DownloadListener listener = listenerHashMap.remove(adInfo);
                    if (null != listener) {
                        listener.onDownloadFailed("onDownloadFailed");
                    }
                } else {
                    DownloadListener listener = listenerHashMap.remove(adInfo);
                    if (null != listener) {
                        listener.onDownloadFailed("onDownloadFailed");
                    }
                    // An extra message takes the next queued video ad; the size check above means
                    // none is posted when nothing is waiting.
                    Message msg1 = new Message();
                    msg1.what = DOWNLOAD_VIDEO_NEXTONE;
                    mHandler.sendMessage(msg1);
                }
            }
        });
    }

    /**
     * Starts the video and HTML downloads for one ad, and reports completion itself only when no
     * download callback is coming because the files are already cached.
     */
    @SuppressLint("LongLogTag")
    private void downloadVideo(AdInfo adInfo, DownloadListener listener) {
        // Both URLs are required before anything is fetched; either one empty fails the ad through
        // the given listener.
        if (TextUtils.isEmpty(adInfo.getExtraInfo().getVideoUrl()) || TextUtils.isEmpty(adInfo.getExtraInfo().getHtmlUrl())) {
            if (null != listener) {
                listener.onDownloadFailed("AdInfo videoUrl or HtmlUrl is empty");
            }
            return;
        }

        String videoName = "";
        String htmlName = "";
        try {
            videoName = adInfo.getExtraInfo().getVideoUrl().substring(adInfo.getExtraInfo().getVideoUrl().lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "iconurl must not be null");
            if (null != listener) {
                listener.onDownloadFailed("iconurl must not be null");
            }
            return;
        }

        // A cached video is not fetched again; videoCached also decides below whether completion
        // can be reported at once.
        boolean videoCached = getVideoFileIsExist(videoName);
        if (!videoCached) {
            String videoPath = ValretixAdsConfig.AD_VIDEO_ROOT_PATH + videoName;
            CacheDownloadManager.getInstance().download(adInfo.getExtraInfo().getVideoUrl(), videoPath, listener);
        }
        // Code "03" is reported for every ad that gets past the URL checks, cached or not.
        AdxReportHelper.report(adInfo, "03");

        if (!TextUtils.isEmpty(adInfo.getExtraInfo().getHtmlUrl())) {
            if (adInfo.getExtraInfo().getHtmlUrl().endsWith(".zip")) {
                try {
                    htmlName = adInfo.getExtraInfo().getHtmlUrl().substring(adInfo.getExtraInfo().getHtmlUrl().lastIndexOf("/") + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "htmlName must not be null");
                    if (null != listener) {
                        listener.onDownloadFailed("htmlName must not be null");
                    }
                    return;
                }

                boolean htmlResult = getHtmlFileIsExist(htmlName);
                // With both files already on disk no download runs and no callback would come, so
                // completion is reported here directly.
                if (htmlResult) {
                    if (videoCached && null != listener) {
                        listener.onDownloadCompleted();
                    }
                } else {
                    String htmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + htmlName;
                    // The HTML zip is fetched with the same listener as the video, which is why
                    // the completion callback checks both files.
                    CacheDownloadManager.getInstance().download(adInfo.getExtraInfo().getHtmlUrl(), htmlPath, listener);
                }
            } else {

                // A non-zip HTML URL is not fetched; completion is reported here only if the video
                // is already cached, otherwise the video download's callback does it.
                if (videoCached && null != listener) {
                    listener.onDownloadCompleted();
                }
            }
        } else {
            LogUtil.e(TAG, "htmlUrl must not be null");
            if (null != listener) {
                listener.onDownloadFailed("htmlUrl must not be null");
            }
            return;
        }

    }

    /**
     * 创建缓存目录
     */
    @SuppressLint("LongLogTag")
    public void createCacheDirs() {

        // When the video directory is missing, only that one is created on this call, and the HTML
        // directory is handled on a later call.
        File filePath = new File(ValretixAdsConfig.AD_VIDEO_ROOT_PATH);
        if (!filePath.exists()) {
            filePath.mkdirs();
            return;
        }

        File filePathHtml = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH);
        if (!filePathHtml.exists()) {
            filePathHtml.mkdirs();
        }
    }

    /**
     * An empty name is rejected because the root path alone names the directory, which exists once
     * createCacheDirs has run, and would read as a cached file.
     */
    private boolean getVideoFileIsExist(String videoName) {
        if (TextUtils.isEmpty(videoName)) {
            return false;
        }
        File file = new File(ValretixAdsConfig.AD_VIDEO_ROOT_PATH + videoName);
        return file.exists();
    }

    /**
     * Same check as above, against the HTML directory.
     */
    private boolean getHtmlFileIsExist(String htmlName) {
        if (TextUtils.isEmpty(htmlName)) {
            return false;
        }
        File file = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH + htmlName);
        return file.exists();
    }

    /**
     * Returns the ad most recently taken off the video queue, or null before any has been; its
     * files may still be downloading.
     */
    public AdInfo getVideoAdInfoCache() {
        if (null != mVideoAdInfo) {
            return mVideoAdInfo;
        }
        return null;
    }

    /**
     * 下载插屏图片
     */
    private void downloadInterstitial(final AdInfo adInfo) {

        // Only the main image download reaches this listener; the icon and border downloads
        // started alongside it pass no listener.
        downloadInterstitial(adInfo, new DownloadListener() {
            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadProcess(double percent, long total) {

            }

            @Override
            public void onDownloadCompleted() {
                // First image URL, the same one the worker downloads; the worker has already
                // rejected a missing or empty list.
                String imgUrl = adInfo.getExtraInfo().getImgUrls().get(0);

                String fileName = "";
                try {
                    fileName = IdsUtil.getFileAllNameByUrl(imgUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (TextUtils.isEmpty(imgUrl)) {
                    return;
                }

                if (AdxAdInterstitialSDK.isImageFileExist(fileName)) {
                    int dimen[] = BitmapUtil.getImageDimenByPathName(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + fileName);
                    // Width over height as a double, so 3 by 2 gives 1.5 instead of the integer 1.
                    double scale = (double) dimen[0] / dimen[1];
                    // Same rule as the worker: portrait rejects ratios above 1.5 and landscape
                    // rejects those below it, e.g. a 1080x1920 image (0.5625) passes in portrait
                    // and fails in landscape; exactly 1.5 passes both.
                    if (ScreenUtil.isPortrait(mContext) ? scale > 1.5 : scale < 1.5) {
                        LogUtil.e(TAG, "AdxInterstitialView imgWidth/imgHeight out of range");
                        // Going through this listener's own onDownloadFailed notifies the caller
                        // and moves the queue on, as for any other failure.
                        onDownloadFailed("AdxInterstitialView imgWidth/imgHeight out of range");
                        return;
                    }
                    AdxReportHelper.report(adInfo, "04");
                    DownloadListener listener = listenerHashMap.remove(adInfo);
                    if (null != listener) {
                        listener.onDownloadCompleted();
                    }
                }
            }

            @Override
            public void onDownloadFailed(String errMsg) {
                // Either branch notifies the caller with a fixed message in place of errMsg; the
                // second also posts a message for the next queued interstitial.
                if (mInterstitialList.size() < 1) {
                    DownloadListener listener = listenerHashMap.remove(adInfo);
                    if (null != listener) {
                        listener.onDownloadFailed("onDownloadFailed");
                    }
                } else {
                    DownloadListener listener = listenerHashMap.remove(adInfo);
                    if (null != listener) {
                        listener.onDownloadFailed("onDownloadFailed");
                    }
                    Message msg1 = new Message();
                    msg1.what = DOWNLOAD_INTERSTITIAL_NEXTONE;
                    mHandler.sendMessage(msg1);
                }
            }
        });
    }

    /**
     * 下载插屏图片
     */
    private void downloadInterstitial(final AdInfo adInfo, DownloadListener listener) {

        // A null or empty image list fails the ad before any report or download.
        if (null == adInfo.getExtraInfo().getImgUrls() || adInfo.getExtraInfo().getImgUrls().size() < 1) {
            if (null != listener) {
                listener.onDownloadFailed("AdInfo imgUrl is empty");
            }
            return;
        }

        String imgUrl = adInfo.getExtraInfo().getImgUrls().get(0);

        if (TextUtils.isEmpty(imgUrl)) {
            if (null != listener) {
                listener.onDownloadFailed("imageUrl is empty");
            }
            return;
        }

        String fileName = "";
        try {
            fileName = IdsUtil.getFileAllNameByUrl(imgUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Icon and border are fetched alongside the main image with no listener, so their outcome
        // never decides success; they start only for an ad with a usable first image.
        downloadIcon(adInfo);
        downloadBorder(adInfo);
        // Code "03" is reported before the image check, whether or not the image is cached.
        AdxReportHelper.report(adInfo, "03");

        //判断图片已经下载完成
        if (AdxAdInterstitialSDK.isImageFileExist(fileName)) { //判断文件是否存在，文件存在即表示要么已下载完成要么下载失败，对于插屏来说就是下载完成
            // An existing image gets the orientation check at once, as no download callback will
            // come for it.
            if (!TextUtils.isEmpty(fileName)) {
                String imageRealPath = ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + fileName;
                File imageFile = new File(imageRealPath);

                if (!imageFile.exists()) { //判断完成必须文件真的存在
                    LogUtil.e(TAG, "interstitial image file is not exists");
                    return;
                } else {

                    //-----------------插屏图片尺寸比例检查 start-----------------

                    int dimen[] = BitmapUtil.getImageDimenByPathName(imageRealPath);

                    //插屏图片原始尺寸(w*h)
                    int imgWidth = dimen[0];
                    int imgHeight = dimen[1];
                    double scale;
                    //判断横竖屏
                    if (ScreenUtil.isPortrait(mContext)) { //竖屏时，插屏宽高比例不能大于1.5，否则将会导致插屏图片变形
                        LogUtil.d(TAG, "isPortrait true");
                        // In portrait a 1200x600 image gives 2.0 and is rejected, while 900x1200
                        // gives 0.75 and is kept.
                        scale = (double) imgWidth / imgHeight;
                        if (scale > 1.5) { //图片变形了
                            LogUtil.e(TAG, "AdxInterstitialView imgWidth/imgHeight > 1.5");
                            if (null != listener) {
                                listener.onDownloadFailed("AdxInterstitialView imgWidth/imgHeight > 1.5");
                            }
                            return;
                        }
                    } else {
                        LogUtil.d(TAG, "isPortrait false");
                        scale = (double) imgWidth / imgHeight;
                        // In landscape the rule turns around: 1200x600 (2.0) is kept and 900x1200
                        // (0.75) is rejected.
                        if (scale < 1.5) {
                            LogUtil.e(TAG, "AdxInterstitialView imgWidth/imgHeight <1.5");
                            if (null != listener) {
                                listener.onDownloadFailed("AdxInterstitialView imgWidth/imgHeight < 1.5");
                            }
                            return;
                        }
                    }
                    LogUtil.d(TAG, "scale-->" + scale);
                    //-----------------插屏图片尺寸比例检查 end-----------------

                    if (null != listener) {
                        listener.onDownloadCompleted();
                    }
                }
            } else {
                if (null != listener) {
                    listener.onDownloadFailed("IMAGE_URL_ERROR");
                }
                return;
            }
        } else {
            // Not on disk yet: the image is fetched with the internal listener, whose completion
            // callback repeats the ratio check.
            downloadImage(imgUrl, fileName, adInfo.getpAdType(), listener);
        }
    }

    /**
     * Picks the cache directory by ad type: 2 saves under the interstitial root, 5 under the
     * native root, and any other type starts no download.
     */
    private void downloadImage(String imgUrl, String fileName, int adType, DownloadListener listener) {
        if (TextUtils.isEmpty(imgUrl)) {
            if (null != listener) {
                listener.onDownloadFailed("IMAGE_URL_ERROR");
            }
        }

        if (adType == 2) {
            String imagePath = ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + fileName;
            CacheDownloadManager.getInstance().download(imgUrl, imagePath, listener);
        } else if (adType == 5) {
            String imagePath = ValretixAdsConfig.AD_NATIVE_ROOT_PATH + fileName;
            CacheDownloadManager.getInstance().download(imgUrl, imagePath, listener);
        }
    }

    /**
     * icon图下载
     */
    private void downloadIcon(final AdInfo adInfo) {
        // Skips when the icon URL is empty, cannot be turned into a file name, or is already
        // cached; otherwise it is fetched with no listener into the directory for the ad's type.
        if(!TextUtils.isEmpty(adInfo.getBasicInfo().getIconUrl())){
            String fileName;
            try {
                fileName = IdsUtil.getFileAllNameByUrl(adInfo.getBasicInfo().getIconUrl());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if(AdxAdInterstitialSDK.isImageFileExist(fileName)){
                return;
            }else {
                LogUtil.d(TAG, "icon download url: " + adInfo.getBasicInfo().getIconUrl());
                downloadImage(adInfo.getBasicInfo().getIconUrl(), fileName, adInfo.getpAdType(), null);
            }
        }
    }

    /**
     * 下载插屏广图片边框
     */
    private void downloadBorder(final AdInfo adInfo) {
        // Only a border whose value starts with http (which includes https) is fetched; other
        // values are left alone here.
        if(!TextUtils.isEmpty(adInfo.getExtraInfo().getBorder()) && adInfo.getExtraInfo().getBorder().startsWith("http")){
            LogUtil.d(TAG, "border download url: " + adInfo.getExtraInfo().getBorder());
            String fileName;
            try {
                fileName = IdsUtil.getFileAllNameByUrl(adInfo.getExtraInfo().getBorder());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if(AdxAdInterstitialSDK.isImageFileExist(fileName)){
                return;
            }else {
                downloadImage(adInfo.getExtraInfo().getBorder(), fileName, adInfo.getpAdType(), null);
            }
        }
    }

    /**
     * Same pattern as the video getter: the interstitial most recently dequeued, or null.
     */
    public AdInfo getInterstitialAdInfoCache() {
        if (null != mInterstitialAdInfo) {
            return mInterstitialAdInfo;
        }
        return null;
    }

    /**
     * 下载原生广告主图
     */
    private void downloadNative(final AdInfo adInfo) {
        // Unlike the video and interstitial listeners, a failure here forwards the original
        // message and posts nothing for the next native ad; each queued native ad is taken by the
        // message posted when it was added.
        downloadNative(adInfo, new DownloadListener() {
            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadProcess(double percent, long total) {

            }

            @Override
            public void onDownloadCompleted() {
                List<String> imgUrls = adInfo.getExtraInfo().getImgUrls();
                // With two image URLs, count must reach 2 inside the loop and the icon file must
                // also exist; if either image is missing, count stays below 2 and nothing is
                // reported.
                int totalSize = imgUrls.size();
                int count = 0;
                String imgUrl;
                for (String imgUrlInfo : imgUrls) {
                    // This runs once for every finished file (the icon and each image). The caller
                    // hears of completion once, when all images and the icon exist in the native
                    // directory: its listener is taken out then, as the files already on disk find
                    // them all in place too.
                    imgUrl = imgUrlInfo;
                    String realPath = ValretixAdsConfig.AD_NATIVE_ROOT_PATH + IdsUtil.getFileAllNameByUrl(imgUrl);
                    if (getImageFileIsExist(realPath)) {
                        count++;
                        if (count == totalSize) {
                            // The icon path is built like the image paths, from the file name of
                            // the icon URL under the native root.
                            if (getImageFileIsExist(ValretixAdsConfig.AD_NATIVE_ROOT_PATH + IdsUtil.getFileAllNameByUrl(adInfo.getBasicInfo().getIconUrl()))) {
                                DownloadListener listener = listenerHashMap.remove(adInfo);
                                if (null != listener) {
                                    listener.onDownloadCompleted();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onDownloadFailed(String errMsg) {
                // A failure of any single file fails the whole ad and removes its listener, so
                // later completions of its other files find none.
                DownloadListener listener = listenerHashMap.remove(adInfo);
                if (null != listener) {
                    listener.onDownloadFailed(errMsg);
                }
            }
        });
    }

    /**
     * 下载原生广告主图
     */
    private void downloadNative(final AdInfo adInfo, final DownloadListener listener) {

        // Nothing is reported or downloaded for an ad without images.
        if (null == adInfo.getExtraInfo().getImgUrls() || adInfo.getExtraInfo().getImgUrls().size() < 1) {
            if (null != listener) {
                listener.onDownloadFailed("AdInfo imgUrl is empty");
            }
            return;
        }

        // This report also passes the block id, unlike the video and interstitial ones.
        AdxReportHelper.report(adInfo, adInfo.getpBlockId(), "03");

        String iconUrl = adInfo.getBasicInfo().getIconUrl();
        // An empty icon URL fails the ad through the listener, yet the image downloads below still
        // start.
        if (TextUtils.isEmpty(iconUrl)) {
            if (null != listener) {
                listener.onDownloadFailed("iconUrl is empty");
            }
        } else {
            // The wrapper forwards each outcome to the internal listener, so icon and image
            // completions all arrive at the same disk check.
            downloadImage(iconUrl, IdsUtil.getFileAllNameByUrl(iconUrl), adInfo.getpAdType(), new DownloadListener() {
                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProcess(double percent, long total) {

                }

                @Override
                public void onDownloadCompleted() {
                    if (null != listener) {
                        listener.onDownloadCompleted();
                    }
                }

                @Override
                public void onDownloadFailed(String errMsg) {
                    if (null != listener) {
                        listener.onDownloadFailed(errMsg);
                    }
                }
            });
        }

        String fileName;
        // Each image is downloaded separately; a URL whose file name cannot be derived, or comes
        // out empty, is skipped without failing the ad.
        for (String imgUrl : adInfo.getExtraInfo().getImgUrls()) {
            try {
                fileName = IdsUtil.getFileAllNameByUrl(imgUrl);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            if (TextUtils.isEmpty(fileName)) {
                continue;
            }

            downloadImage(imgUrl, fileName, adInfo.getpAdType(), new DownloadListener() {
                @Override
                public void onDownloadStarted() {

                }

                @Override
                public void onDownloadProcess(double percent, long total) {

                }

                @Override
                public void onDownloadCompleted() {
                    if (null != listener) {
                        listener.onDownloadCompleted();
                    }
                }

                @Override
                public void onDownloadFailed(String errMsg) {
                    if (null != listener) {
                        listener.onDownloadFailed(errMsg);
                    }
                }
            });
        }
    }

    /**
     * mNativeMap is set at construction and never reassigned, so this returns that live map
     * itself, which the handler keeps adding to.
     */
    public Map<String, AdInfo> getNativeAdInfoCache() {
        if (null != mNativeMap) {
            return mNativeMap;
        }
        return null;
    }

    /**
     * Unlike the two name-based checks above, this one takes a full path; an empty path gives
     * false.
     */
    public static boolean getImageFileIsExist(String realPath) {
        if (TextUtils.isEmpty(realPath)) {
            return false;
        }
        File file = new File(realPath);
        return file.exists();
    }
}
