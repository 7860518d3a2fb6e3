/*
 * Stand-in for Aliyun NGA's rewarded video controller (the real SDK cannot be had here; not a class of the SDK's API):
 * the controller of a loaded rewarded video. hasCacheAd() is true until the ad is shown or destroyed. showAd() puts a
 * plain View over the Activity and reports onShowAd; a click on it reports onClickAd; played through (PLAY_MS) it
 * reports onCompletedAd and onCloseAd, closed early by its close View only onCloseAd. destroyAd() takes the ad away
 * without further events.
 */
package cn.sirius.nga;

import com.valretix.stubs.AdScreen;

import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;

class VideoAd implements NGAVideoController, AdScreen.Listener, Runnable {
    private static final long PLAY_MS = 1000;

    private final NGAVideoProperties mProperties;
    private final NGAVideoListener mListener;
    private AdScreen mScreen;
    private volatile boolean mCached = true;

    VideoAd(NGAVideoProperties properties) {
        mProperties = properties;
        mListener = properties.getListener();
    }

    @Override
    public boolean hasCacheAd() {
        return mCached;
    }

    @Override
    public void showAd() {
        NGASDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!mCached) {
                    mListener.onErrorAd(NGASDK.ERROR_SHOW, "no cached ad");
                    return;
                }
                mCached = false;
                mScreen = AdScreen.show("Aliyun NGA", mProperties.getActivity(), null, VideoAd.this);
                if (mScreen == null) {
                    mListener.onErrorAd(NGASDK.ERROR_SHOW, "the ad cannot be shown");
                    return;
                }
                mListener.onShowAd();
                NGASDK.MAIN.postDelayed(VideoAd.this, PLAY_MS);
            }
        });
    }

    @Override
    public void destroyAd() {
        mCached = false;
        NGASDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                NGASDK.MAIN.removeCallbacks(VideoAd.this);
                if (mScreen != null) {
                    mScreen.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick() {
        mListener.onClickAd();
    }

    @Override
    public void onClose() {
        NGASDK.MAIN.removeCallbacks(this);
        mListener.onCloseAd();
    }

    /**
     * The video has played through.
     */
    @Override
    public void run() {
        mScreen.dismiss();
        mListener.onCompletedAd();
        mListener.onCloseAd();
    }
}
