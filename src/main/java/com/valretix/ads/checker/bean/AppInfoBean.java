package com.valretix.ads.checker.bean;

/**
 * The host app's details shown at the top of the checker panel; filled by
 * CheckerWindow.Builder and read by AppInfoView.
 */
public class AppInfoBean {
    private String appName;
    private String packageName;
    private String sdkVersion;
    private String channelId;
    private String environment;

    public String getAppName() {
        return appName;
    }

    public AppInfoBean setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public AppInfoBean setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public AppInfoBean setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public AppInfoBean setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public String getEnvironment() {
        return environment;
    }

    public AppInfoBean setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }
}
