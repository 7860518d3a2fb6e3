/*
 * Stand-in for Oneway's OnewaySdkError (the real SDK cannot be had here): the kind of error given to onSdkError.
 */
package mobi.oneway.sdk;

public enum OnewaySdkError {
    INITIALIZE_FAILED, SHOW_ERROR
}
