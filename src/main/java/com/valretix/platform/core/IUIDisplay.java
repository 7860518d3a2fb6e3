package com.valretix.platform.core;

/**
 * A platform that must follow the resume and pause of the host Activity.
 */
public interface IUIDisplay {

    void onResume();

    void onPause();
}
