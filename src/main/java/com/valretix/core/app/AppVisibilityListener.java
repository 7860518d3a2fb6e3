package com.valretix.core.app;

/**
 * Told by LifecycleManager when the app as a whole comes to the foreground or goes to the
 * background.
 */
public interface AppVisibilityListener {

    void onAppEnterInForeground();

    void onAppEnterInBackground();
}
