/*
 * Stand-in for Uniplay's AdNative (the real SDK cannot be had here): a plain, small working replacement.
 * loadAdNativeData() delivers one native ad per call through onAdRecieved on the main Looper (an empty app id from
 * init() fails through onAdFailed). No canned data and no ad server: the texts and URLs are formed from the app id
 * given to init() and the ad's index (counted from 1):
 *   title "Uniplay ad <index> of <appId>", desc "Uniplay native ad <index> for app <appId>",
 *   icon <appId>/icon.png?index=<index>, image <appId>/ad.png?index=<index>,
 * so an app id that is the URL of the stand-in server's files makes them downloadable. The md5 is the MD5 of the
 * image URL. onDisplay() and setOnClickListener() take
 * the impression and the click of a delivered ad; the SDK sends those to its server, which does not exist here.
 */
package com.uniplay.adsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdNative {
    private static final AdNative INSTANCE = new AdNative();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile String mAppId;
    private int mCount;

    private AdNative() {
    }

    public static AdNative getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        mAppId = appId;
    }

    public void loadAdNativeData(final AdNativeListener listener) {
        final String appId = mAppId;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    listener.onAdFailed("appId is empty");
                    return;
                }
                int index = ++mCount;
                String imageUrl = appId + "/ad.png?index=" + index;
                NativeAdInfo info = new NativeAdInfo(index, "Uniplay ad " + index + " of " + appId,
                        "Uniplay native ad " + index + " for app " + appId, appId + "/icon.png?index=" + index, imageUrl);
                listener.onAdRecieved(md5(imageUrl), info);
            }
        });
    }

    public void onDisplay(int index) {
        // The impression would go to the SDK's server; there is none here.
    }

    public void setOnClickListener(int index) {
        // The click would go to the SDK's server and open the landing page; there is neither here.
    }

    public void setOnClickListener(int index, float downX, float downY, float upX, float upY) {
        // The click and its coordinates would go to the SDK's server; there is none here.
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
