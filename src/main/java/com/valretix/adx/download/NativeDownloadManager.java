/*
 * Downloads a native ad's icon and large image into ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH and
 * tells a per-slot listener once both files are on disk. download() checks the bean, queues it in
 * a shared pending list, registers its listener and starts a NativeDownloadTask on the shared
 * executor for each URL that has no tracked task. Each task's callback clears its entry in the
 * icon or image task map and posts a message to a main-looper handler. The handler finds pending
 * beans by URL, checks that both final files exist, points the bean's URLs at the local files and
 * calls the listener. The pending list, listener map and handler are static, so they outlive any
 * single instance.
 */
package com.valretix.adx.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adx.listener.NativeDownloadTaskListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ThreadPoolExecutorManager;
import com.valretix.common.utils.Utils;
import com.valretix.listener.NativeDownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NativeDownloadManager {
    private static final String TAG = "ValretixAds_NativeDownloadManager";
    /**
     * Created lazily by getInstance() and cleared by onDestory(); the manager's task maps belong
     * to this instance.
     */
    private static NativeDownloadManager sInstance;
    private Context mContext;
    /**
     * Built once per created instance in init() on the main looper, so every listener result
     * coming from a download task is delivered on the main thread.
     */
    private static Handler mHandler;
    /**
     * Running icon tasks keyed by icon URL. An entry is added just before its task is submitted
     * and removed by that task's callback, so a second download() for the same URL reuses the
     * running task instead of starting another.
     */
    private HashMap<String, NativeDownloadTask> mIconHashMap = new HashMap<String, NativeDownloadTask>();
    /**
     * Running image tasks keyed by image URL, with the same add-before-submit and
     * remove-in-callback rule as the icon map.
     */
    private HashMap<String, NativeDownloadTask> mImageHashMap = new HashMap<String, NativeDownloadTask>();
    /**
     * The key is ourBlockId concatenated with platformName. A non-null listener replaces the one
     * stored for its key.
     */
    private static HashMap<String, NativeDownloadListener> mListenerHashMap = new HashMap<String, NativeDownloadListener>();
    /**
     * Beans still waiting for a result. A bean leaves the list when the handler reports it, or
     * when download() finds both files already present. It is synchronized because download() can
     * run on any thread while the handler edits it on the main thread.
     */
    private static List<NativeAdBean> mList = Collections.synchronizedList(new ArrayList<NativeAdBean>());
    /**
     * Message codes posted by task callbacks. The two finished codes report success only when both
     * files exist; the two failed codes report failure only when at least one file is missing.
     */
    private static final int DOWNLOAD_ICON_FINISHED = 1;
    private static final int DOWNLOAD_IMAGE_FINISHED = 2;
    private static final int DOWNLOAD_ICON_FAILED = 3;
    private static final int DOWNLOAD_IMAGE_FAILED = 4;

    private NativeDownloadManager() {

    }

    /**
     * Synchronized so that concurrent first calls create a single instance and run init() exactly
     * once. After onDestory() the next call makes a new instance and a new handler, while the
     * static list and listener map keep their contents.
     */
    public static synchronized NativeDownloadManager getInstance() {
        if (null == sInstance) {
            sInstance = new NativeDownloadManager();
            init();
        }

        return sInstance;
    }

    private static void init() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // All four cases follow the same steps: read the finished URL and the two file
                // names from the bundle, collect pending beans whose URL matches, and decide from
                // which local files exist.
                switch (msg.what) {
                case DOWNLOAD_ICON_FINISHED:
                    Bundle iconBundle = msg.getData();
                    String fileUrl = iconBundle.getString("iconUrl");
                    String iconFileName = iconBundle.getString("iconName");
                    String imageFileName = iconBundle.getString("imageName");
                    List<NativeAdBean> beanList;

                    // The helper returns a new list, so removing beans from mList inside this loop
                    // does not disturb the iteration.
                    beanList = getBeanByIconUrl(fileUrl, mList);
                    if (null != beanList) {
                        for (int i = 0; i < beanList.size(); i++) {
                            NativeAdBean bean = beanList.get(i);

                            // If the icon finishes while the image is still downloading, this
                            // check fails and the bean stays pending; the later image message then
                            // finds both files and reports success.
                            if (localFileIsReady(iconFileName, imageFileName)) {
                                NativeDownloadListener listener = mListenerHashMap.get(bean.ourBlockId + bean.platformName);
                                if (null != listener) {
                                    // The stored URLs become local paths without the .tmp suffix,
                                    // matching the names the tasks rename their files to.
                                    bean.iconUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconFileName;
                                    bean.imageUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH
                                            + imageFileName;
                                    listener.onDownloadSucceeded(bean);
                                }
                                // The bean is removed even when no listener is registered, so a
                                // later message for the other file cannot report it again.
                                mList.remove(bean);
                            }
                        }
                    }

                    break;
                case DOWNLOAD_IMAGE_FINISHED:
                    Bundle imageBundle = msg.getData();
                    fileUrl = imageBundle.getString("imageUrl");
                    iconFileName = imageBundle.getString("iconName");
                    imageFileName = imageBundle.getString("imageName");
                    // Image messages are matched on the bean's imageUrl; otherwise this case
                    // mirrors the icon one.
                    beanList = getBeanByImageUrl(fileUrl, mList);
                    if (null != beanList) {
                        for (int i = 0; i < beanList.size(); i++) {
                            NativeAdBean bean = beanList.get(i);
                            if (localFileIsReady(iconFileName, imageFileName)) {
                                NativeDownloadListener listener = mListenerHashMap.get(bean.ourBlockId + bean.platformName);
                                if (null != listener) {
                                    bean.iconUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconFileName;
                                    bean.imageUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH
                                            + imageFileName;
                                    listener.onDownloadSucceeded(bean);
                                }
                                mList.remove(bean);
                            }
                        }
                    }
                    break;
                // Failure is reported as soon as one file is missing. For example, if the icon
                // fails while the image is still running, the listener gets onDownloadFailed now
                // and the bean is removed; the later image success message then matches no pending
                // bean and does nothing.
                case DOWNLOAD_ICON_FAILED:
                    Bundle iconBundle1 = msg.getData();
                    fileUrl = iconBundle1.getString("iconUrl");
                    iconFileName = iconBundle1.getString("iconName");
                    imageFileName = iconBundle1.getString("imageName");
                    beanList = getBeanByIconUrl(fileUrl, mList);
                    if (null != beanList) {
                        for (int i = 0; i < beanList.size(); i++) {
                            NativeAdBean bean = beanList.get(i);
                            if (!localFileIsReady(iconFileName, imageFileName)) {
                                NativeDownloadListener listener = mListenerHashMap.get(bean.ourBlockId + bean.platformName);
                                if (null != listener) {
                                    listener.onDownloadFailed(bean);
                                }
                                mList.remove(bean);
                            }
                        }
                    }
                    break;
                case DOWNLOAD_IMAGE_FAILED:
                    Bundle imageBundle1 = msg.getData();
                    fileUrl = imageBundle1.getString("imageUrl");
                    iconFileName = imageBundle1.getString("iconName");
                    imageFileName = imageBundle1.getString("imageName");
                    beanList = getBeanByImageUrl(fileUrl, mList);
                    if (null != beanList) {
                        for (int i = 0; i < beanList.size(); i++) {
                            NativeAdBean bean = beanList.get(i);
                            if (!localFileIsReady(iconFileName, imageFileName)) {
                                NativeDownloadListener listener = mListenerHashMap.get(bean.ourBlockId + bean.platformName);
                                if (null != listener) {
                                    listener.onDownloadFailed(bean);
                                }
                                mList.remove(bean);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Results reach the listener either at once on the calling thread (bad input, or files already
     * present) or later on the main thread through mHandler. The context must be non-null on the
     * first call, since its application context is stored and reused by every later task.
     */
    public synchronized void download(Context context, final String ourBlockId, NativeAdBean bean,
            final NativeDownloadListener listener) {
        // Only the application context is kept, so the singleton does not hold on to an Activity;
        // the first caller's context is used for all later tasks.
        if (null == mContext) {
            mContext = context.getApplicationContext();
        }

        // A null bean is reported as onDownloadFailed(null).
        if (null == bean) {
            if (null != listener) {
                listener.onDownloadFailed(null);
            }

            return;
        }

        // With an empty bean.ourBlockId the call fails only when a listener is given; without one
        // it carries on.
        if (TextUtils.isEmpty(bean.ourBlockId) && null != listener) {
            listener.onDownloadFailed(bean);
            return;
        }

        boolean iconUrlIsEmpty = TextUtils.isEmpty(bean.iconUrl);
        boolean imageUrlIsEmpty = TextUtils.isEmpty(bean.imageUrl);

        // if both urls are empty, the download fails.
        if (iconUrlIsEmpty && imageUrlIsEmpty) {
            if (null != listener) {
                listener.onDownloadFailed(bean);
            }

            return;
        }

        // A single missing URL is filled from the other. For example, iconUrl "" and imageUrl "u"
        // become "u" for both, and the same resource is fetched as both icon and image.
        if (iconUrlIsEmpty) {
            bean.iconUrl = bean.imageUrl;
        } else if (imageUrlIsEmpty) {
            bean.imageUrl = bean.iconUrl;
        }

        // Removing before adding keeps a single entry for this bean (as judged by its equals) and
        // moves it to the end of the list.
        mList.remove(bean);
        mList.add(bean);

        // A null listener never replaces one already stored for the key, but it creates the entry
        // when there is none. The handler looks the listener up with bean.ourBlockId, so the
        // ourBlockId argument must equal the bean's field for the listener to be found.
        if (null != listener || !mListenerHashMap.containsKey(ourBlockId + bean.platformName)) {
            mListenerHashMap.put(ourBlockId + bean.platformName, listener);
        }

        String iconUrl = bean.iconUrl;
        String imageUrl = bean.imageUrl;
        if (!TextUtils.isEmpty(iconUrl) && !TextUtils.isEmpty(imageUrl)) {

            LogUtil.i(TAG, "iconUrl: " + iconUrl);
            LogUtil.i(TAG, "imageUrl: " + imageUrl);

            // Each name comes from the URL, a kind tag and the current time, so every call gets
            // new names. The tag keeps the icon and image names apart even when both URLs are the
            // same. Tasks write to the name plus ".tmp" and drop the suffix when they finish.
            final String iconFileName = Utils.md5(iconUrl + "icon" + System.currentTimeMillis());
            final String imageFileName = Utils.md5(imageUrl + "image" + System.currentTimeMillis());

            String iconFilePath = null;
            try {
                iconFilePath = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconFileName + ".tmp";
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.w("ValretixAds_NativeDownloadManager", "get icon path failed");
            }

            // Get imagePath
            String imageFilePath = null;
            try {
                imageFilePath = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageFileName + ".tmp";
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.w("ValretixAds_NativeDownloadManager", "get image path failed");
            }

            // If both final files are already there, success is reported synchronously and no task
            // is started; the task map entries for these URLs are cleared as well.
            if (localFileIsReady(iconFileName, imageFileName)) {
                LogUtil.d(TAG, "icon and image have been exist");
                mList.remove(bean);
                mIconHashMap.remove(bean.iconUrl);
                mImageHashMap.remove(bean.imageUrl);
                // The listener is looked up by the bean's own ourBlockId, as the handler does.
                NativeDownloadListener naListener = mListenerHashMap.get(bean.ourBlockId + bean.platformName);
                if (null != naListener) {
                    bean.iconUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconFileName;
                    bean.imageUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageFileName;
                    naListener.onDownloadSucceeded(bean);
                }
                return;
            }

            // check Icon has downloaded or not
            File iconFile = null;
            try {
                iconFile = new File(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // check image has downloaded or not
            File imageFile = null;
            try {
                imageFile = new File(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // begin Icon download task
            NativeDownloadTask iconTask = mIconHashMap.get(bean.iconUrl);
            // An existing final icon file means only the image still needs fetching; readiness is
            // decided later by the handler.
            if (null != iconFile && iconFile.exists()) {
                LogUtil.d(TAG, "icon has been exist");
            } else if (null == iconTask) {
                iconTask = new NativeDownloadTask(mContext, iconUrl, iconFilePath, bean, iconFileName,
                        imageFileName, new NativeDownloadTaskListener() {
                            @Override
                            public void onDownLoadSucceed(NativeAdBean bean, String iconFileName,
                                    String imageFileName) {
                                // Callbacks run on an executor thread. Taking the manager's
                                // monitor, the same lock download() holds, keeps the map update
                                // from interleaving with download()'s check-and-put.
                                synchronized (NativeDownloadManager.this) {
                                    if (mIconHashMap.containsKey(bean.iconUrl)) {
                                        LogUtil.d(TAG, "Icon download success, remove icon download task");
                                        mIconHashMap.remove(bean.iconUrl);
                                    }
                                }

                                // The bundle carries the URL for matching pending beans and both
                                // file names for the readiness check in the handler.
                                Message message = new Message();
                                message.what = DOWNLOAD_ICON_FINISHED;
                                Bundle bundle = new Bundle();
                                bundle.putString("iconUrl", bean.iconUrl);
                                bundle.putString("iconName", iconFileName);
                                bundle.putString("imageName", imageFileName);
                                message.setData(bundle);
                                mHandler.sendMessage(message);
                            }

                            @Override
                            public void onDownLoadFailure(NativeAdBean bean, String iconFileName,
                                    String imageFileName) {
                                synchronized (NativeDownloadManager.this) {
                                    if (mIconHashMap.containsKey(bean.iconUrl)) {
                                        LogUtil.d(TAG, "Icon download failure, remove icon download task. " + iconFileName);
                                        mIconHashMap.remove(bean.iconUrl);
                                    }
                                }

                                Message message = new Message();
                                message.what = DOWNLOAD_ICON_FAILED;
                                Bundle bundle = new Bundle();
                                bundle.putString("iconUrl", bean.iconUrl);
                                bundle.putString("iconName", iconFileName);
                                bundle.putString("imageName", imageFileName);
                                message.setData(bundle);
                                mHandler.sendMessage(message);
                            }
                        });

                // Connect and socket-read timeouts of 10 s each. The client must be set before
                // execution because the task's run() uses httpClient directly.
                BasicHttpParams parameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(parameters, 10000);
                HttpConnectionParams.setSoTimeout(parameters, 10000);
                iconTask.httpClient = new DefaultHttpClient(parameters);
                // Registered before submission so a concurrent download() for the same URL sees
                // the running task.
                mIconHashMap.put(bean.iconUrl, iconTask);
                ThreadPoolExecutorManager.getInstance().getVideoExecutor().execute(iconTask);
            } else {
                LogUtil.w(TAG, "iconTask have been exist");
            }

            // begin image download task
            NativeDownloadTask imageTask = mImageHashMap.get(bean.imageUrl);
            if (null != imageFile && imageFile.exists()) {
                LogUtil.d(TAG, "image has been exist");
            } else if (null == imageTask) {
                imageTask = new NativeDownloadTask(mContext, imageUrl, imageFilePath, bean,
                        iconFileName, imageFileName, new NativeDownloadTaskListener() {
                            @Override
                            public void onDownLoadSucceed(NativeAdBean bean, String iconFileName,
                                    String imageFileName) {
                                synchronized (NativeDownloadManager.this) {
                                    if (mImageHashMap.containsKey(bean.imageUrl)) {
                                        LogUtil.d(TAG, "Image download success, remove image download task.");
                                        mImageHashMap.remove(bean.imageUrl);
                                    }
                                }

                                Message message = new Message();
                                message.what = DOWNLOAD_IMAGE_FINISHED;
                                Bundle bundle = new Bundle();
                                bundle.putString("imageUrl", bean.imageUrl);
                                bundle.putString("iconName", iconFileName);
                                bundle.putString("imageName", imageFileName);
                                message.setData(bundle);
                                mHandler.sendMessage(message);
                            }

                            @Override
                            public void onDownLoadFailure(NativeAdBean bean, String iconFileName,
                                    String imageFileName) {
                                synchronized (NativeDownloadManager.this) {
                                    if (mImageHashMap.containsKey(bean.imageUrl)) {
                                        LogUtil.d(TAG, "Image download failure, remove image download task. " + imageFileName);
                                        mImageHashMap.remove(bean.imageUrl);
                                    }
                                }

                                Message message = new Message();
                                message.what = DOWNLOAD_IMAGE_FAILED;
                                Bundle bundle = new Bundle();
                                bundle.putString("imageUrl", bean.imageUrl);
                                bundle.putString("iconName", iconFileName);
                                bundle.putString("imageName", imageFileName);
                                message.setData(bundle);
                                mHandler.sendMessage(message);
                            }
                        });

                // Same 10 s timeouts as the icon task, set before the task is submitted.
                BasicHttpParams parameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(parameters, 10000);
                HttpConnectionParams.setSoTimeout(parameters, 10000);
                imageTask.httpClient = new DefaultHttpClient(parameters);
                // Registered before submission, as for icon tasks.
                mImageHashMap.put(bean.imageUrl, imageTask);
                ThreadPoolExecutorManager.getInstance().getVideoExecutor().execute(imageTask);
            } else {
                LogUtil.w(TAG, "imageTask have been exist");
            }
        } else {
            if (null != listener) {
                listener.onDownloadFailed(bean);
            }
        }
    }

    /**
     * Check Icon and Image are ready or not
     */
    private static boolean localFileIsReady(String iconFileName, String imageFileName) {
        boolean isReady = false;
        if (TextUtils.isEmpty(iconFileName) || TextUtils.isEmpty(imageFileName)) {
            return isReady;
        }

        File iconFile;
        File imageFile;
        try {
            iconFile = new File(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconFileName);
            imageFile = new File(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageFileName);
            if (iconFile.exists() && imageFile.exists()) {
                isReady = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isReady;
    }

    /**
     * Collects pending beans whose iconUrl equals the given URL into a new list. Returns null for
     * an empty URL, an empty pending list or no match, which callers test before looping.
     */
    private static List<NativeAdBean> getBeanByIconUrl(String iconUrl, List<NativeAdBean> list) {
        if (TextUtils.isEmpty(iconUrl)) {
            return null;
        }

        List<NativeAdBean> beanList = null;

        if (null != list && list.size() >= 1) {
            beanList = new ArrayList<NativeAdBean>();
            for (int i = 0; i < list.size(); i++) {
                NativeAdBean bean = list.get(i);
                if (iconUrl.equals(bean.iconUrl)) {
                    beanList.add(bean);
                }
            }

            if (beanList.size() < 1) {
                beanList = null;
            }
        }

        return beanList;
    }

    /**
     * Same as getBeanByIconUrl, but matching on imageUrl.
     */
    private static List<NativeAdBean> getBeanByImageUrl(String imageUrl, List<NativeAdBean> list) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        List<NativeAdBean> beanList = null;

        if (null != list && list.size() >= 1) {
            beanList = new ArrayList<NativeAdBean>();
            for (int i = 0; i < list.size(); i++) {
                NativeAdBean bean = list.get(i);
                if (imageUrl.equals(bean.imageUrl)) {
                    beanList.add(bean);
                }
            }

            if (beanList.size() < 1) {
                beanList = null;
            }
        }

        return beanList;
    }

    /**
     * Drops only the singleton reference, and with it the task maps. The static handler, pending
     * list and listener map stay, and running tasks still post to the handler.
     */
    public void onDestory() {
        if (null != sInstance) {
            sInstance = null;
        }
    }
}
