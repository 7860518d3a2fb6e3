/*
 * Opens AdxInterstitialActivity as soon as it is constructed, passing the ad info and block id as
 * intent extras; the object keeps no state afterwards.
 */
package com.valretix.adx.view;

import android.app.Activity;
import android.content.Intent;

import com.valretix.adutil.parser.AdData;
import com.valretix.adx.AdxInterstitialActivity;

@Deprecated
public class AdxInterstitialView {
    private static final String TAG = "ValretixAds_AdxInterstitialView";

    public AdxInterstitialView(Activity activity, AdData.AdInfo adInfo, String ourBlockId) {
        startActivity(activity, adInfo, ourBlockId);
    }

    private void startActivity(Activity activity, AdData.AdInfo adInfo, String ourBlockId) {
        // Does nothing when the ad info or the activity is null; a null block id is still passed
        // on.
        if (null != adInfo && null != activity) {
            activity.startActivity(new Intent(activity, AdxInterstitialActivity.class)
                    .putExtra("extra_adinfo", adInfo)
                    .putExtra("extra_block_id", ourBlockId));
        }
    }
}
