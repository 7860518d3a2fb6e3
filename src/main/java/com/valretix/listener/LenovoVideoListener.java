package com.valretix.listener;

/**
 * A VideoEventListener that is also told when a Lenovo-channel video starts.
 */
public interface LenovoVideoListener extends VideoEventListener {

    void onLenovoVideoStart(String ourBlockId);
}
