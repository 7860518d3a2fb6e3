/*
 * Stand-in for Mintegral's MIntegralSDKFactory (the real SDK cannot be had here): hands out the one
 * MIntegralSDK; not the real SDK.
 */
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

public class MIntegralSDKFactory {

    private static final MIntegralSDK SDK = new MIntegralSDK();

    public static MIntegralSDK getMIntegralSDK() {
        return SDK;
    }
}
