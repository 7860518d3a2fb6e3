/*
 * Stand-in for Toutiao's TTAdConfig (the real SDK cannot be had here): the init config and its
 * builder; not the real SDK. The stand-in uses the app id (the base of its ads' image urls, see
 * TTNativeAd); it shows no app name, title bar, notification or download page, so the other
 * settings are taken and have no effect.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    final String mAppId;

    TTAdConfig(String appId) {
        mAppId = appId;
    }

    public static class Builder {

        private String mAppId;

        public Builder() {
        }

        public Builder appId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder allowShowPageWhenScreenLock(boolean allow) {
            return this;
        }

        public Builder directDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(mAppId);
        }
    }
}
