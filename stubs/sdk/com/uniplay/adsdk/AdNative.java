/*
 * Stand-in for Uniplay's AdNative (the real SDK cannot be had here): a plain, small working replacement.
 * loadAdNativeData() delivers one native ad per call through onAdRecieved on the main Looper (an empty app id from
 * init() fails through onAdFailed). No canned data and no ad server: the texts and URLs are formed from the app id
 * given to init() and the ad's index (counted from 1):
 *   title "Uniplay ad <index> of <appId>", desc "Uniplay native ad <index> for app <appId>",
 *   icon  <files>uniplay_icon.png?appId=<appId>&index=<index>, image <files>uniplay_image.png?appId=...&index=...,
 * where <files> is the system property "valretix.standin.sdk.files" (a base URL ending in "/"), else
 * https://uniplay.stand-in.invalid/. The md5 is the MD5 of the image URL. onDisplay() and setOnClickListener() take
 * the impression and the click of a delivered ad; the SDK sends those to its server, which does not exist here.
 */
package com.uniplay.adsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdNative {
    private static final String FILES_PROPERTY = "valretix.standin.sdk.files";
    private static final String DEFAULT_FILES = "https://uniplay.stand-in.invalid/";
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
                String files = System.getProperty(FILES_PROPERTY, DEFAULT_FILES);
                String query = "?appId=" + Uri.encode(appId) + "&index=" + index;
                String imageUrl = files + "uniplay_image.png" + query;
                NativeAdInfo info = new NativeAdInfo(index, "Uniplay ad " + index + " of " + appId,
                        "Uniplay native ad " + index + " for app " + appId,
                        files + "uniplay_icon.png" + query, imageUrl);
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
