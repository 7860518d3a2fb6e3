package com.valretix;

/**
 * An IValretixAdsListener that is also told when a Lenovo-channel video starts.
 */
public interface IValretixAdsLenovoListener extends IValretixAdsListener {

    void onLenovoStart(String blockId);
}
