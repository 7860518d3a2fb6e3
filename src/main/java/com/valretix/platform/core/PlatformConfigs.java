/*
 * Groups, per ad channel, the constant strings that describe it: a name, a version, and the fully
 * qualified class names of that channel's SDK classes, with nested types written in binary form
 * such as AdSlot$Builder. Each nested interface serves only as a namespace. Its fields are
 * implicitly public static final, and as String or int compile-time constants they are inlined
 * into any code that reads them, so changing one here needs that code recompiled. The final outer
 * class declares no fields or methods of its own. Nothing here refers to the values in Versions,
 * so editing either side leaves the other unchanged.
 */
package com.valretix.platform.core;

/**
 *  平台名称，版本，类路径配置
 */
public final class PlatformConfigs {

	 /**
	  * Only one class name is given, with no split by ad kind.
	  */
	 public interface Duoku{
		 String NAME = "Duoku";
		 String VERSION = "3.1.5";
		 String CLASS_NAME = "com.duoku.alone.ssp.DuoKuAdSDK";
	 }

	 /**
	  * Splits class names by ad kind: CLASS_NAME holds an interstitial class, and video and splash
	  * each get their own constant.
	  */
	 public interface Baidu{
		 String NAME = "Baidu";
		 String VERSION = "12.17";
		 String CLASS_NAME = "com.baidu.mobads.InterstitialAd";
		 String CLASS_NAME_VIDEO = "com.baidu.mobads.rewardvideo.RewardVideoAd";
		 String CLASS_NAME_SPLASH = "com.baidu.mobads.SplashAd";
	 }

	 /**
	  * Splash, interstitial and video class names all equal CLASS_NAME_I_AD_WORKER, so the class
	  * alone does not tell the ad kind apart. The SDK entry, ad type, worker factory and listener
	  * classes are listed separately.
	  */
	 public interface XiaoMi{
		 String NAME = "Xiaomi";
		 String VERSION = "20180514";
		 String CLASS_NAME_MIMO_SDK = "com.miui.zeus.mimo.sdk.MimoSdk";
		 String CLASS_NAME_AD_TYPE = "com.xiaomi.ad.common.pojo.AdType";
		 String CLASS_NAME_I_AD_WORKER = "com.miui.zeus.mimo.sdk.ad.IAdWorker";
		 String CLASS_NAME_AD_WORKER_FACTORY = "com.miui.zeus.mimo.sdk.ad.AdWorkerFactory";
		 String CLASS_NAME_MIMO_AD_LISTENER = "com.miui.zeus.mimo.sdk.listener.MimoAdListener";
		 String CLASS_NAME_SPLASH = "com.miui.zeus.mimo.sdk.ad.IAdWorker";
		 String CLASS_NAME_INTERSTITIAL = "com.miui.zeus.mimo.sdk.ad.IAdWorker";
		 String CLASS_NAME_VIDEO = "com.miui.zeus.mimo.sdk.ad.IAdWorker";
		 /**
		  * Names an activity class rather than an SDK entry point; Android requires activities to
		  * be declared in the app manifest.
		  */
		 String MANIFEST_ACTIVITY_PROXY_ACTIVITY = "com.miui.zeus.mimo.sdk.activityProxy.ProxyActivity";
	 }

	 /**
	  * Gives a distinct class for each of splash, native, interstitial and video.
	  */
	 public interface Vivo{
		 String NAME = "Vivo";
		 String VERSION = "2.7.0";
		 String CLASS_NAME_SPLASH = "com.vivo.mobilead.splash.VivoSplashAd";
		 String CLASS_NAME_NATIVE = "com.vivo.mobilead.nativead.VivoNativeAd";
		 String CLASS_NAME_INTERSTITIAL = "com.vivo.mobilead.manager.VivoAdManager";
		 String CLASS_NAME_VIDEO = "com.vivo.ad.video.VideoAD";
	 }

	 /**
	  * NAME_YS is a second channel name, and its splash class CLASS_NAME_SPLASH_YS is the same
	  * native-ad class as CLASS_NAME_NATIVE, not the splash class.
	  */
	 public interface OPPO{
		 String NAME = "Oppo";
		 String NAME_YS = "Oppo_YS";
		 String VERSION = "3.0.1";
		 String CLASS_NAME_INTERSTITIAL = "com.oppo.mobad.api.ad.InterstitialAd";
		 String CLASS_NAME_NATIVE = "com.oppo.mobad.api.ad.NativeAd";
		 String CLASS_NAME_SPLASH = "com.oppo.mobad.api.ad.SplashAd";
		 String CLASS_NAME_SPLASH_YS = "com.oppo.mobad.api.ad.NativeAd";
		 String CLASS_NAME_VIDEO = "com.oppo.mobad.api.ad.RewardVideoAd";
	 }

	 public interface MeiZu{
		 String NAME = "Meizu";
		 String VERSION = "3.0.0";
		 String CLASS_NAME_VIDEO = "com.shenqi.sqsdk.SQVideo";
		 String CLASS_NAME_INTERSTITIAL = "com.shenqi.sqsdk.SQInterstitial";
	 }

	 public interface Lenovo{
		 /**
		  * The NAME string differs from the interface identifier, so match channels by the value
		  * of NAME, not by the interface's name.
		  */
		 String NAME = "LenovoAd";
		 String VERSION = "3.3";
		 String CLASS_NAME_INTERSTITIAL = "com.lestore.ad.sdk.Interstitial";
		 String CLASS_NAME_VIDEO = "com.lestore.ad.sdk.VideoAdvert";
	 }

	 public interface Gionee{
		 /**
		  * As with the group above, NAME's value is not the interface identifier.
		  */
		 String NAME = "Jinli";
		 String VERSION = "1.7.6.e";
		 String CLASS_NAME_INTERSTITIAL = "com.gionee.ad.sspsdk.normalAd.HjInsertAd";
	 }

	 /**
	  * Carries two name and version pairs: one for the SDK and one for a common library
	  * (COMMON_NAME, COMMON_VERSION). Each controller class is paired with a matching properties
	  * class.
	  */
	 public interface Aliyun{
		 String NAME = "Aliyun";
		 String VERSION = "2.5.31";
		 String COMMON_NAME = "Aliyun-common";
		 String COMMON_VERSION = "2.4.31";
		 String CLASS_NAME_SDK = "cn.sirius.nga.NGASDK";
		 String CLASS_NAME_INTERSTITIAL = "cn.sirius.nga.properties.NGAInsertController";
		 String CLASS_NAME_INSERT_PROPERTIES = "cn.sirius.nga.properties.NGAInsertProperties";
		 String CLASS_NAME_VIDEO = "cn.sirius.nga.properties.NGAVideoController";
		 String CLASS_NAME_VIDEO_PROPERTIES = "cn.sirius.nga.properties.NGAVideoProperties";
	 }

	 /**
	  * Shares its NAME value with Vungle below but pairs it with a lower VERSION and a different
	  * entry class, so NAME alone cannot tell the two apart.
	  */
	 public interface VungleIntl{
		 String NAME = "Vungle";
		 String VERSION = "5.1.0";
		 String CLASS_NAME = "com.vungle.publisher.VunglePub";
		 /**
		  * Two dependency classes from outside the ad SDK are listed alongside it, and
		  * CLASS_NAME_INTERSTITLAL repeats CLASS_NAME.
		  */
		 String CLASS_NAME_LIB_JAVAX_INJECT = "javax.inject.Inject";
		 String CLASS_NAME_LIB_DAGGER = "dagger.Binds";
		 String CLASS_NAME_INTERSTITLAL = "com.vungle.publisher.VunglePub";
	 }

	 public interface TapJoy{
		 String NAME = "Tapjoy";
		 String VERSION = "11.11.0";
		 String CLASS_NAME_VIDEO = "com.tapjoy.Tapjoy";
	 }

	 public interface IronSource{
		 /**
		  * NAME differs from the interface identifier, and video and interstitial share one entry
		  * class.
		  */
		 String NAME = "Supersonic";
		 String VERSION = "6.7.3";
		 String CLASS_NAME_VIDEO = "com.ironsource.mediationsdk.IronSource";
		 String CLASS_NAME_INTERSTITIAL= "com.ironsource.mediationsdk.IronSource";
	 }

	 public interface Facebook{
		 String NAME = "Facebook";
		 String VERSION = "4.13.2";
		 String CLASS_NAME_INTERSTITIAL = "com.facebook.ads.InterstitialAd";
	 }

	 /**
	  * Video and interstitial point at the same entry class.
	  */
	 public interface ChartBoost {
		 String NAME = "Chartboost";
		 String VERSION = "6.5.1";
		 //video
		 String CLASS_NAME_VIDEO = "com.chartboost.sdk.Chartboost";
		 //插屏
		 String CLASS_NAME_INTERSTITIAL = "com.chartboost.sdk.Chartboost";
	 }

	 public interface Adcolony{
		 String NAME = "Adcolony";
		 String VERSION = "3.2.0";
		 String CLASS_NAME_VIDEO = "com.adcolony.sdk.AdColony";
	 }

	 public interface Applovin {
		 String NAME = "Applovin";
		 String VERSION = "7.3.1";
		 String CLASS_NAME_VIDEO = "com.applovin.sdk.AppLovinAd";
		 String CLASS_NAME_INTERSTITIAL = "com.applovin.sdk.AppLovinSdk";
	 }

	 /**
	  * Besides the banner, video and interstitial classes, lists the SDK entry, listener, request
	  * and request-builder classes. The builder is written with $ because it is nested in
	  * AdRequest.
	  */
	 public interface AdMob{
		 String NAME = "AdMob";
		 String VERSION = "11.0.0";

		 String CLASS_NAME_BANNER = "com.google.android.gms.ads.AdView";
		 String CLASS_NAME_MOBILE_ADS_SDK = "com.google.android.gms.ads.MobileAds";
		 String CLASS_NAME_AD_LISTENER = "com.google.android.gms.ads.AdListener";
		 String CLASS_NAME_AD_REQUEST = "com.google.android.gms.ads.AdRequest";
		 String CLASS_NAME_AD_REQUEST_BUILDER = "com.google.android.gms.ads.AdRequest$Builder";
		 String CLASS_NAME_VIDEO = "com.google.android.gms.ads.reward.RewardedVideoAd";
		 String CLASS_NAME_INTERSTITIAL = "com.google.android.gms.ads.InterstitialAd";
	 }

	 /**
	  * Has no plain NAME or VERSION; every field carries the _MI suffix, so code that reads NAME
	  * finds no such field here.
	  */
	 public interface Kingsoft{
		 String NAME_MI = "Kingsoft-mi";
		 String VERSION_MI = "3.6.5";
		 String CLASS_NAME_MI= "com.ksc.ad.sdk.ui.VideoAd";
	 }

    /**
     * Same NAME value as VungleIntl; only VERSION and CLASS_NAME distinguish the two.
     */
    public interface Vungle {
		String NAME = "Vungle";
		String VERSION = "6.3.18";
		String CLASS_NAME = "com.vungle.warren.Vungle";
	}

	/**
	 * Holds three sets of fields. The main SDK uses NAME and NAME_INTESTITAL_VIDEO. A second
	 * channel has its own NAME_ALIYUN, VERSION_ALIYUN and handler classes from a different
	 * package. Three further classes are listed for feed ads.
	 */
	public interface MobVista {
		String NAME = "Mobvista";
		String NAME_INTESTITAL_VIDEO="Mobvista-CY";
		String VERSION = "9.2.0";
		String CLASS_NAME = "com.mintegral.msdk.MIntegralSDK";

		String NAME_ALIYUN = "Mobvista-Aliyun";
		String VERSION_ALIYUN = "8.7.4";
		String CLASS_NAME_ALIYUN_INTERSTITIAL = "com.mobvista.msdk.out.MVInterstitialHandler";
		String CLASS_NAME_ALIYUN_VIDEO = "com.mobvista.msdk.out.MVRewardVideoHandler";

		String CLASS_NAME_FEED_AD = "com.mintegral.msdk.out.NativeListener";
		String CLASS_NAME_FEED_AD_2 = "com.mintegral.msdk.out.Campaign";
		String CLASS_NAME_FEED_AD_3 = "com.mintegral.msdk.nativex.view.MTGMediaView";
    }

    public interface Oneway {
        String NAME = "Oneway";
        String VERSION = "2.1.31";
        /**
         * Video and its interstitial variant name the same SDK class.
         */
        String CLASS_NAME_VIDEO = "mobi.oneway.sdk.OnewaySdk";
		String CLASS_NAME_VIDEO_INTERSTITAL = "mobi.oneway.sdk.OnewaySdk";
    }

    public interface Apponboard {
        String NAME = "Apponboard";
        String VERSION = "1.0.6";
        String CLASS_NAME_VIDEO = "com.apponboard.sdk.AppOnboard";
    }

    public interface Unity {
        String NAME = "Unity";
        String VERSION = "2.3.0";
        String CLASS_NAME_VIDEO = "com.unity3d.ads.UnityAds";
    }

	/**
	 * Keeps two versions, VERSION and VERSION_ALIYUN, for one set of class names.
	 */
	public interface Uniplay {
		String NAME = "Uniplay";
		String VERSION = "5.7.4";
		String VERSION_ALIYUN = "5.7.1";
		String CLASS_NAME_NATIVE = "com.uniplay.adsdk.AdNative";
		String CLASS_NAME_INTERSTITIAL = "com.uniplay.adsdk.InterstitialAd";
		String CLASS_NAME_VIDEO = "com.uniplay.adsdk.VideoAd";
	}


	/**
	 * Names the classes for each stage the existing comments mark: manager and factory, ad loader,
	 * slot and builder, load listeners, interaction listeners, and ad objects. Names containing $
	 * are nested types. Three channel names share one VERSION.
	 */
	public interface Toutiao {
		String NAME = "Toutiao";
		String NAME_YS = "Toutiao_YS";
		String NAME_INTERSTITIAL_VIDEO= "Toutiao-CY";
		String VERSION = "1.9.8.6";

		//SDK入口和SDK初始化
		String CLASS_NAME_TTadManager = "com.bytedance.sdk.openadsdk.TTAdManager";
		String CLASS_NAME_TTAdManagerFactory = "com.bytedance.sdk.openadsdk.TTAdManagerFactory";
		//创建广告加载管理类
		String CLASS_NAME_TTAdNative = "com.bytedance.sdk.openadsdk.TTAdNative";
		//广告类型
		String CLASS_NAME_AdSlot = "com.bytedance.sdk.openadsdk.AdSlot";
		String CLASS_NAME_AdSlotBuilder = "com.bytedance.sdk.openadsdk.AdSlot$Builder";

		//创建监听。广告信息回调
		String CLASS_NAME_LOAD_INTERACTION_LISTENER = "com.bytedance.sdk.openadsdk.TTAdNative$InteractionAdListener";
		String CLASS_NAME_LOAD_VIDEO_LISTENER  = "com.bytedance.sdk.openadsdk.TTAdNative$RewardVideoAdListener";
		String CLASS_NAME_LOAD_SPLASH_LISTENER  = "com.bytedance.sdk.openadsdk.TTAdNative$SplashAdListener";
		String CLASS_NAME_LOAD_FEED_AD_LISTENER  = "com.bytedance.sdk.openadsdk.TTAdNative$FeedAdListener";

		//加载监听回调回来的数据
		String CLASS_NAME_INTERACTION_AD_LISTENER = "com.bytedance.sdk.openadsdk.TTInteractionAd$AdInteractionListener";
		String CLASS_NAME_Reward_Video_AD_LISTENER = "com.bytedance.sdk.openadsdk.TTRewardVideoAd$RewardAdInteractionListener";
		String CLASS_NAME_Splash_AD_LISTENER = "com.bytedance.sdk.openadsdk.TTSplashAd$AdInteractionListener";

		//加载实体Bean
		String CLASS_NAME_TTInteraction_AD = "com.bytedance.sdk.openadsdk.TTInteractionAd";
		String CLASS_NAME_TTRewardVideoAd_AD = "com.bytedance.sdk.openadsdk.TTRewardVideoAd";
		String CLASS_NAME_TTFullScreenVideoAd_AD = "com.bytedance.sdk.openadsdk.TTFullScreenVideoAd";
		String CLASS_NAME_TTSplashAd_AD = "com.bytedance.sdk.openadsdk.TTSplashAd";
		String CLASS_NAME_TTFeedAd_AD = "com.bytedance.sdk.openadsdk.TTFeedAd";
		String CLASS_NAME_TTNativeAd_AD = "com.bytedance.sdk.openadsdk.TTNativeAd";


		String CLASS_NAME_DownloadListener= "com.bytedance.sdk.openadsdk.TTAppDownloadListener";

		/**
		 * Repeats CLASS_NAME_TTFeedAd_AD, and the next constant names a class outside the SDK
		 * package.
		 */
		String CLASS_NAME_FEED_AD = "com.bytedance.sdk.openadsdk.TTFeedAd";

		String CLASS_NAME_EXT_AQUERY = "com.androidquery.AQuery";
	}

	/**
	 * Splash reuses the native class, and video reuses the interstitial class.
	 */
	public interface InMobi {
		String NAME = "Inmobi";
		String VERSION = "7.1.1";
		String CLASS_NAME_INMOBISDK = "com.inmobi.sdk.InMobiSdk";
		String CLASS_NAME_INMOBISDK_LOGLEVEL = "com.inmobi.sdk.InMobiSdk$LogLevel";
		String CLASS_NAME_NATIVE = "com.inmobi.ads.InMobiNative";
		String CLASS_NAME_SPLASH = "com.inmobi.ads.InMobiNative";
		String CLASS_NAME_INTERSTITIAL = "com.inmobi.ads.InMobiInterstitial";
		String CLASS_NAME_VIDEO = "com.inmobi.ads.InMobiInterstitial";
		/**
		 * The only non-String constant among all the groups.
		 */
		int MAX_RELOAD_COUNT = 3;
	}

	/**
	 * Keeps three separate versions, one each for video, video on the second channel and insert,
	 * and CHANEL_ID is a fixed string.
	 */
	public interface LmJoy{
		String NAME = "Lmjoy";
		String NAME_ALIYUN_VIDEO = "Lmjoy-Aliyun-Video";
		String CHANEL_ID = "default";
		String VIDEO_VERSION = "4.1.0";
		String VIDEO_VERSION_ALIYUN = "4.0.3";
		String INSERT_VERSION = "2.0.1";
		String CLASS_NAME_VIDEO = "com.lam.video.LamVideo";
		String CLASS_NAME_VIDEO_ALIYUN = "com.lm.videosdkshell.VideoSdk";
		String CLASS_NAME_INTERSTITIAL = "com.lm.sdk.LmAdSdk";
	}

	public interface Yumi {
		String NAME = "Yumi";
		String VERSION = "3.0.2.1";
		String CLASS_NAME_INTERSTITIAL = "com.yumi.android.sdk.ads.publish.YumiInterstitial";
		String CLASS_NAME_VIDEO = "com.yumi.android.sdk.ads.publish.YumiMedia";
	}

	/**
	 * CLASS_NAME_SPLASH_YS, CLASS_NAME_INTERSTITIAL_YS and CLASS_NAME_VIDEO_YS all equal
	 * CLASS_NAME_NATIVE, so every _YS kind names the native class rather than a kind-specific one.
	 */
	public interface GDT{
		String NAME = "GDT";
		String NAME_YS = "GDT_YS";
		String VERSION = "4.22.584";
		String CLASS_NAME_VIDEO = "com.qq.e.ads.rewardvideo.RewardVideoAD";
		String CLASS_NAME_BANNER = "com.qq.e.ads.banner.BannerView";
		String CLASS_NAME_NATIVE = "com.qq.e.ads.nativ.NativeAD";
		String CLASS_NAME_SPLASH = "com.qq.e.ads.splash.SplashAD";
		String CLASS_NAME_SPLASH_YS = "com.qq.e.ads.nativ.NativeAD";
		String CLASS_NAME_INTERSTITIAL = "com.qq.e.ads.interstitial.InterstitialAD";
		String CLASS_NAME_INTERSTITIAL_YS = "com.qq.e.ads.nativ.NativeAD";
		String CLASS_NAME_VIDEO_YS = "com.qq.e.ads.nativ.NativeAD";
	}

	public interface AdView{
		String NAME = "Adview";
		String VERSION = "3.8.4";
		String CLASS_NAME_SPLASH = "com.kuaiyou.loader.AdViewSpreadManager";
		String CLASS_NAME_INTERSTITIAL = "com.kuaiyou.loader.AdViewInstlManager";
		String CLASS_NAME_VIDEO = "com.kuaiyou.loader.AdViewVideoManager";
	}

	/**
	 * Inherits AdMob's banner, listener, request, video and interstitial class names but
	 * redeclares NAME and VERSION, which hides AdMob's fields of the same names. CLASS_NAME
	 * repeats AdMob.CLASS_NAME_MOBILE_ADS_SDK, and NAME_DOMESTIC adds a second name.
	 */
	public interface AdMobDomestic extends AdMob{
		String NAME = "AdMob";
		String NAME_DOMESTIC = "AdMob-Domestic";
		String VERSION = "11.0.0";
		String CLASS_NAME="com.google.android.gms.ads.MobileAds";
	}

	public interface ValreTix{
		String NAME = "Valretix";
		String NAME_YS = "Valretix_YS";
		/**
		 * Equals Versions.VALRETIX_VERSION, but is a separate literal.
		 */
		String VERSION = "4.4.6";
		/**
		 * These classes live in this SDK's own com.valretix.platform package.
		 */
		String CLASS_NAME_SPLASH = "com.valretix.platform.splash.ValretixSplash";
		/**
		 * The _YS variants sit in separate packages ending in "native" and use
		 * Valretix_YS-prefixed classes, matching NAME_YS.
		 */
		String CLASS_NAME_SPLASH_YS = "com.valretix.platform.splashnative.Valretix_YSSplash";
		String CLASS_NAME_INTERSTITIAL = "com.valretix.platform.interstitial.ValretixInterstitial";
		String CLASS_NAME_INTERSTITIAL_YS = "com.valretix.platform.interstitialnative.Valretix_YSInterstitial";
		String CLASS_NAME_NATIVE = "com.valretix.platform.nativead.ValretixNative";
		String CLASS_NAME_VIDEO = "com.valretix.platform.video.ValretixVideo";
		String CLASS_NAME_VIDEO_YS = "com.valretix.platform.videonative.Valretix_YSVideo";
	}

}
