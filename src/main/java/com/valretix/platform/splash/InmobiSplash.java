/*
 * Loads one InMobi native ad for a splash slot, reads an image URL from its custom content,
 * downloads that image to a file and draws it full size in the host container. preload checks the
 * arguments, then creates the InMobiNative on the UI thread with an inner listener and starts the
 * load. That listener's success callback leads to downloadImg and then to showImage. show attaches
 * the image view and starts a five-second timer, and that timer, not any ad event, ends the
 * splash. The handler, view, container and native ad are shared fields, and onDestroy clears the
 * handler queue and releases the native ad.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.Utils;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.inmobi.InMobiWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class InmobiSplash extends BaseSplashPlatform {
    private static final String TAG = "ValretixAds_" + InmobiSplash.class.getSimpleName();
    /**
     * Status returned by getStatusCode: 0 until preload, 1 while load() is being called, 2 once it
     * returns, and 4 after callbackFailed or onAdLoadFailed.
     */
    private int mStatusCode = 0;
    private Activity mActivity;
    private String mAppKey = "";
    private String mOurBlockId = "";
    private SplashAdListener mSplashAdListener;
    private ViewGroup mAdContainer;
    private long realBlockId;
    private InMobiNative mInMobiNative;
    private ImageView mImageView;
    private Handler mHandler;
    private InmobiSplashAdListener mInmobiSplashAdListener;
    /**
     * Set once show() has scheduled its dismiss timer; showImage reads it so that a missing image
     * file does not schedule a second dismissal.
     */
    private boolean mDismissPosted;

    public InmobiSplash(String appKey, String appSecret, String platformBlockId, int platformPriceLevel) {
        super(appKey, appSecret, platformBlockId, platformPriceLevel);
    }

    @Override
    public int getStatusCode(String blockId) {
        return mStatusCode;
    }
    @Override
    public void preload(Activity activity, String appKey, String
            placementId, final String blockId, String ourBlockId, SplashAdListener listener) {
        LogUtil.i(TAG, "InmobiSplash preload: [appKey=" + appKey + ",blockId="+blockId+"]");
        mSplashAdListener = listener;
        // Stored before the checks so that later callbacks carry an empty string instead of null
        // when ourBlockId is absent.
        mOurBlockId = ourBlockId == null ? "" : ourBlockId;
        if (null == activity) {
            LogUtil.w(TAG, "The param activity is null.");
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "The param activity can not be null.");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            LogUtil.w(TAG, "The param appKey is empty.");
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "The param appKey can not be empty.");
            return;
        }
        if (TextUtils.isEmpty(blockId)) {
            LogUtil.w(TAG, "The param blockId is empty.");
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "The param blockId is empty.");
            return;
        }
        if (TextUtils.isEmpty(ourBlockId)) {
            LogUtil.w(TAG, "The param ourBlockId is empty.");
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "The param ourBlockId is error.");
            return;
        }
        // InMobiNative takes a long placement id: blockId "1234" becomes 1234L, while "12a"
        // throws, sets status 4 and fails with INVALID_ARGUMENT.
        try{
            realBlockId = Long.valueOf(blockId);
        }catch (NumberFormatException e){
            mStatusCode = 4;
            LogUtil.e(TAG,"The param blockId is not be formatted.");
            callbackFailed(mSplashAdListener, ourBlockId, ValretixAdsError.INVALID_ARGUMENT, "The param blockId is error.");
            e.printStackTrace();
            return;
        }
        mActivity = activity;
        mAppKey = appKey;
        // A main-looper handler, created anew on each preload, runs the dismiss timers and moves
        // download completion onto the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        // Reset so that a new preload does not inherit the flag from an earlier show() timer.
        mDismissPosted = false;
        mSplashAdListener = listener;
        if (null == mInmobiSplashAdListener) {
            mInmobiSplashAdListener = new InmobiSplashAdListener();
        }
        // SDK init runs first in the same UI-thread runnable, so the native ad is always created
        // and loaded after it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InMobiWrapper.get().initInMobiSDK(mActivity, mAppKey);
                mInMobiNative = new InMobiNative(mActivity, realBlockId, mInmobiSplashAdListener);
                reportEvent("03");
                mStatusCode = 1;
                mInMobiNative.load();
                mStatusCode = 2;
                // Ready is reported as soon as load() has been started, before InMobi reports
                // success or failure, so a later onAdLoadFailed can still follow a ready callback.
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsReady(mOurBlockId);
                }
            }
        });
    }

    /**
     * Every splash report from this class carries the same fixed DSP id and version; only the
     * event code varies.
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId("Inmobi")
                .setDspVersion("7.1.1");
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * Shared failure path: it marks status 4 and forwards the error when a listener exists; it
     * does not cancel timers or release the native ad.
     */
    private void callbackFailed(SplashAdListener listener, String blockId, ValretixAdsError valretixAdsError, String msg) {
        mStatusCode = 4;
        if (listener != null) {
            listener.onAdsFailure(blockId, valretixAdsError, msg);
        }
    }

    @Override
    public void show(ViewGroup container, String appKey, String blockId) {
        LogUtil.i(TAG, "Inmobi_Splash show: " + mAppKey + " " + blockId);
        // If the container is null, initImageView reports a failure, but the dismiss timer below
        // is still posted whenever a handler exists.
        initImageView(container);
        if (null != mHandler) {
            mDismissPosted = true;
            // The splash ends 5000 ms after show(), whether or not the image was drawn, reporting
            // event 07 and COMPLETED; onDestroy removes this runnable if it runs first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportEvent("07");
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
                    }
                }
            }, 5000L);
        }
    }

    private void initImageView(ViewGroup container) {
        if (null == container) {
            mImageView = null;
            callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INVALID_ARGUMENT, "InmobiSplash container is null");
            return;
        }
        mAdContainer = container;
        // The view is built with the activity stored by preload.
        mImageView = new ImageView(mActivity);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setBackgroundColor(0);
        // A tap on the full-size image goes through InMobi, which records the click and opens the
        // landing page; the app's click callback comes later from onUserWillLeaveApplication.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mInMobiNative) {
                    mInMobiNative.reportAdClickAndOpenLandingPage();
                }
            }
        });
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(layoutParams);
        mAdContainer.addView(mImageView, layoutParams);
    }

    /**
     * 拼接目录结构，下载图片
     *
     * @param imgUrl 下载地址URL
     */
    private void downloadImg(String imgUrl) {
        if (TextUtils.isEmpty(imgUrl) && null != mSplashAdListener) {
            callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Inmobi, imgUrl is empty");
            return;
        }
        // The cache file name is the MD5 of the URL placed under the splash root, so the same URL
        // always maps to the same file path.
        String imgNmae = Utils.md5(imgUrl);
        final String filePath = ValretixAdsConfig.AD_SPLASH_ROOT_PATH + imgNmae;
        HttpHelper.getInstance().rangeDownload(imgUrl, filePath, new DownloadListener() {
            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadProcess(double progress, long total) {
            }

            @Override
            public void onDownloadCompleted() {
                LogUtil.d(TAG, "OnDownloadCompleted");
                reportEvent("04");
                // Completion may arrive off the main thread; because showImage touches views, it
                // runs directly only on the main looper and is otherwise posted to the main
                // handler.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    showImage(filePath);
                    return;
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showImage(filePath);
                        }
                    });
                }
            }

            @Override
            public void onDownloadFailed(String message) {
                LogUtil.d(TAG, "onDownloadFailed-->" + message);
                LogUtil.w(TAG, "Inmobi download failed reason：" + message);
                callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Inmobi download failed reason：" + message);
            }
        });
    }

    /**
     * 根据文件路径获取输入流，展示图片
     *
     * @param path 图片路径
     */
    private void showImage(String path) {
        if (TextUtils.isEmpty(path) && null != mSplashAdListener) {
            callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Inmobi path is error");
            return;
        }
        // If show() has not yet created the image view, or onDestroy has released the native ad,
        // the downloaded image is left undrawn and no callback fires.
        if (null == mImageView || null == mInMobiNative) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            FileInputStream inputStream;
            try {
                // The stream is closed right after decoding; a decode that returns null still
                // reaches setImageBitmap and the presentation callback.
                inputStream = new FileInputStream(path);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mImageView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Inmobi Path :" + path + " File not founds");
                return;
            }
            // Presentation is reported only after the bitmap has been set, followed by events 14
            // and 05.
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsPresent(mOurBlockId);
            }
            reportEvent("14");
            reportEvent("05");
            // Asks InMobi for its primary view at the container's current width, passing the
            // container as both the view and the parent; the returned view is not added anywhere.
            mInMobiNative.getPrimaryViewOfWidth(mActivity, mAdContainer, mAdContainer, mAdContainer.getWidth());
        } else {
            // When the downloaded file is missing, a 5-second dismiss is scheduled here unless
            // show() has already started its own timer.
            if (mDismissPosted) {
                return;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != mSplashAdListener) {
                        mSplashAdListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.COMPLETED);
                    }
                }
            }, TimeUnit.SECONDS.toMillis(5));
        }
    }

    @Override
    public void onResume() {
        if (mInMobiNative != null) {
            mInMobiNative.resume();
        }
    }

    @Override
    public void onPause() {
        if (mInMobiNative != null) {
            mInMobiNative.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Drops every pending runnable on this handler, including the five-second dismiss and any
        // posted showImage, so no listener call comes from them after destroy.
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (null != mInMobiNative) {
            // the container is only set once show() was called
            if (null != mAdContainer) {
                mAdContainer.removeAllViews();
            }
            mInMobiNative.destroy();
            // Nulling the field makes showImage return early and turns the image's click handler
            // into a no-op.
            mInMobiNative = null;
        }
    }

    /**
     * Native回调
     */
    private class InmobiSplashAdListener implements InMobiNative.NativeAdListener {

        @Override
        public void onAdLoadSucceeded(@NonNull InMobiNative inMobiNative) {
            LogUtil.d(TAG, "onAdLoadSucceeded: " + mOurBlockId);
            // Only the custom content JSON is used: the image URL comes from screenshots.url, and
            // without that object imgUrl stays empty, which downloadImg reports as a failure when
            // a listener is set.
            JSONObject jsonObject = inMobiNative.getCustomAdContent();
            if (null != jsonObject) {
                LogUtil.d(TAG, "InMobiNative getAdContent： " + jsonObject.toString());
                String imgUrl = "";
                JSONObject screenShots = jsonObject.optJSONObject("screenshots");
                if (null != screenShots) {
                    imgUrl = screenShots.optString("url");
                }
                downloadImg(imgUrl);
            } else {
                // Without custom content only a warning is logged; no failure is reported, so only
                // the show() timer ends the splash.
                LogUtil.w(TAG, "InMobi Splash Ad has not custom ad content.");
            }
        }

        @Override
        public void onAdLoadFailed(@NonNull InMobiNative inMobiNative, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
            LogUtil.d(TAG, "onAdLoadFailed: " + inMobiAdRequestStatus.getMessage() + " " + inMobiAdRequestStatus.getStatusCode());
            mStatusCode = 4;
            callbackFailed(mSplashAdListener, mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Inmobi onAdLoadFailed");
        }

        @Override
        public void onAdFullScreenDismissed(InMobiNative inMobiNative) {

        }

        @Override
        public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {

        }

        @Override
        public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {

        }

        @Override
        public void onUserWillLeaveApplication(InMobiNative inMobiNative) {
            LogUtil.d(TAG, "onUserLeftApplication");
            // Leaving the app is what counts as a click here: event 06 is reported and onAdsClick
            // fires, while onAdClicked below only logs.
            reportEvent("06");
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsClick(mOurBlockId);
            }
        }

        @Override
        public void onAdImpressed(@NonNull InMobiNative inMobiNative) {

        }

        @Override
        public void onAdClicked(@NonNull InMobiNative inMobiNative) {
            LogUtil.d(TAG, "onAdClicked");
        }

        @Override
        public void onMediaPlaybackComplete(@NonNull InMobiNative inMobiNative) {

        }

        @Override
        public void onAdStatusChanged(@NonNull InMobiNative inMobiNative) {

        }

        @Override
        public void onUserSkippedMedia(@NonNull InMobiNative inMobiNative) {

        }
    }
}
