package com.valretix.adutil.network;

/**
 * Progress of a file download (HttpHelper.rangeDownload, CacheDownloadManager).
 */
public interface DownloadListener {

    void onDownloadStarted();

    /**
     * @param percent the part downloaded so far, 0..100
     * @param total   the length of the file as the server reported it
     */
    void onDownloadProcess(double percent, long total);

    void onDownloadCompleted();

    void onDownloadFailed(String message);
}
