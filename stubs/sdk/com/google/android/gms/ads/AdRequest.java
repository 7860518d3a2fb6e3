/*
 * Stand-in for the AdMob SDK's AdRequest (the real SDK cannot be had here): an ad request, its
 * builder and the load error codes; not the real SDK. The stand-in's requests carry nothing beyond
 * the ad unit id given to the ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
