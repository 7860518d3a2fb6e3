/*
 * Holds one process-wide loader that feeds the Uniplay SDK one native ad request at a time and
 * turns each returned ad into a cached NativeAdBean. init queues a block id with its app id and
 * listener; a main-thread Handler loads the queue head, and each SDK success or failure callback
 * removes that head and posts the next load. A received ad has its images downloaded, is stored in
 * NativeCacheManager under its block id and is announced through onCacheReady. show and the click
 * methods pass the ad index kept in the bean's clickUrl back to the SDK.
 */
package com.valretix.platform.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.MotionEventWrapper;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.uniplay.adsdk.AdNative;
import com.uniplay.adsdk.AdNativeListener;
import com.uniplay.adsdk.NativeAdInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class UniplayNativeRealize {

    public static final String NAME = UniplayNative.NAME;
    public static final String VERSION = UniplayNative.VERSION;
    private static final String TAG = "ValretixAds_" + UniplayNativeRealize.class.getSimpleName();
    /**
     * Application context from the latest init, used for SDK init and image download.
     */
    private Context mContext;

    /**
     * Only the first listener and app id given for a block id are kept; later init calls with the
     * same id reuse them.
     */
    private Map<String, InterstitialAdEventListener> mListenerMap = Collections.synchronizedMap(new HashMap<String, InterstitialAdEventListener>());
    /**
     * Block ids waiting to load; the head is the one being loaded, and a duplicate id is loaded
     * once per entry.
     */
    private LinkedList<String> mDownloadList = new LinkedList<String>();
    private HashMap<String,String> appidMap = new HashMap<String, String>();

    private static UniplayNativeRealize sInstance;

    private Handler mHandler;
    private static final int DOWNLOAD_NEXT_ONE = 1;

    private UniplayNativeRealize() {
        handler();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the Handler is built in the
     * constructor.
     */
    public static synchronized UniplayNativeRealize getInstance() {
        if (null == sInstance) {
            sInstance = new UniplayNativeRealize();
        }
        return sInstance;
    }
    private void handler(){
        if (null == mHandler){
            // Bound to the main looper, so queue heads are loaded on the main thread whatever
            // thread called init.
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case DOWNLOAD_NEXT_ONE:
                            // The head is only peeked here. It stays queued until an SDK callback
                            // removes it, which keeps further loads waiting. A head without a block
                            // id loads nothing, so it is dropped and the next one is loaded.
                            if (!mDownloadList.isEmpty()){
                                String ourBlockId = mDownloadList.getFirst();
                                String appid = appidMap.get(ourBlockId);
                                if(!TextUtils.isEmpty(ourBlockId)) {
                                    //加载广告
                                    loadAd(ourBlockId, appid);
                                } else {
                                    mDownloadList.removeFirst();
                                    mHandler.sendEmptyMessage(DOWNLOAD_NEXT_ONE);
                                }
                            }
                            break;
                    }
                    // Passing the message on keeps Handler's normal callback and handleMessage
                    // path after the switch.
                    super.dispatchMessage(msg);
                }
            };
        }
    }

    public void init(Context context, String unitId, String ourBlockId, final InterstitialAdEventListener listener){
        // The application context keeps the passed Activity from being held by this singleton.
        mContext = context.getApplicationContext();
        if (!mListenerMap.containsKey(ourBlockId)){
            mListenerMap.put(ourBlockId,listener);
        }
        if (!appidMap.containsKey(ourBlockId)) {
            appidMap.put(ourBlockId, unitId);
        }

        mDownloadList.add(ourBlockId);
        // Only the first entry into an empty queue starts loading; later entries wait for the
        // running load's callback to post the next step. Example: init(A) gives size 1 and loads
        // A; init(B) gives size 2 and posts nothing; when A's callback removes A, B is loaded.
        if (mDownloadList.size()==1){
            Message next = new Message();
            next.what = DOWNLOAD_NEXT_ONE;
            mHandler.sendMessage(next);
        }
    }

    private void loadAd(final String ourBlockId, String appid) {
        LogUtil.i(TAG, "loadAd:" + ourBlockId+"   "+appid);
        // The SDK is initialised with the block's app id before every load, so each queued block
        // loads under its own app id.
        AdNative.getInstance().init(mContext,appid);
        AdNative.getInstance().loadAdNativeData(new AdNativeListener() {
            @Override
            public void onAdFailed(String msg) {
                LogUtil.d(TAG, "onAdFailed:" + msg);
                // The head is removed on failure as on success, so the queue does not stall on a
                // failed block.
                if (!mDownloadList.isEmpty()){
                    mDownloadList.removeFirst();
                    Message next = new Message();
                    next.what = DOWNLOAD_NEXT_ONE;
                    mHandler.sendMessage(next);
                }

                if (mListenerMap.containsKey(ourBlockId)) {
                    // The listener is looked up by the captured block id, not by the current queue
                    // head.
                    mListenerMap.get(ourBlockId).onAdFailed(ourBlockId, ValretixAdsError.INTERNAL_ERROR, msg);
                }
            }

            @Override
            public void onAdRecieved(String md5, NativeAdInfo adInfo) {
                LogUtil.d(TAG, "onAdRecieved");

                if (!mDownloadList.isEmpty()){
                    mDownloadList.removeFirst();
                    Message next = new Message();
                    next.what = DOWNLOAD_NEXT_ONE;
                    mHandler.sendMessage(next);
                }

                // A null adInfo still advances the queue but reports nothing to the listener.
                if (null != adInfo) {
                    LogUtil.d(TAG, "icon：" + adInfo.getIcon_url()
                            + "   image:" + adInfo.getImage_url()
                            + "   title:" + adInfo.getTitle()
                            + "   desc:" + adInfo.getDesc());
                    NativeAdBean parseBean = new NativeAdBean();
                    parseBean.platformName = NAME;
                    parseBean.iconUrl = adInfo.getIcon_url();
                    parseBean.imageUrl = adInfo.getImage_url();
                    parseBean.title = adInfo.getTitle();
                    parseBean.desc = adInfo.getDesc(); // desc
                    parseBean.adId = "";
                    // The SDK ad index is kept as a decimal string; show and click parse it back
                    // with Integer.valueOf.
                    parseBean.clickUrl = String.valueOf(adInfo.getIndex());
                    parseBean.ourBlockId = ourBlockId; // ourBlockId

                    // onCacheReady waits for the icon and image download, so a cache-ready ad
                    // already has its bean in NativeCacheManager.
                    NativeDownloadManager.getInstance().download(mContext, ourBlockId, parseBean, new NativeDownloadListener() {
                        @Override
                        public void onDownloadSucceeded(NativeAdBean bean) {
                            NativeCacheManager.getInstance().putNativeBean(ourBlockId, bean);
                            if (mListenerMap.containsKey(ourBlockId)) {
                                mListenerMap.get(ourBlockId).onCacheReady(ourBlockId);
                            }
                        }

                        @Override
                        public void onDownloadFailed(NativeAdBean bean) {
                            if (mListenerMap.containsKey(ourBlockId)) {
                                mListenerMap.get(ourBlockId).onAdFailed(ourBlockId, ValretixAdsError.INTERNAL_ERROR, "Platform return success, but image or icon download failed.");
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     *show
     */
    public void show(String url){
        LogUtil.i(TAG, "show:"+url);
        try {
            // A null or non-numeric url raises NumberFormatException, which is only printed, so
            // the display is not passed to the SDK.
            AdNative.getInstance().onDisplay(Integer.valueOf(url));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     *click
     */
    @Deprecated
    public void click(String url){
        LogUtil.i(TAG, "click:"+url);
        try {
            // Same parsing as show; any other exception from the SDK is also caught and printed.
            AdNative.getInstance().setOnClickListener(Integer.valueOf(url));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void click(String url,MotionEventWrapper wapper){
        LogUtil.i(TAG, "new click:"+url);
        try {
            // A null wrapper throws NullPointerException here, caught by the general handler like
            // any SDK error.
            AdNative.getInstance().setOnClickListener(Integer.valueOf(url),wapper.downX,wapper.downY,wapper.upX,wapper.upY);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
