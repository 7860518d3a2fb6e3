package com.valretix.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the SDK's own images (close, mute, logo buttons...) by file name from the Java resources
 * packed in the SDK jar under valretix/res/.
 */
public class ResourceUtil {

    private static final String TAG = "ValretixAds_ResourceUtil";

    private static final String RES_DIR = "valretix/res/";

    /**
     * The decoded image, or null when it is missing or unreadable.
     */
    public static Bitmap getBitmapResource(Context context, String name) {
        InputStream in = ResourceUtil.class.getClassLoader().getResourceAsStream(RES_DIR + name);
        if (in == null) {
            LogUtil.w(TAG, "resource not found: " + name);
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The image as a BitmapDrawable using the context's resources, or null when it is missing.
     */
    public static Drawable getDrawableResource(Context context, String name) {
        Bitmap bitmap = getBitmapResource(context, name);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
