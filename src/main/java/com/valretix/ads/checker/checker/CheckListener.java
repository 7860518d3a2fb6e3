package com.valretix.ads.checker.checker;

/**
 * Result of a PackageChecker run, delivered on the looper of the thread that built the checker.
 */
public interface CheckListener {
    /**
     * @param formattedMsg the passed and failed tasks grouped by ad type
     */
    void onResponse(String formattedMsg);

    /**
     * @param errorMsg why the task list could not be checked
     */
    void onFailed(String errorMsg);
}
