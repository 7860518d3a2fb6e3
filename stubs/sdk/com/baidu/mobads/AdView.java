/*
 * Stand-in for Baidu's AdView (the real SDK cannot be had here): only its app-id setting; not the
 * real SDK. The stand-in serves any app, so setAppSid takes the id and needs nothing more.
 */
package com.baidu.mobads;

import android.content.Context;

public class AdView {

    private AdView() {
    }

    public static void setAppSid(Context context, String appSid) {
    }
}
