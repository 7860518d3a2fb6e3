/*
 * Stand-in for Mintegral's MTGMediaView (the real SDK cannot be had here): the plain View that shows
 * a campaign's media; not the real SDK. The stand-in's campaigns are image ads with no video, so
 * the playback settings are taken and have no effect.
 */
package com.mintegral.msdk.nativex.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.mintegral.msdk.out.Campaign;

public class MTGMediaView extends FrameLayout {

    public MTGMediaView(Context context) {
        super(context);
    }

    public void setAllowLoopPlay(boolean allow) {
    }

    public void setIsAllowFullScreen(boolean allow) {
    }

    public void setAllowVideoRefresh(boolean allow) {
    }

    public void setNativeAd(Campaign campaign) {
        setContentDescription(campaign.getAppName());
    }

    public void destory() {
        setContentDescription(null);
    }
}
