/*
 * Stand-in for Kingsoft's KsyunAdSdkConfig (the real SDK cannot be had here): the options given to
 * KsyunAdSdk.init(). The stand-in has no server to choose by environment, asks for no permissions and its ad screen
 * always has a close View, so none of these options changes what it does.
 */
package com.ksc.ad.sdk;

public class KsyunAdSdkConfig {

    public KsyunAdSdkConfig() {
    }

    public void setSdkEnvironment(int environment) {
    }

    public void setEnabeSdkRequestPermission(boolean enable) {
    }

    public void setShowCloseBtnOfRewardVideo(boolean show) {
    }
}
