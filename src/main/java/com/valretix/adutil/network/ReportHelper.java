package com.valretix.adutil.network;

import android.content.Context;
import android.os.Build;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.SystemUtil;
import com.valretix.common.utils.UDIDUtil;
import com.valretix.core.ClientProperties;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 数据上报：posts each event (SDK init "15", exit "18", config, load, show "05", click "06", close
 * "07", ...) as one JSON object to the root of {@link ValretixAdsConfig#STAT_HOST}, through
 * {@link HttpHelper#postReport(String, String)}.
 * <p>
 * The JSON holds the fields set on the {@link Builder} (only those set, except sspType and adType,
 * which default to 0), under the setter names: sspType, adType, blockId, eventType, eventValue,
 * bidId, outBidId, dspId, dspVersion, adId, price, currency, originalityId, chargeType, userTime,
 * userType, configId; then
 * "sessionId" (the session of the report), "eventTime" (milliseconds since the session began,
 * ClientProperties.sLandingTime, unless set), "timestamp" (the time of the report on the server's
 * clock, corrected by ClientProperties.sDraftTime), "appKey", "app" {name, bundle, version,
 * channelId, sdkVersion}, "device" {brand, model, platform (1 = Android), version, net} and
 * "user" {id}.
 * <p>
 * Reports are built and posted on one background thread, in the order they were made. The
 * session's fields (appKey, sessionId, app, user, device) are read once per session into a map;
 * {@link #clearMap()} drops them when a new session begins. Reports made before
 * {@link #init(Context, String)} are dropped.
 */
public class ReportHelper {

    private static final String TAG = "ValretixAds_ReportHelper";

    private static volatile ReportHelper sInstance;

    private final ExecutorService mExecutor;

    /**
     * The session's fields; used only on the report thread.
     */
    private final Map<String, Object> mSessionMap = new HashMap<>();

    private volatile Context mContext;
    private volatile String mAppKey;

    private ReportHelper() {
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ValretixAds-report");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static ReportHelper getInstance() {
        if (null == sInstance) {
            synchronized (ReportHelper.class) {
                if (null == sInstance) {
                    sInstance = new ReportHelper();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context, String appKey) {
        mContext = context.getApplicationContext();
        mAppKey = appKey;
        clearMap();
    }

    /**
     * Drops the session's fields, so the reports after this one read the new session.
     */
    public void clearMap() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mSessionMap.clear();
            }
        });
    }

    public void postReport(Builder builder) {
        final Context context = mContext;
        if (null == context) {
            LogUtil.w(TAG, "ReportHelper is not initialized, event " + builder.eventType + " is not reported.");
            return;
        }
        final JSONObject report = builder.toJson();
        try {
            if (null == builder.eventTime) {
                report.put("eventTime", (int) (System.currentTimeMillis() - ClientProperties.sLandingTime));
            }
            report.put("timestamp", System.currentTimeMillis() + ClientProperties.sDraftTime);
        } catch (JSONException e) {
            LogUtil.e(TAG, "report json error: " + e.getMessage());
        }
        // Every SDK event passes here: the checker's log tab shows it.
        CheckPlugin.get().reportLog(report.toString());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSessionMap.isEmpty()) {
                        fillSessionMap(context);
                    }
                    for (Map.Entry<String, Object> entry : mSessionMap.entrySet()) {
                        if (!report.has(entry.getKey())) {
                            report.put(entry.getKey(), copy(entry.getValue()));
                        }
                    }
                    report.getJSONObject("device").put("net", SystemUtil.getNetworkType(context));
                } catch (JSONException e) {
                    LogUtil.e(TAG, "report json error: " + e.getMessage());
                }
                HttpHelper.getInstance().postReport(ValretixAdsConfig.STAT_HOST, report.toString());
            }
        });
    }

    /**
     * 聚合开屏事件
     */
    public void reportSplash(Builder builder) {
        reportAggregation(4, builder);
    }

    /**
     * 聚合插屏事件
     */
    public void reportInterstitial(Builder builder) {
        reportAggregation(2, builder);
    }

    /**
     * 聚合视频事件
     */
    public void reportVideo(Builder builder) {
        reportAggregation(1, builder);
    }

    /**
     * 聚合原生事件
     */
    public void reportNative(Builder builder) {
        reportAggregation(5, builder);
    }

    /**
     * 聚合 banner 事件
     */
    public void reportBanner(Builder builder) {
        reportAggregation(7, builder);
    }

    /**
     * 聚合信息流事件
     */
    public void reportFeedAd(Builder builder) {
        reportAggregation(8, builder);
    }

    /**
     * 向DSP上报数据 (a tracking url of an ad, requested with GET).
     */
    public void reportToDsp(String url) {
        HttpHelper.getInstance().reportToDsp(url);
    }

    /**
     * An event of a mediated platform: ssp type 2 with the ad type, plus the user type and config id
     * of that type's config.
     */
    private void reportAggregation(int adType, Builder builder) {
        builder.setSspType(ValretixAdsConfig.TYPE_AGGR).setAdType(adType);
        postReport(AdxReportHelper.addExtraInfo(adType, builder));
    }

    private void fillSessionMap(Context context) throws JSONException {
        mSessionMap.put("appKey", mAppKey);
        mSessionMap.put("sessionId", ClientProperties.sSessionId);

        JSONObject app = new JSONObject();
        app.put("name", PackageUtil.getAppName(context));
        app.put("bundle", context.getPackageName());
        app.put("version", PackageUtil.getVersionName(context));
        app.put("channelId", IdsUtil.getChannel(context));
        app.put("sdkVersion", ValretixAdsConfig.SDK_VERSION);
        mSessionMap.put("app", app);

        JSONObject device = new JSONObject();
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("platform", 1);
        device.put("version", Build.VERSION.RELEASE);
        mSessionMap.put("device", device);

        JSONObject user = new JSONObject();
        user.put("id", UDIDUtil.getUdid(context));
        mSessionMap.put("user", user);
    }

    /**
     * A report gets its own copy of a nested object, so adding to it leaves the map unchanged.
     */
    private static Object copy(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject copy = new JSONObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                copy.put(key, source.get(key));
            }
            return copy;
        }
        return value;
    }

    /**
     * The fields of one report; the setters chain.
     */
    public static class Builder {

        private int sspType;
        private int adType;
        private String blockId;
        private String eventType;
        private String eventValue;
        private String bidId;
        private String outBidId;
        private String dspId;
        private String dspVersion;
        private String adId;
        private Float price;
        private Integer currency;
        private String originalityId;
        private Integer chargeType;
        private Integer userTime;
        private String userType;
        private String configId;
        private Integer eventTime;
        private String sessionId;

        /**
         * @param sspType 1 = own exchange (DSP/Adx), 2 = mediated platform
         */
        public Builder setSspType(int sspType) {
            this.sspType = sspType;
            return this;
        }

        /**
         * @param adType 1 video, 2 interstitial, 4 splash, 5 native, 7 banner, 8 feed; 0 for SDK events
         */
        public Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public String getBlockId() {
            return blockId;
        }

        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setEventValue(String eventValue) {
            this.eventValue = eventValue;
            return this;
        }

        public Builder setBidId(String bidId) {
            this.bidId = bidId;
            return this;
        }

        public Builder setOutBidId(String outBidId) {
            this.outBidId = outBidId;
            return this;
        }

        /**
         * @param dspId the platform name (with its price level, for some platforms)
         */
        public Builder setDspId(String dspId) {
            this.dspId = dspId;
            return this;
        }

        public Builder setDspVersion(String dspVersion) {
            this.dspVersion = dspVersion;
            return this;
        }

        public Builder setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public Builder setCurrency(int currency) {
            this.currency = currency;
            return this;
        }

        public Builder setOriginalityId(String originalityId) {
            this.originalityId = originalityId;
            return this;
        }

        public Builder setChargeType(int chargeType) {
            this.chargeType = chargeType;
            return this;
        }

        /**
         * @param userTime how long the user saw the ad, in milliseconds
         */
        public Builder setUserTime(int userTime) {
            this.userTime = userTime;
            return this;
        }

        public Builder setUserType(String userType) {
            this.userType = userType;
            return this;
        }

        public Builder setConfigId(String configId) {
            this.configId = configId;
            return this;
        }

        /**
         * @param eventTime milliseconds since the session began; by default, the time of the report
         */
        public Builder setEventTime(int eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        /**
         * @param sessionId the session the event belongs to; by default, the current session
         */
        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        private JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sspType", sspType);
                json.put("adType", adType);
                json.putOpt("blockId", blockId);
                json.putOpt("eventType", eventType);
                json.putOpt("eventValue", eventValue);
                json.putOpt("bidId", bidId);
                json.putOpt("outBidId", outBidId);
                json.putOpt("dspId", dspId);
                json.putOpt("dspVersion", dspVersion);
                json.putOpt("adId", adId);
                if (null != price) {
                    json.put("price", (double) price);
                }
                json.putOpt("currency", currency);
                json.putOpt("originalityId", originalityId);
                json.putOpt("chargeType", chargeType);
                json.putOpt("userTime", userTime);
                json.putOpt("userType", userType);
                json.putOpt("configId", configId);
                json.putOpt("eventTime", eventTime);
                json.putOpt("sessionId", sessionId);
            } catch (JSONException e) {
                LogUtil.e(TAG, "report json error: " + e.getMessage());
            }
            return json;
        }
    }
}
