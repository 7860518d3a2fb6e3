/*
 * Stand-in for InMobi's InMobiAdRequestStatus (the real SDK cannot be had here): why an ad request
 * failed; not the real SDK.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    private final StatusCode mStatusCode;
    private final String mMessage;

    InMobiAdRequestStatus(StatusCode statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public enum StatusCode {
        /** The server had no ad for the request. */
        NO_FILL,
        /** The request could not be made: no SDK init or no valid placement id. */
        REQUEST_INVALID
    }

    /** The failure of a request for the placement, or null when it can be made. */
    static InMobiAdRequestStatus check(long placementId) {
        if (com.inmobi.sdk.InMobiSdk.accountId() == null) {
            return new InMobiAdRequestStatus(StatusCode.REQUEST_INVALID, "InMobi SDK is not initialized");
        }
        if (placementId <= 0) {
            return new InMobiAdRequestStatus(StatusCode.REQUEST_INVALID, "invalid placement id " + placementId);
        }
        return null;
    }
}
