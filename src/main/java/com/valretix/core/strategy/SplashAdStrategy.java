/*
 * Drives a splash ad for one activity through a single shared instance. init checks network
 * permission and connectivity, then realInit registers the activity, clears the cache folder,
 * wraps the user's container and loads the aggregation config while a 3-second timer runs. A
 * config that arrives before the timer ends goes to a SplashAdDispatcher that shows the ad in the
 * wrapper. Platform events reach an inner listener that forwards them to the user listener,
 * holding back a dismissal while the activity is unfocused until onResume. The host activity must
 * pass its onResume, onPause, onStop and onDestroy calls here.
 */
package com.valretix.core.strategy;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valretix.IValretixAdsListener;
import com.valretix.ValretixAds;
import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.NetworkUtil;
import com.valretix.core.RequestCallback;
import com.valretix.core.app.LifecycleManager;
import com.valretix.core.app.PermissionChecker;
import com.valretix.core.bean.AggregationConfigBean;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.helper.TimeoutCountDownTimer;
import com.valretix.factory.SplashFactory;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.splash.BaseSplashPlatform;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SplashAdStrategy {

    private static final String TAG = "ValretixAds_SplashAdStrategy";
    public static final long MAX_TIME_LOAD_CONFIG = 3000;               //获取聚合策略配置的最大超时时间

    private ViewGroup mWrapperAdContainer;                              //容器中的子View容器(广告实际容器)
    private SplashAdListener mInnerSplashAdListener;                    //播放各个广告平台的开屏广告的内部回调函数
    private SplashAdDispatcher mAdDispatcher;                           //开屏广告分发者(分发开屏广告给加载客户端)
    private TimeoutCountDownTimer mTimeoutCountDown;                    //用户加载聚合配置的超时计时器
    private WeakReference<Activity> mCurrentSplashActivity;             //引用当前开屏页面
    /**
     * Posts the timeout setup to the main thread, where TimeoutCountDownTimer builds its
     * CountDownTimer directly.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean isActivityFocused = true;                           //当前开屏页面是否获得焦点
    private boolean leftApplication = false;                            //是否离开此应用
    private IValretixAdsListener mUserAdsListener;                         //用户实现的开屏广告回调
    private boolean isInitInvoked;
    private String mOurBlockId;
    private WeakReference<ViewGroup> mUserAdContainer;                  //用户指定的广告容器
    /**
     * This flag and overtimeLoadConfig are set under the instance lock by whichever of the config
     * callback and the timeout runs first; the other sees the flag and does nothing, so one
     * outcome is reported per load.
     */
    private AtomicBoolean loadConfigFinish = new AtomicBoolean(false);  //请求广告策略回调是否完毕(没有超时)
    private AtomicBoolean overtimeLoadConfig = new AtomicBoolean(false);
    /**
     * Set by a dismissal that could not be delivered because the activity was unfocused or no
     * longer valid; onResume delivers it and clears it.
     */
    private ValretixAds.FinishState mPlatformFinishState;                    //某一家平台返回的结束状态

    /**
     * 获取单例
     */
    private static class Inner {
        /**
         * Created on the first get() through class initialisation, which the JVM runs once, so
         * every caller shares one instance.
         */
        static final SplashAdStrategy instance = new SplashAdStrategy();
    }

    public static SplashAdStrategy get() {
        return Inner.instance;
    }

    //初始化
    public void init(Activity activity, ViewGroup container, String valretixBlockId, IValretixAdsListener userAdsListener) {

        // The activity, container, block id and listener are stored before the checks, so failure
        // callbacks carry this call's block id; without the network-state permission or a
        // connection the user gets INITIALIZE_FAILED and no config is loaded.
        LogUtil.d(TAG, "Platform list : " + SplashFactory.getInstance().getPlatformList());

        //更新Activity引用
        updateCurrentActivity(activity);
        //更新用户指定的开屏广告容器
        updateAdContainer(container);
        mOurBlockId = valretixBlockId;
        mUserAdsListener = userAdsListener;
        if (PermissionChecker.checkAccessNetworkStatePermission(activity)) {
            if (NetworkUtil.isConnected(activity)) {
                realInit(activity, valretixBlockId, userAdsListener);
            } else {
                Log.e("tag_valretix", "Network disconnect!");
                LogUtil.e(TAG, "Network disconnect!");
                if (null != userAdsListener) {
                    userAdsListener.onAdsFailure(mOurBlockId, ValretixAdsError.INITIALIZE_FAILED, "Network disconnect!");
                }
            }
        } else {
            Log.e("tag_valretix", "No ACCESS_NETWORK_STATE permission!");
            LogUtil.w(TAG, "No ACCESS_NETWORK_STATE permission!");
            if (null != userAdsListener) {
                userAdsListener.onAdsFailure(mOurBlockId, ValretixAdsError.INITIALIZE_FAILED, "No ACCESS_NETWORK_STATE permission!");
            }
        }
    }

    /**
     * 更新当前开屏Activity的引用
     *
     * @param currentActivity
     */
    private void updateCurrentActivity(Activity currentActivity) {
        // The old reference is cleared and replaced, so the shared instance never holds a previous
        // activity strongly.
        if (mCurrentSplashActivity != null) {
            mCurrentSplashActivity.clear();
        }
        mCurrentSplashActivity = new WeakReference<>(currentActivity);
    }

    /**
     * 更新广告容器
     *
     * @param container
     */
    private void updateAdContainer(ViewGroup container) {
        if (mUserAdContainer != null) {
            mUserAdContainer.clear();
        }
        mUserAdContainer = new WeakReference<>(container);
    }

    /**
     * The inner listener is made before the config load because the timeout and error paths report
     * through it and skip the report if it is null; the wrapper view is made first because
     * showSplashAd places the ad in it. If the cache folder check fails, nothing loads and the
     * caller's listener gets INITIALIZE_FAILED.
     */
    private void realInit(Activity activity, String valretixBlockId, IValretixAdsListener userAdsListener) {
        //注册生命周期监听
        registerLifecycle(activity);
        //初始化内部回调
        initInnerListener();
        //初始化开屏广告缓存文件夹
        boolean fileExists = checkSplashAdCacheDirectory();
        if (fileExists) {
            //初始化开屏广告视图容器
            initSplashAdViewContainer();
            //加载开屏广告策略
            loadSplashAdAggregationConfig();
            //上报开屏初始化
            reportInitSplashAd();
        } else {
            LogUtil.e(TAG, "Splash file path have error because it may has not WRITE_EXTERNAL_STORAGE permission.");
            if (null != userAdsListener) {
                userAdsListener.onAdsFailure(valretixBlockId, ValretixAdsError.INITIALIZE_FAILED, "Splash file path have error because it may has not WRITE_EXTERNAL_STORAGE permission.");
            }
        }
    }

    /**
     * 注册生命周期监听器
     *
     * @param activity
     */
    private void registerLifecycle(Activity activity) {
        LogUtil.e(TAG, "是否是栈顶Activity: " + isTopActivity(activity));
        LifecycleManager.get().registerSplashActivity(activity);
    }

    /**
     * 判断当前Activity是否为栈顶Activity
     *
     * @param activity
     * @return
     */
    private boolean isTopActivity(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Asks for one running task and compares the class name of its top activity with this
            // activity's; no manager or no task gives false.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            String topActivity = null;
            if (tasks != null && !tasks.isEmpty()) {
                ComponentName componentName = tasks.get(0).topActivity;
                topActivity = componentName.getClassName();
            }
            if (topActivity != null) {
                return topActivity.equals(activity.getComponentName().getClassName());
            }
        }
        return false;
    }

    /**
     * Platform callbacks land here and go to the user listener under our block id. Ready events
     * are only logged, a skip becomes a SKIPPED dismissal, and any failure reaches the user as
     * INTERNAL_ERROR with the original message, so a config timeout's CONFIG_ERROR also arrives as
     * INTERNAL_ERROR, and only while the activity is valid.
     */
    private void initInnerListener() {
        mInnerSplashAdListener = new SplashAdListener() {
            @Override
            public void onAdsReady(String adProvider) {
                LogUtil.i(TAG, "onAdsReady " + adProvider);
            }

            @Override
            public void onAdsPresent(String adProvider) {
                LogUtil.i(TAG, "onAdsPresent " + adProvider);
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsPresent(adProvider);
                }
            }

            @Override
            public void onAdSkip(long adIdeaId) {
                LogUtil.i(TAG, "onAdSkip " + adIdeaId);
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsDismissed(mOurBlockId, ValretixAds.FinishState.SKIPPED);
                }
            }

            @Override
            public void onAdsClick(String adProvider) {
                LogUtil.i(TAG, "onAdsClick " + adProvider);
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsClick(adProvider);
                }
            }

            @Override
            public void onAdsDismissed(String adProvider, ValretixAds.FinishState state) {
                LogUtil.d(TAG, "The splash view will be dismissed. " + isActivityFocused);
                LogUtil.d(TAG, "onAdsDismissed FinishState:" + state);
                // The state is saved first; if the activity is focused and valid it is delivered
                // at once and cleared, otherwise it waits for onResume. Example: the ad ends while
                // the user is in another app, onPause has cleared the focus flag, so the state is
                // held and reported when the activity resumes.
                mPlatformFinishState = state;
                if (isActivityFocused && isActivityActivated()) {
                    LogUtil.i(TAG, "Real onAdsDismissed");
                    if (null != mUserAdsListener) {
                        mUserAdsListener.onAdsDismissed(mOurBlockId, state);
                    }
                    mPlatformFinishState = null;
                }
            }

            @Override
            public void onAdsFailure(String blockId, ValretixAdsError error, String errorMsg) {
                LogUtil.w(TAG, "onAdsFailure [ourBlockId=" + blockId + ",error=" + error + "] msg:" + errorMsg);
                // A failure drops any held dismissal, so onResume does not report a dismissal
                // after it.
                mPlatformFinishState=null;
                if (isActivityActivated() && null != mUserAdsListener) {
                    mUserAdsListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, errorMsg);
                }
            }
        };
    }

    /**
     * isInitInvoked is never reset, not even in onDestroy, so event "15" is reported once for the
     * life of the shared instance however often init runs.
     */
    private void reportInitSplashAd() {
        if (!isInitInvoked) {
            reportEvent("15");
            isInitInvoked = true;
        }
    }

    /**
     * 上报事件
     *
     * @param eventType
     */
    private void reportEvent(String eventType) {
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setBlockId(mOurBlockId)
                .setEventType(eventType);
        ReportHelper.getInstance().reportSplash(builder);
    }

    /**
     * 初始化开屏广告缓存文件夹
     *
     * @return
     */
    private static boolean checkSplashAdCacheDirectory() {
        // A missing folder is created and the result is whether mkdirs succeeded; an existing
        // folder has each entry deleted with the delete results ignored, so that branch returns
        // true unless an exception is thrown.
        boolean success = true;
        try {
            File rootDir = new File(ValretixAdsConfig.AD_SPLASH_ROOT_PATH);
            // Create the directory, or clear out old files
            if (!rootDir.exists()) {
                success = rootDir.mkdirs();
            } else {
                File[] files = rootDir.listFiles();
                if (null != files) {
                    for (File oldFile : files) {
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                    }
                }

            }
        } catch (Exception e) {
            success = false;
            LogUtil.e(TAG, "Failed to create splash AD cache directory. errorMsg=" + e);
        }
        return success;
    }

    /**
     * 当前Activity是否有效
     *
     * @return
     */
    private boolean isActivityActivated() {
        // Valid means a stored reference whose activity is still alive and not finishing and, from
        // API 17 where isDestroyed exists, not destroyed.
        return mCurrentSplashActivity != null
                && mCurrentSplashActivity.get() != null
                && !mCurrentSplashActivity.get().isFinishing()
                && (Build.VERSION.SDK_INT < 17
                || !mCurrentSplashActivity.get().isDestroyed());
    }

    /**
     * 创建开屏广告视图容器
     */
    private void initSplashAdViewContainer() {
        // With no live activity or a collected user container the wrapper is not built,
        // mWrapperAdContainer keeps its previous value, which may be null, and showSplashAd passes
        // that value on.
        Activity activity = mCurrentSplashActivity.get();
        if (null == activity || activity.isFinishing()) {
            return;
        }
        if (mUserAdContainer.get() == null) {
            return;
        }
        // A transparent full-size RelativeLayout is added to the user container; ads go inside it,
        // and onDestroy empties it.
        mWrapperAdContainer = new RelativeLayout(activity);
        mWrapperAdContainer.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams wrapperLp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mUserAdContainer.get().addView(mWrapperAdContainer, wrapperLp);
    }

    /**
     * 显示开屏广告
     *
     * @param realConfig
     */
    private void showSplashAd(AggregationConfigBean.RealConfig realConfig) {
        // Clearing the held state keeps an earlier ad's dismissal from being reported on the next
        // resume; the new dispatcher replaces the one that getPlatformName and the lifecycle
        // methods use.
        mPlatformFinishState = null;
        mAdDispatcher = new SplashAdDispatcher(realConfig);
        mAdDispatcher.showSplash(mCurrentSplashActivity.get(), mWrapperAdContainer, mOurBlockId, mInnerSplashAdListener);
    }

    /**
     * 加载开屏的策略
     */
    private void loadSplashAdAggregationConfig() {
        // The countdown starts before the request so a slow request is timed. Each load starts
        // with both flags clear, so an earlier load's timeout or success does not decide this one.
        loadConfigFinish.set(false);
        overtimeLoadConfig.set(false);
        startCountdown();              //开始倒计时
        requestAggregationConfig();    //请求聚合配置
    }

    /**
     * 重置倒计时
     */
    private void resetCountDown() {
        // Cancels and drops the timer; runs before each new countdown and when a config callback
        // wins, so that timer cannot fire afterwards.
        if (mTimeoutCountDown != null) {
            mTimeoutCountDown.cancel();
            mTimeoutCountDown = null;
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        resetCountDown();
        // The timer is created in a posted task. If the config answer arrives before that task
        // runs, resetCountDown finds no timer and the task still starts one, but when it fires
        // loadConfigFinish is already true and onTimeOut does nothing.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mTimeoutCountDown = new TimeoutCountDownTimer(MAX_TIME_LOAD_CONFIG, new TimeoutCountDownTimer.OnTimeOutListener() {
                    @Override
                    public void onTimeOut() {
                        LogUtil.d(TAG, "The countdown is finish, load splash AD config success? " + loadConfigFinish.get());
                        // Under the same lock as the config callbacks: if no result has come in,
                        // the load is marked overtime and the failure reported as CONFIG_ERROR.
                        // Example: config replies at 3500 ms; the timer fires at 3000 ms and sets
                        // overtime, so the late reply skips showSplashAd.
                        synchronized (SplashAdStrategy.this) {
                            if (!loadConfigFinish.get()) {
                                overtimeLoadConfig.set(true);
                                Log.e("tag_valretix", "Load splash ad config timeout.");
                                if (null != mInnerSplashAdListener) {
                                    mInnerSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.CONFIG_ERROR, "Load config timeout.");
                                }
                            }
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * 请求聚合配置
     */
    private void requestAggregationConfig() {
        // startTime is only used to log how long the request took; event "01" marks the request
        // and "02" its success.
        final long startTime = System.currentTimeMillis();
        reportEvent("01");
        ConfigManager.get().loadSplashAdConfig(mOurBlockId, new RequestCallback() {
            @Override
            public void onComplete(Object... objs) {
                // Event "02" is reported before the lock check, so a success that comes after the
                // timeout is still reported but not shown.
                reportEvent("02");
                long totalTime = System.currentTimeMillis() - startTime;
                LogUtil.v(TAG, "Load splash AD config time--> " + totalTime);
                synchronized (SplashAdStrategy.this) {
                    if (!overtimeLoadConfig.get()) {
                        loadConfigFinish.set(true);
                        resetCountDown();
                        Log.d("tag_valretix", "Load splash ad config success.");
                        AggregationConfigBean.RealConfig realConfig = (AggregationConfigBean.RealConfig) objs[0];
                        showSplashAd(realConfig);
                    }
                }
            }

            @Override
            public void onError(int localError, String desc) {
                long totalTime = System.currentTimeMillis() - startTime;
                LogUtil.v(TAG, "Load splash AD config time--> " + totalTime);
                synchronized (SplashAdStrategy.this) {
                    // An error that beats the timeout also ends the race and is reported through
                    // the inner listener, so the user sees INTERNAL_ERROR; an error after the
                    // timeout is dropped because the timeout already reported.
                    if (!overtimeLoadConfig.get()) {
                        loadConfigFinish.set(true);
                        resetCountDown();
                        Log.e("tag_valretix", "Load splash ad config failure.");
                        if (null != mInnerSplashAdListener) {
                            mInnerSplashAdListener.onAdsFailure(mOurBlockId, ValretixAdsError.INTERNAL_ERROR, "Http onRequestFailed");
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取当前平台名称
     *
     * @return
     */
    public String getPlatformName() {
        // Empty before any ad is shown and after onDestroy has dropped the dispatcher.
        if (mAdDispatcher != null) {
            return mAdDispatcher.getPlatformName();
        }
        return "";
    }

    public void onResume() {
        // && binds tighter than ||, so this reads (left the app and not focused) or a held finish
        // state. Example: the user goes home during the ad, onPause clears focus and onStop sets
        // leftApplication; on return this reports a dismissal with the held state, or SKIPPED if
        // none was held.
        if (leftApplication && !isActivityFocused || mPlatformFinishState!=null) {
            LogUtil.i(TAG, "Splash activity onResume twice or more. call onAdDismissed");
            if (null != mInnerSplashAdListener && isActivityActivated()) {
                LogUtil.i(TAG, "Real onAdsDismissed");
                if (null != mUserAdsListener) {
                    mUserAdsListener.onAdsDismissed(mOurBlockId, mPlatformFinishState==null?ValretixAds.FinishState.SKIPPED:mPlatformFinishState);
                }
            }
            mPlatformFinishState = null;
        }
        // Focus is restored only after the check above, which must see the state from before the
        // resume.
        isActivityFocused = true;
        if (mAdDispatcher != null) {
            BaseSplashPlatform platform = mAdDispatcher.getPlatform();
            if (platform != null) {
                platform.onResume();
            }
        }
    }

    public void onPause() {
        isActivityFocused = false;
        if (mAdDispatcher != null) {
            BaseSplashPlatform platform = mAdDispatcher.getPlatform();
            if (platform != null) {
                platform.onPause();
            }
        }
    }

    public void onStop() {
        // Only onDestroy clears this, so once set, any resume that follows a pause triggers the
        // dismissal report.
        leftApplication = true;
    }

    public void onDestroy() {
        // Flags go back to their initial values so the shared instance is ready for the next init;
        // dropping the user listener stops further user callbacks, and the platform is destroyed
        // before the dispatcher is dropped.
        isActivityFocused = true;
        leftApplication = false;
        mPlatformFinishState = null;
        mUserAdsListener = null;
        if (mWrapperAdContainer != null) {
            mWrapperAdContainer.removeAllViews();
            mWrapperAdContainer = null;
        }
        if (mAdDispatcher != null) {
            BaseSplashPlatform platform = mAdDispatcher.getPlatform();
            if (platform != null) {
                platform.onDestroy();
            }
            mAdDispatcher = null;
        }
    }

    public void release() {

    }
}
