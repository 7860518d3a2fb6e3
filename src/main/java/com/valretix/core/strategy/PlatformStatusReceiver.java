package com.valretix.core.strategy;

/**
 * Receives the status changes (load, show, click, dismiss) of the platforms a strategy wraps.
 */
public interface PlatformStatusReceiver {

    void onReceive(PlatformStatus status);
}
