/*
 * Selects one banner ad platform from a set through a pluggable strategy. Callers obtain a
 * Strategy from Factory by Type, pass it configuration through refreshConfig, and then call choose
 * with the candidate platforms. An Error type falls back to a strategy that only logs and chooses
 * nothing.
 */
package com.valretix.bannertemp.strategy;

import android.support.annotation.NonNull;

import com.valretix.bannertemp.bean.BannerPlatformBean;
import com.valretix.common.utils.LogUtil;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.Set;

public class BannerChooseStrategy {

    private static final String TAG = "ValretixAds_"+BannerChooseStrategy.class.getSimpleName();

    public enum Type {
        Prior,
        Normal,
        Error
    }

    public interface Strategy {
        void refreshConfig(Set<BannerPlatformBean> infoSet);

        Type getType();

        BaseBannerPlatform choose(Set<BaseBannerPlatform> platforms);
    }

    public static class Factory {
        /**
         * Type Error falls to the default branch. A null type would throw inside the switch, which
         * is why the parameter is marked non-null.
         */
        public static Strategy crateStrategy(@NonNull Type type) {
            switch (type) {
                case Prior:
                    return new PriorBannerStrategy();
                case Normal:
                    return new NormalBannerStrategy();
                default:
                    return new EmptyStrategy();
            }
        }
    }

    private static class EmptyStrategy implements Strategy {

        @Override
        public void refreshConfig(Set<BannerPlatformBean> infoSet) {
            LogUtil.e(TAG,"Wrong Strategy");
        }

        @Override
        public Type getType() {
            return Type.Error;
        }

        @Override
        public BaseBannerPlatform choose(Set<BaseBannerPlatform> platforms) {
            LogUtil.e(TAG,"Wrong Strategy");
            // Callers must handle null here, the same result the weighted strategy gives when no
            // platform qualifies.
            return null;
        }
    }
}
