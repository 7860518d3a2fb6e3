/*
 * Stand-in for Toutiao's AdSlot (the real SDK cannot be had here): an ad request and its builder;
 * not the real SDK. The stand-in serves the code id and the ad count (1 when not set); the other
 * settings are taken and have no effect on its plain ads.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    final String mCodeId;
    final int mAdCount;

    AdSlot(String codeId, int adCount) {
        mCodeId = codeId;
        mAdCount = adCount;
    }

    public static class Builder {

        private String mCodeId;
        private int mAdCount = 1;

        public Builder() {
        }

        public Builder setCodeId(String codeId) {
            mCodeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            mAdCount = adCount;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setUserID(String userId) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setNativeAdType(int type) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(mCodeId, mAdCount);
        }
    }
}
