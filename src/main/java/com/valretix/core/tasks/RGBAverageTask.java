package com.valretix.core.tasks;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valretix.common.utils.LogUtil;

/**
 * Works out the average colour of a bitmap (the ad icon) for the template background. Each colour
 * channel is averaged over the pixels weighted by their alpha, so transparent pixels do not count;
 * alpha is the plain average. Run it on a worker thread; the callback is called on that thread.
 */
public class RGBAverageTask implements Runnable {

    private static final String TAG = "ValretixAds_RGBAverageTask";

    private final Bitmap mBitmap;
    private final Callback mCallback;

    public RGBAverageTask(Bitmap bitmap, Callback callback) {
        mBitmap = bitmap;
        mCallback = callback;
    }

    @Override
    public void run() {
        if (null == mBitmap || mBitmap.isRecycled()) {
            mCallback.onFailure("The bitmap is null or recycled.");
            return;
        }
        long red = 0, green = 0, blue = 0, alpha = 0, count;
        try {
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                mBitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int pixel : row) {
                    int a = Color.alpha(pixel);
                    red += (long) Color.red(pixel) * a;
                    green += (long) Color.green(pixel) * a;
                    blue += (long) Color.blue(pixel) * a;
                    alpha += a;
                }
            }
            count = (long) width * height;
        } catch (Throwable t) {
            LogUtil.w(TAG, "Failed to read the bitmap: " + t);
            mCallback.onFailure("Failed to read the bitmap: " + t.getMessage());
            return;
        }
        if (alpha == 0) {
            mCallback.onFailure("The bitmap has no visible pixel.");
            return;
        }
        mCallback.onSuccess((int) (red / alpha), (int) (green / alpha), (int) (blue / alpha),
                (int) (alpha / count));
    }

    /**
     * Result of the average colour calculation; each value is in 0..255.
     */
    public interface Callback {

        void onSuccess(int red, int green, int blue, int alpha);

        void onFailure(String msg);
    }
}
