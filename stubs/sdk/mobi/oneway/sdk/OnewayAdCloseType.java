/*
 * Stand-in for Oneway's OnewayAdCloseType (the real SDK cannot be had here): how an ad ended.
 */
package mobi.oneway.sdk;

public enum OnewayAdCloseType {
    ERROR, COMPLETED, SKIPPED
}
