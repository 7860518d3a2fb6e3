/*
 * Stand-in for Vungle's InitCallback (the real SDK cannot be had here): the outcome of Vungle.init().
 */
package com.vungle.warren;

public interface InitCallback {

    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
