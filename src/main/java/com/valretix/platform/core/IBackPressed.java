package com.valretix.platform.core;

/**
 * A platform that wants the back key while its ad is shown.
 */
public interface IBackPressed {

    /**
     * @return true when the platform handled the key
     */
    boolean onBackPressed();
}
