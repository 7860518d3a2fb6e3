/*
 * Global constants and mutable static settings for the SDK, plus a small observer registry for
 * configuration changes. Storage paths and server hosts are computed once when the class
 * initializes. Paths come from AD_ROOT_PATH, and hosts come from appMode, which itself depends on
 * whether a marker file exists on external storage at that moment. Observers are kept in a static
 * list and are notified synchronously, in registration order, by notifyConfigChange.
 */
package com.valretix;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ValretixAdsConfig {
    /**
     * A plain ArrayList shared by all callers. Registering the same observer twice makes it
     * notified twice, and remove drops one occurrence at a time.
     */
    private static List<ConfigObserver> configObservers = new ArrayList<>();

    public static void registerObserver(ConfigObserver listener) {
        configObservers.add(listener);
    }

    public static void removeObserver(ConfigObserver listener) {
        configObservers.remove(listener);
    }

    /**
     * @param changeType 变更内容
     */
    public static void notifyConfigChange(short changeType) {
        // Observers are called on the caller's thread in list order. An observer that registers or
        // removes observers from inside receiveConfigChanged makes this for-each loop throw
        // ConcurrentModificationException.
        for (ConfigObserver listener : configObservers) {
            listener.receiveConfigChanged(changeType);
        }
    }

    public interface ConfigObserver {
        /**
         * 配置发生更改时回调。
         *
         * @param changed 变更内容类型
         */
        void receiveConfigChanged(short changed);
    }

    /**
     * 发生更改时 变更内容类型
     **/
    public static final short CHANGE_DEV = (short) 0x0000;

    /**
     * 日志标签前缀
     */
    public static final String TAG = "ValretixAds_";

    /**
     * SDK版本号
     */
    public static final String SDK_VERSION = "4.4.6";

    /**
     * product name
     */
    public static final String PRODUCT_NAME = "ValretixAds";


    public static final String BRANDMD5 = "128A91D56276A09F9D8F26191DF92639";
    /**
     * 测试模式
     */
    public static boolean DEBUG_MODE = false;
    public static boolean DEV_MODE_2 = false;

    /**
     * 广告类型
     */
    public static final String INTERSTITIAL = "interstitial";
    public static final String DSP_INTERSTITIAL = "dspinterstitial";
    public static final String VIDEO = "video";
    public static final String DSP_VIDEO = "dspvideo";
    public static final String SPLASH = "splash";
    public static final String NATIVE = "native";
    public static final String BANNER = "banner";
    public static final String DSP_NATIVE = "dspnative";
    public static final String PRIORIT = "priorit";

    /**
     * SDCARD路径
     */
    public static final String SDCARD_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The sub-paths below are built once at class load from this value. Reassigning AD_ROOT_PATH
     * later leaves them pointing at the old root, for example
     * "/.skynet/v3/valretix/Native/Platform/".
     */
    public static String AD_ROOT_PATH = "/.skynet/v3/valretix/";
    public static String AD_INTERSTITIAL_ROOT_PATH = AD_ROOT_PATH + "Interstitial/";
    public static String AD_SPLASH_ROOT_PATH = AD_ROOT_PATH + "Splash/";
    public static String AD_VIDEO_ROOT_PATH = AD_ROOT_PATH + "Video/";
    public static String AD_HTML_ROOT_PATH = AD_ROOT_PATH + "Html/";
    public static String AD_APK_ROOT_PATH = AD_ROOT_PATH + "Apk/";
    public static String AD_NATIVE_ROOT_PATH = AD_ROOT_PATH + "Native/";
    public static String AD_NATIVE_PLATFORM_PATH = AD_NATIVE_ROOT_PATH + "Platform/";

    /**
     * Key
     */
    public class KEY {
        /**
         * Keys are plain strings, and each ad type has its own distinct global-config key, so
         * entries for different types do not collide.
         */
        public static final String VIDEO_GLOBAL_CONFIG = "video_global_config";
        public static final String INTERSTITIAL_GLOBAL_CONFIG = "interstitial_global_config";
        public static final String SPLASH_GLOBAL_CONFIG = "splash_global_config";
        public static final String NATIVE_GLOBAL_CONFIG = "native_global_config";
        public static final String BANNER_GLOBAL_CONFIG = "banner_global_config";

        public static final String KEY_3RD_PARTY_INFO = "splash_3rdParthInfo";
        public static final String KEY_3RD_BLOCK_LIST = "splash_3rdBlockList";

        public static final String KEY_LAST_UPDATE_TIMESTAMP = "lastUpdateTimestamp";
    }

    /**
     * RETRY TIMES
     */
    public static final int RETRY_LIMIT = 3;

    /**
     * Interstitial and video
     */
    public static final int STATUS_CODE_INIT = 0;
    public static final int STATUS_CODE_LOADING = 1;
    public static final int STATUS_CODE_READY = 2;
    public static final int STATUS_CODE_FINISHED = 3;
    public static final int STATUS_CODE_FAILED = 4;

    /**
     * Config生命周期30min
     */
    public static final long CONFIG_LIFECYCLE = 30 * 60 * 1000;

    public enum Mode{
        MODE_RELEASE,
        MODE_BETA,
        MODE_TEST,
    }

    /**
     * Evaluated once at class initialization: if the marker file exists in the external storage
     * root at that moment, the mode is MODE_TEST, otherwise MODE_RELEASE. MODE_BETA is reached
     * only through setMode. Creating or deleting the file later has no effect until the class is
     * loaded again in a new process.
     */
    public static Mode appMode = new File(Environment.getExternalStorageDirectory(),"mobgiadtest.txt").exists() ? Mode.MODE_TEST : Mode.MODE_RELEASE;

    /**
     * Chosen from appMode when the class initializes: release mode picks the production host, and
     * each other mode picks the test host. Later changes to appMode do not update this value.
     */
    public static String CONFIG_HOST = appMode == Mode.MODE_RELEASE ? "https://config.example/" :
            appMode== Mode.MODE_BETA ? "https://config-test.example/" :
            appMode== Mode.MODE_TEST ? "https://config-test.example/" :"https://config-test.example/";

    /**
     * Fixed from appMode at class initialization, in the same way as CONFIG_HOST.
     */
    public static String STAT_HOST = appMode == Mode.MODE_RELEASE ? "https://stat.example/" :
            appMode == Mode.MODE_BETA ? "https://stat-test.example/" :
            appMode == Mode.MODE_TEST ? "https://stat-test.example/" :"https://config-test.example/";

    public static final String AGGR_API = "adx/v2/intergration";
    public static final String DSP_API = "adx/v2/dsp";


    /**
     * 版本开关
     */
    public static boolean lenovoStatus = false;
    public static boolean mobvistaStatus = false;
    public static boolean oppoStatus = false;
    public static boolean vivoStatus = false;
    public static boolean toutiaoStatus = false;
    public static boolean adviewStatus = true;
    public static boolean onewayVideoStatus = false;
    public static boolean onewayInterstialStatus = false;

    public static boolean isAdmodInitAppKey = false;
    public static boolean isAliyunInit = false;
    public static boolean isBaiduInit = false;
    public static boolean isKuaiguoInit = false;

    public static final int DEFAULT_SUPPORT_NETWORK = 1;
    public static final boolean VERIFY_PERMISSION = false;

    /**
     * Computed in int arithmetic before widening to long: 1000*60*60*24*7 = 604,800,000 ms, one
     * week, which stays below Integer.MAX_VALUE. A product above 2,147,483,647 would overflow
     * before the widening.
     */
    public static final long LIFTCYCLE = 1000 * 60 * 60 * 24 * 7;

    /**
     * Interstitial and video end default color
     */
    public static final String DEFAULT_COLOR = "#F2CA0B";

    public static final String BUGLY_APPID = "YOUR_BUGLY_APP_ID";
    public static final String BUGLY_APP_KEY = "YOUR_BUGLY_APP_KEY";

    public static final String LAST_EVENT_TIME = "last_event_time";

    // 上一次SessionId
    public static final String LAST_SESSION_ID = "last_session_id";

    /**
     * 广告源类型
     */
    public static final int TYPE_ADX = 1;   // Adx广告源
    public static final int TYPE_AGGR = 2;  // 聚合广告源

    /**
     * Changes only appMode. CONFIG_HOST and STAT_HOST were already computed at class
     * initialization and keep their old values.
     */
    public static void setMode(Mode mode) {
        appMode = mode;
    }
}
