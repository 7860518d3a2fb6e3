/*
 * Holds the credentials and price level common to the splash platform adapters and leaves preload,
 * show, status lookup and lifecycle handling abstract. Subclasses follow a preload-then-show order
 * and report through a SplashAdListener, and getId gives each instance an id built from its hash
 * code.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.valretix.inteface.SplashPlatformInterface;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.IPlatform;

/**
 * 开屏平台父类
 */
public abstract class BaseSplashPlatform implements SplashPlatformInterface, IPlatform {

    /** 第三方广告平台的AppID */
    protected String appKey;
    /** 第三方广告平台的秘钥 */
    protected String appSecret;
    /** 第三方广告平台的的区块id */
    protected String thirdPartyBlockId;
    /** 该广告平台对应的价格等级 */
    protected int platformPriceLevel;

    /**
     * Only stores the arguments; subclasses read platformPriceLevel when building report ids,
     * while their preload methods use the appKey and block id passed to them.
     */
    public BaseSplashPlatform(String appKey, String appSecret, String platformBlockId, int platformPriceLevel) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.thirdPartyBlockId = platformBlockId;
        this.platformPriceLevel = platformPriceLevel;
    }

    public int getPriceLevel() {
        return platformPriceLevel;
    }

    @Override
    public abstract void preload(Activity activity,
                                 String appKey,
                                 String appSecret,
                                 String thirdPartyPidKey,
                                 String ourBlockId,
                                 SplashAdListener splashAdListener);
    @Override
    public abstract void show(ViewGroup viewGroup,
                              String appKey,
                              String ourBlockId);
    @Override
    public abstract int getStatusCode(String thirdPartyBlockId);

    @Override
    public abstract void onPause();

    @Override
    public abstract void onResume();

    @Override
    public abstract void onDestroy();

    @Override
    public String getId() {
        // Concatenation with an empty string turns the int hash into decimal text, e.g. 12345
        // becomes "12345".
        return hashCode() + "";
    }
}
