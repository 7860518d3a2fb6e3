package com.valretix.common.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.valretix.common.utils.LogUtil;

/**
 * Thin wrapper over the framework DownloadManager: enqueues requests and reads the status, local
 * URI and description of a download by its id.
 */
public class DownloadManagerPro {

    private static final String TAG = "ValretixAds_DownloadManagerPro";

    private final DownloadManager mDownloadManager;

    public DownloadManagerPro(Context context) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The id of the new download, or -1 when it could not be enqueued.
     */
    public long enqueue(DownloadManager.Request request) {
        try {
            return mDownloadManager.enqueue(request);
        } catch (Exception e) {
            LogUtil.e(TAG, "enqueue failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * The DownloadManager.STATUS_* of the download, or -1 when it is unknown.
     */
    public int getStatusById(long downloadId) {
        return getInt(downloadId, DownloadManager.COLUMN_STATUS);
    }

    /**
     * The local file URI of the download, or null when it is unknown.
     */
    public String getLocalUri(long downloadId) {
        return getString(downloadId, DownloadManager.COLUMN_LOCAL_URI);
    }

    /**
     * The description set on the request, or null when it is unknown.
     */
    public String getDescById(long downloadId) {
        return getString(downloadId, DownloadManager.COLUMN_DESCRIPTION);
    }

    private int getInt(long downloadId, String column) {
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "query " + column + " failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    private String getString(long downloadId, String column) {
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "query " + column + " failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
