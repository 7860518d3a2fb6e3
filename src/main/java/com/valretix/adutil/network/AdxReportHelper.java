/*
 * Builds and sends one report event for an ad served through the ADX path. report copies the ad's
 * bid, DSP, price, currency, creative and charge fields into a ReportHelper.Builder. It adds a
 * used time for event "16" and a ready-platform value for event "05", then passes the builder
 * through addExtraInfo before ReportHelper posts it. addExtraInfo finds the config source for the
 * ad type and, when that source and its server info exist, copies user type and config id into the
 * builder. Interstitial and native lookups read the builder's block id, so setBlockId must run
 * before them.
 */
package com.valretix.adutil.network;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.core.bean.AggregationConfigBean;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.config.InterstitialConfigManager;
import com.valretix.core.config.NativeConfigManager;
import com.valretix.core.config.VideoConfigManager;

/**
 * Adx 数据上报助手类
 */
public class AdxReportHelper {

  /**
   * Reports with no platform block id, so the builder's block id stays null for the interstitial
   * and native lookups below.
   */
  public static void report(AdData.AdInfo adInfo, String eventType) {
    report(adInfo, null, eventType);
  }

  /**
   * @param adInfo
   * @param platformBlockId 平台的广告位id
   * @param eventType       上报的事件类型
   */
  public static void report(AdData.AdInfo adInfo, String platformBlockId, String eventType) {
    // adInfo and its getBasicInfo() are dereferenced at once, so a null ad or null basic info
    // throws here and nothing is posted.
    ReportHelper.Builder builder = new ReportHelper.Builder()
        .setSspType(ValretixAdsConfig.TYPE_ADX)
        .setAdType(adInfo.getpAdType())
        .setBidId(adInfo.getpBidId())
        .setDspId(adInfo.getpDspId())
        .setOutBidId(adInfo.getpOutBidId())
        .setAdId(adInfo.getBasicInfo().getAdId())
        .setEventType(eventType)
        .setBlockId(platformBlockId)
        .setPrice(adInfo.getBasicInfo().getPrice())
        .setCurrency(adInfo.getBasicInfo().getCurrency())
        .setOriginalityId(adInfo.getBasicInfo().getOriginalityId())
        .setChargeType(adInfo.getBasicInfo().getChargeType());
    // 事件类型为16时，需要填充使用时长
    if ("16".equals(eventType)) {
      // Only event "16" carries the used time; other events leave it unset on the builder.
      builder.setUserTime(adInfo.getpUsedTime());
    }
    // 事件类型为05时，需要填充已就绪的平台
    if ("05".equals(eventType)) {
      // The ready-platform value comes from the manager for the ad type; splash and any other type
      // reach default and send event "05" with no event value.
      switch (adInfo.getpAdType()) {
        case AdData.AD_TYPE_VIDEO:
          // 视频广告
          VideoConfigManager vcm = (VideoConfigManager) AdConfigManager.getInstance()
              .getConfigProcessor(AdData.AD_TYPE_VIDEO, null);
          if (null != vcm) {
            builder.setEventValue(vcm.getReadyPlatforms());
          }
          break;
        case AdData.AD_TYPE_INTERSTITIAL:
          // 插屏广告
          InterstitialConfigManager icm = (InterstitialConfigManager) AdConfigManager
              .getInstance().getConfigProcessor(AdData.AD_TYPE_INTERSTITIAL, null);
          if (null != icm) {
            // Interstitial ready platforms are asked for the block id set above from
            // platformBlockId, while the video and native managers take no argument here.
            builder.setEventValue(icm.getReadyPlatforms(builder.getBlockId()));
          }
          break;
        // The native processor itself is looked up by block id, so a null platformBlockId asks
        // AdConfigManager with a null key.
        case AdData.AD_TYPE_NATIVE:
          // 原生广告
          NativeConfigManager ncm = (NativeConfigManager) AdConfigManager
              .getInstance().getConfigProcessor(AdData.AD_TYPE_NATIVE, builder.getBlockId());
          if (null != ncm) {
            builder.setEventValue(ncm.getReadyPlatforms());
          }
          break;
        default:
          break;
      }
    }
    // 数据上报
    ReportHelper.getInstance().postReport(addExtraInfo(adInfo.getpAdType(), builder));
  }

  /**
   * Adx上报时需要填充的额外信息
   *
   * @param adType
   * @param builder
   */
  public synchronized static ReportHelper.Builder addExtraInfo(int adType, ReportHelper.Builder builder) {
    // The method is static synchronized, so calls from different threads take turns on the class
    // lock; it fills and returns the same builder it was given.
    switch (adType) {
      case AdData.AD_TYPE_VIDEO:
        // 视频广告
        VideoConfigManager vcm = (VideoConfigManager) AdConfigManager.getInstance()
            .getConfigProcessor(AdData.AD_TYPE_VIDEO, null);
        if (null != vcm) {
          ServerInfo serverInfo = vcm.getServerInfo();
          // A missing manager or missing server info leaves user type and config id unset instead
          // of failing the report.
          if (null != serverInfo) {
            builder.setUserType(serverInfo.getUserType());
            builder.setConfigId(serverInfo.getConfigId());
          }
        }
        break;
      case AdData.AD_TYPE_INTERSTITIAL:
        // 插屏广告
        InterstitialConfigManager icm = (InterstitialConfigManager) AdConfigManager
            .getInstance().getConfigProcessor(AdData.AD_TYPE_INTERSTITIAL, null);
        if (null != icm) {
          ServerInfo serverInfo = icm.getServerInfo();
          if (null != serverInfo) {
            builder.setUserType(serverInfo.getUserType());
            builder.setConfigId(serverInfo.getConfigId());
          }
        }
        break;
      // Splash reads server info from ConfigManager's aggregation config instead of an
      // AdConfigManager processor, and reads its fields directly.
      case AdData.AD_TYPE_SPLASH:
        // 聚合广告
        AggregationConfigBean.RealConfig realConfig = ConfigManager.get().getConfig(AdData.AD_TYPE_SPLASH);
        if (null != realConfig && null != realConfig.serverInfo) {
          builder.setUserType(realConfig.serverInfo.userType);
          builder.setConfigId(realConfig.serverInfo.configId);
        }
        break;
      // As in report, the native processor is chosen by the builder's block id, which report sets
      // before calling here.
      case AdData.AD_TYPE_NATIVE:
        // 原生广告
        NativeConfigManager ncm = (NativeConfigManager) AdConfigManager
            .getInstance().getConfigProcessor(AdData.AD_TYPE_NATIVE, builder.getBlockId());
        if (null != ncm) {
          ServerInfo serverInfo = ncm.getServerInfo();
          if (null != serverInfo) {
            builder.setUserType(serverInfo.getUserType());
            builder.setConfigId(serverInfo.getConfigId());
          }
        }
        break;
      default:
        break;
    }
    return builder;
  }

}
