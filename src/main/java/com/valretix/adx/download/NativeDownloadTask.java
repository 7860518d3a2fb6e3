/*
 * Runnable that downloads one URL into a .tmp file using the HttpClient assigned to httpClient,
 * then renames the file to its final name and reports the outcome to its listener. The constructor
 * takes the length of any existing .tmp file as the resume offset. run() sends a Range request
 * from that offset, appends only on a 206 reply and copies the body in 4 KB chunks, checking pause
 * and cancel flags between chunks. The icon and image file names are not used here; they are only
 * handed back to the listener.
 */
package com.valretix.adx.download;

import android.content.Context;
import android.os.Build;

import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adx.listener.NativeDownloadTaskListener;
import com.valretix.common.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class NativeDownloadTask implements Runnable {
    private static final String TAG = "ValretixAds_NativeDownloadTask";

    private Context mContext;
    private String mUrl;
    private String mFilePath;

    /**
     * Bytes already written: it starts at the .tmp file's length, is reset to 0 when the server
     * ignores the range, and grows with each chunk written.
     */
    private int mDownloadPosition;

    /**
     * Read under the task's monitor in run(); cancel is honored inside the loop only while pause
     * is also set.
     */
    private boolean mPauseRequired = false;
    private boolean mCancelRequired = false;

    /**
     * Must be set before run(); if it is null, the execute call throws and the failure callback
     * fires.
     */
    public HttpClient httpClient;
    private static final int BUFFER = 4 * 1024;
    private NativeDownloadTaskListener mNativeDownloadTaskListener;
    private NativeAdBean mNativeAdBean;

    private String mIconName;
    private String mImageName;

    public NativeDownloadTask(Context context, String url, String filePath,
            NativeAdBean bean, String iconFileName, String imageFileName,
            NativeDownloadTaskListener listener) {
        mContext = context;
        mUrl = url;
        mFilePath = filePath;
        mNativeAdBean = bean;
        mIconName = iconFileName;
        mImageName = imageFileName;
        mNativeDownloadTaskListener = listener;
        // A null path skips the resume check, so the download starts from byte 0.
        if (null != mFilePath) {
            determineStatusAndProgress(mFilePath);
        }
        disableConnectionReuseIfNecessary();
    }

    /**
     * For example, a 1500-byte leftover .tmp file gives a position of 1500 and a request header
     * "bytes=1500-".
     */
    private void determineStatusAndProgress(String pathName) {
        if (null == pathName) {
            return;
        }
        File file = new File(pathName);

        if (file.isFile() && file.exists()) {
            // TODO mDownloadPosition  is int, and file.length is long
            mDownloadPosition = (int) file.length();
        }
    }

    private void disableConnectionReuseIfNecessary() {
        // Before Froyo, keep-alive is turned off for the whole process through a system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Begin the download the url resource.
     */
    @Override
    public void run() {
        HttpGet httpRequest = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            httpRequest = new HttpGet(mUrl);
            httpRequest.setHeader("Connection", "keep-alive"); // Allow
                                                               // keep
                                                               // alive
            httpRequest.setHeader("Accept-Encoding", "identity"); // Prevent
                                                                  // gzipping
                                                                  // of
                                                                  // data
            if (mDownloadPosition > 0) {
                String strRange = "bytes=" + mDownloadPosition + "-";
                httpRequest.setHeader("Range", strRange);
            }

            HttpEntity httpEntity = null;

            onStart();

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any non-2xx status becomes an IOException, which the catch turns into a failure
            // callback; the .tmp file is left in place.
            if (statusCode < 200 || statusCode >= 300) {
                throw new IOException("unexpected status " + statusCode);
            }
            // Only a partial-content reply continues the bytes already on disk.
            boolean append = statusCode == HttpStatus.SC_PARTIAL_CONTENT;
            // A full 200 reply restarts the count, and the non-append stream below overwrites the
            // old bytes.
            if (!append) {
                mDownloadPosition = 0;
            }
            httpEntity = httpResponse.getEntity();

            if (httpEntity == null) {
                throw new IOException("entity is null");
            }
            inputStream = httpEntity.getContent();
            if (inputStream == null) {
                throw new IOException("inputstream is null");
            }

            // Used only for the log. For example, 2500 bytes still to come plus 1500 on disk logs
            // 4000. getContentLength gives -1 when the server sends no length.
            int length = (int) httpEntity.getContentLength();
            File file = new File(mFilePath);
            if (file.exists()) {
                length += (int) file.length();
            }

            LogUtil.i(TAG, "content length is " + length);

            // Append mode only for a partial reply, so resumed bytes follow those already on disk.
            outputStream = new FileOutputStream(mFilePath, append);
            byte[] buffer = new byte[BUFFER];
            int count = inputStream.read(buffer);
            int bytes, next;
            boolean pausing;
            boolean canceling;

            // Each pass first reads the flags; if no pause is requested, it writes the current
            // chunk and reads the next one.
            while (count != -1) {
                synchronized (this) {
                    pausing = mPauseRequired;
                    canceling = mCancelRequired;
                    bytes = 0;
                    next = 0;
                }
                // When a pause is requested, a cancel reports failure. Otherwise one more byte is
                // read: end of stream completes the download, and any other byte stops the task
                // with no callback. The finally block closes the streams on every path.
                if (pausing) {
                    if (canceling) {
                        // user request to cancel
                        onCancel();
                    } else {
                        boolean finished = false;
                        int ch = inputStream.read();
                        if (ch == -1) {
                            finished = true;
                        }
                        if (finished) {
                            onComplete();
                        } else {
                            // user request to pause.
                            onPause();
                        }
                    }
                    return;
                } else {
                    outputStream.write(buffer, 0, count);
                    mDownloadPosition += count;
                    count = inputStream.read(buffer);
                }
            }

            // At end of stream, no callback is made while a pause is requested; otherwise a cancel
            // reports failure and anything else completes.
            synchronized (this) {
                pausing = mPauseRequired;
                canceling = mCancelRequired;
                bytes = 0;
                next = 0;
            }
            if (!pausing) {
                if (canceling) {
                    // user request to cancel
                    onCancel();
                } else {
                    onComplete();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            onException();
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Aborting the request releases the connection before the input stream is closed.
            if (null != httpRequest) {
                httpRequest.abort();
            }

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void onStart() {
    }

    private void onException() {
        if (null != mNativeDownloadTaskListener) {
            mNativeDownloadTaskListener.onDownLoadFailure(mNativeAdBean, mIconName, mImageName);
        }
    }

    /**
     * Cancellation is reported through the same failure callback as an exception, so the manager
     * treats both the same way.
     */
    private void onCancel() {
        if (null != mNativeDownloadTaskListener) {
            mNativeDownloadTaskListener.onDownLoadFailure(mNativeAdBean, mIconName, mImageName);
        }
    }

    private void onPause() {
    }

    /**
     * The path must contain ".tmp": for example ".../abc.tmp" becomes ".../abc", the name the
     * manager checks for. The result of renameTo is not checked, and success is reported either
     * way.
     */
    private void onComplete() {
        // rename the temporary file to its final name
        File file = new File(mFilePath);
        String newPathString = mFilePath.substring(0, mFilePath.lastIndexOf(".tmp"));
        if (file.exists()) {
            file.renameTo(new File(newPathString));
        }

        if (null != mNativeDownloadTaskListener) {
            mNativeDownloadTaskListener.onDownLoadSucceed(mNativeAdBean, mIconName, mImageName);
        }
    }

}
