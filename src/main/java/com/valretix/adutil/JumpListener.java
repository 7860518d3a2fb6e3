package com.valretix.adutil;

/**
 * Told by JumpHelper when the in-app browser it opened for an ad click is closed.
 */
public interface JumpListener {

    void onBrowserClose();
}
