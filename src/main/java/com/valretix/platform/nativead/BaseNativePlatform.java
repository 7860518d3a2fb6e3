/*
 * Common base for native ad adapters. It stores the third-party app key, secret, block id and
 * price level passed at construction for subclasses to use. It provides an empty default for the
 * click that takes a map, and each subclass must supply a platform name.
 */
package com.valretix.platform.nativead;

import android.view.View;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.inteface.NativePlatformInterface;
import com.valretix.platform.core.IPlatform;

import java.util.Map;

public abstract class BaseNativePlatform implements NativePlatformInterface, IPlatform {
    protected String appKey;
    protected String appSecret;
    protected String thirdPartyBlockId;
    protected int platformPriceLevel;

    /**
     * 三方平台信息
     */
    public BaseNativePlatform(
            String appKey,
            String appSecret,
            String thirdPartyBlockId,
            int platformPriceLevel) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.thirdPartyBlockId = thirdPartyBlockId;
        this.platformPriceLevel = platformPriceLevel;
    }

    @Override
    public void click(View view, Map<String, Float> map, NativeAdBeanPro nativeAdBeanPro) {

    }

    public abstract String getPlatformName();

    @Override
    public String getId() {
        // The id is the object's hash code as a decimal string, so a hash of 12345 gives "12345".
        return hashCode() + "";
    }


}
