package com.valretix.adutil.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.valretix.adutil.parser.AdData;
import com.valretix.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the macros in the tracking URLs (show, click, html close, video end) of an own-exchange
 * ad once it has been parsed. Neither the code nor the ad data names the macros the exchange
 * uses, so only placeholders for the values known at that moment are replaced: {@value #MACRO_TS}
 * by the current time in ms, {@value #MACRO_WIDTH} and {@value #MACRO_HEIGHT} by the screen size
 * in pixels. Values known only later (click position, play time) are not covered. URLs without
 * these placeholders are left as they are.
 */
public class MacroReplace {

    private static final String TAG = "ValretixAds_MacroReplace";

    public static final String MACRO_TS = "__TS__";

    public static final String MACRO_WIDTH = "__WIDTH__";

    public static final String MACRO_HEIGHT = "__HEIGHT__";

    public static void replaceMacro(Context context, AdData adData) {
        if (null == adData || null == adData.getAdInfos()) {
            return;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        String width = "";
        String height = "";
        if (null != context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = String.valueOf(metrics.widthPixels);
            height = String.valueOf(metrics.heightPixels);
        }
        for (AdData.AdInfo adInfo : adData.getAdInfos()) {
            AdData.EventTraking traking = adInfo.getEventTraking();
            if (null == traking) {
                continue;
            }
            traking.setReportDataShowUrls(replace(traking.getReportDataShowUrls(), timestamp, width, height));
            traking.setReportDataClickUrls(replace(traking.getReportDataClickUrls(), timestamp, width, height));
            traking.setReportHtmlClosetUrls(replace(traking.getReportHtmlClosetUrls(), timestamp, width, height));
            traking.setReportDataVideoEndUrls(replace(traking.getReportDataVideoEndUrls(), timestamp, width, height));
        }
    }

    private static List<String> replace(List<String> urls, String timestamp, String width, String height) {
        if (null == urls) {
            return null;
        }
        List<String> result = new ArrayList<>(urls.size());
        for (String url : urls) {
            if (null != url) {
                String replaced = url.replace(MACRO_TS, timestamp)
                        .replace(MACRO_WIDTH, width)
                        .replace(MACRO_HEIGHT, height);
                if (!replaced.equals(url)) {
                    LogUtil.d(TAG, "macro replaced: " + replaced);
                }
                url = replaced;
            }
            result.add(url);
        }
        return result;
    }
}
