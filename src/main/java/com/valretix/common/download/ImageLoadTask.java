package com.valretix.common.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.valretix.common.utils.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image URL into a Bitmap in the background and hands it to onReceived on the main
 * thread (null when the download or decode failed). Cancelled tasks deliver nothing.
 */
public abstract class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "ValretixAds_ImageLoadTask";

    private static final int TIMEOUT_MS = 15000;

    private final String mUrl;

    public ImageLoadTask(String url) {
        mUrl = url;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.w(TAG, "image http " + connection.getResponseCode() + ": " + mUrl);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "image load failed: " + mUrl + " " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onReceived(bitmap);
    }

    public abstract void onReceived(Bitmap bitmap);
}
