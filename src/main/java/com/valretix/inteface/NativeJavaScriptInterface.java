package com.valretix.inteface;

/**
 * What the page of a native (HTML) splash ad can ask the SDK to do through its JavaScript bridge.
 */
public interface NativeJavaScriptInterface {

    void onClose();

    void onClick();

    /**
     * @param timeMillis the time reported by the page with the skip
     */
    void onSkip(long timeMillis);
}
