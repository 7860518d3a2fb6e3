/*
 * Picks a banner platform at random, weighted by probabilities loaded from Normal-type
 * configuration. refreshConfig fills a map keyed by an id built from the app key and block id.
 * choose looks up each candidate by its own id, adds those with a positive weight to a
 * cumulative-weight collection, and draws one.
 */
package com.valretix.bannertemp.strategy;

import com.valretix.bannertemp.bean.BannerPlatformBean;
import com.valretix.bannertemp.strategy.BannerChooseStrategy.Strategy;
import com.valretix.bannertemp.strategy.BannerChooseStrategy.Type;
import com.valretix.common.utils.LogUtil;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

class NormalBannerStrategy implements Strategy {

    private static final String TAG = "ValretixAds_"+NormalBannerStrategy.class.getSimpleName();

    /**
     * The map is never cleared, so a repeated refresh overwrites matching ids but keeps entries
     * missing from the new set.
     */
    private Map<String,Double> mPlatformIdToProbability = new HashMap<>();

    @Override
    public void refreshConfig(Set<BannerPlatformBean> infoSet) {
        for (BannerPlatformBean info : infoSet) {
            if (info.getType() != Type.Normal) {
                LogUtil.w(TAG,"Config's type is not Normal");
                continue;
            }
            String appKey = info.getThirdAppKey();
            String thirdBlockId = info.getThirdBlockId();
            // A probability of -1 leaves any earlier value for this id in place.
            if (info.getProbability() != -1) {
                mPlatformIdToProbability.put(getId(appKey, thirdBlockId), info.getProbability());
            }
        }
    }

    private String getId(String appKey,String thirdBlockId){
        return BaseBannerPlatform.generateId(appKey,thirdBlockId);
    }

    @Override
    public Type getType() {
        return Type.Normal;
    }

    @Override
    public BaseBannerPlatform choose(Set<BaseBannerPlatform> platforms) {
        RandomCollection<BaseBannerPlatform> rc = new RandomCollection<>();
        for (BaseBannerPlatform platform : platforms) {
            Double prob = mPlatformIdToProbability.get(platform.getId());
            // Platforms with no configured weight, or a weight of zero or less, are logged and can
            // never be drawn.
            if (prob != null && prob > 0) {
                rc.add(platform, prob);
            }else{
                LogUtil.w(TAG,"Error prob : "+platform.getId()+", "+prob);
            }
        }
        return rc.next();
    }

    public class RandomCollection<E> {
        private final NavigableMap<Double, E> map = new TreeMap<>();
        private final Random random;
        private double total = 0;

        private RandomCollection() {
            this(new Random());
        }

        private RandomCollection(Random random) {
            this.random = random;
        }

        RandomCollection<E> add(E result, double weight) {
            if (weight <= 0) return this;

            total += weight;
            map.put(total, result);
            return this;
        }

        E next() {
            // Example: weights 2 and 3 give keys 2.0 and 5.0 with a total of 5. A draw of 1.2 maps
            // to the first entry and 3.7 to the second, so each entry wins in proportion to its
            // weight.
            double value = random.nextDouble() * total;
            if (!map.isEmpty()) {
                // nextDouble is below 1, so the value stays under total, and a strictly higher key
                // always exists when the map holds entries.
                return map.higherEntry(value).getValue();
            } else {
                return null;
            }
        }
    }
}
