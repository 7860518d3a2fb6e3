package com.valretix.platform.core;

/**
 * Log and error messages shared by the platform adapters.
 */
public final class LogMsgConstants {

    private LogMsgConstants() {
    }

    /**
     * For example "The parameter appKey is empty."
     */
    public static String getParameterEmptyLogger(String name) {
        return "The parameter " + name + " is empty.";
    }

    /**
     * For example "The parameter blockId is invalid."
     */
    public static String getParameterInvalidLogger(String name) {
        return "The parameter " + name + " is invalid.";
    }
}
