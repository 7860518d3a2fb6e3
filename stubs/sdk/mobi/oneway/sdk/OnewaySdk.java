/*
 * Stand-in for Oneway's OnewaySdk (the real SDK cannot be had here): holds the publish id given to configure(),
 * which OWRewardedAd and OWInterstitialAd need before they can load.
 */
package mobi.oneway.sdk;

import android.content.Context;
import android.text.TextUtils;

public class OnewaySdk {
    private static volatile String sPublishId;

    public static void configure(Context context, String publishId) {
        sPublishId = publishId;
    }

    public static void setDebugMode(boolean debugMode) {
        // The stand-in writes no debug output, so the mode changes nothing.
    }

    static boolean isConfigured() {
        return !TextUtils.isEmpty(sPublishId);
    }
}
