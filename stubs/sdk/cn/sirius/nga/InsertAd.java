/*
 * Stand-in for Aliyun NGA's interstitial controller (the real SDK cannot be had here; not a class of the SDK's API):
 * the controller of a loaded interstitial. showAd() puts a plain View in the properties' container, or over the
 * Activity, and reports onShowAd; a click on it reports onClickAd and its close View onCloseAd. cancelAd() drops an ad
 * not yet shown; closeAd() takes a shown ad away and reports onCloseAd.
 */
package cn.sirius.nga;

import com.valretix.stubs.AdScreen;

import cn.sirius.nga.properties.NGAInsertController;
import cn.sirius.nga.properties.NGAInsertListener;
import cn.sirius.nga.properties.NGAInsertProperties;

class InsertAd implements NGAInsertController, AdScreen.Listener {
    private final NGAInsertProperties mProperties;
    private final NGAInsertListener mListener;
    private AdScreen mScreen;
    private boolean mUsed;

    InsertAd(NGAInsertProperties properties) {
        mProperties = properties;
        mListener = properties.getListener();
    }

    @Override
    public void showAd() {
        NGASDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mUsed) {
                    mListener.onErrorAd(NGASDK.ERROR_SHOW, "the ad was already shown or cancelled");
                    return;
                }
                mUsed = true;
                mScreen = AdScreen.show("Aliyun NGA", mProperties.getActivity(), mProperties.getContainer(), InsertAd.this);
                if (mScreen == null) {
                    mListener.onErrorAd(NGASDK.ERROR_SHOW, "the ad cannot be shown");
                    return;
                }
                mListener.onShowAd();
            }
        });
    }

    @Override
    public void cancelAd() {
        NGASDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                mUsed = true;
            }
        });
    }

    @Override
    public void closeAd() {
        NGASDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mScreen != null && mScreen.dismiss()) {
                    mListener.onCloseAd();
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
        mListener.onCloseAd();
    }
}
