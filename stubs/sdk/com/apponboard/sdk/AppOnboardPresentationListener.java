/*
 * Stand-in for AppOnboard's AppOnboardPresentationListener (the real SDK cannot be had here): told when a
 * presentation started by AppOnboard.showPresentation() is over.
 */
package com.apponboard.sdk;

public interface AppOnboardPresentationListener {

    void onAppOnboardPresentationFinished(AppOnboardPresentationResult result);
}
