package com.valretix.platform.core;

/**
 * A platform that must release its resources when the host Activity is destroyed.
 */
public interface IUIDestroy {

    void onDestroy();
}
