/*
 * Deduplicates file downloads by URL: a singleton keeps a set of URLs with a download in flight,
 * and download() ignores a URL already in the set, completes at once when the target file exists,
 * and otherwise hands the work to HttpHelper.rangeDownload. A wrapping listener forwards every
 * progress callback to the caller's listener and drops the URL from the set on completion or
 * failure, so the same URL can be requested again afterwards.
 */
package com.valretix.adx.cache;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.network.HttpHelper;
import com.valretix.common.utils.LogUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Function: 缓存下载管理类
 */
public class CacheDownloadManager {

    private static final String TAG = "ValretixAds_CacheDownloadManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile CacheDownloadManager sInstance;
    /**
     * URLs whose download has started and not yet completed or failed; created lazily on the first
     * non-empty call and never reset to null.
     */
    private Set<String> mUrlSet;

    private CacheDownloadManager(){}

    public static CacheDownloadManager getInstance(){
        if(null == sInstance){
            synchronized (CacheDownloadManager.class){
                if(null == sInstance){
                    sInstance = new CacheDownloadManager();
                }
            }
        }
        return sInstance;
    }

    @SuppressLint("LongLogTag")
    public void download(final String url, String savePath, final DownloadListener listener){

        // A null or empty URL fails straight away and adds nothing to the set.
        if(TextUtils.isEmpty(url)){
            if(null != listener){
                listener.onDownloadFailed("url not be null");
            }
            return;
        }

        File file = new File(savePath);

        if(null == mUrlSet){
            mUrlSet = new HashSet<>();
        }

        // A repeat call for a URL still downloading only logs; that caller's listener gets no
        // callbacks at all.
        if(!mUrlSet.contains(url)){
            LogUtil.d(TAG,"url set contain url-->" + url);
            mUrlSet.add(url);
            // An existing file at savePath counts as complete with no network request:
            // rangeDownload writes beside it and renames the file once complete.
            if(file.exists()){
                LogUtil.d(TAG,"file has been exist");
                // The entry added just above is taken out again, so an existing file leaves
                // nothing in the set.
                mUrlSet.remove(url);
                if(null != listener){
                    listener.onDownloadCompleted();
                }
            }else{
                LogUtil.d(TAG,"url set contain url start download-->" + url);
                HttpHelper.getInstance().rangeDownload(url, savePath, new DownloadListener() {

                    @Override
                    public void onDownloadStarted() {
                        if(null != listener){
                            listener.onDownloadStarted();
                        }
                    }

                    @Override
                    public void onDownloadProcess(double downloadPercentage, long total) {
                        if(null != listener){
                            listener.onDownloadProcess(downloadPercentage,total);
                        }
                    }

                    @Override
                    public void onDownloadCompleted() {
                        if(null != mUrlSet){
                            // Removed before notifying, so a listener that calls download again
                            // for the same URL starts fresh instead of being ignored.
                            mUrlSet.remove(url);
                        }
                        if(null != listener){
                            listener.onDownloadCompleted();
                        }
                    }

                    @Override
                    public void onDownloadFailed(String e) {
                        if(null != mUrlSet){
                            LogUtil.d(TAG,"remove url-->" + url);
                            // Removing the entry on failure lets a retry of the same URL issue a
                            // new request.
                            mUrlSet.remove(url);
                        }
                        if(null != listener){
                            listener.onDownloadFailed(e);
                        }
                    }
                });
            }
        }else{
            LogUtil.d(TAG,"url set has url-->" + url);
        }
    }

}
