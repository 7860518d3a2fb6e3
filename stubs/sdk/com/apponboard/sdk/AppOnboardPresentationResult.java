/*
 * Stand-in for AppOnboard's AppOnboardPresentationResult (the real SDK cannot be had here): how a presentation
 * ended; success() is true when it was played through.
 */
package com.apponboard.sdk;

public class AppOnboardPresentationResult {
    private final boolean mSuccess;

    AppOnboardPresentationResult(boolean success) {
        mSuccess = success;
    }

    public boolean success() {
        return mSuccess;
    }
}
