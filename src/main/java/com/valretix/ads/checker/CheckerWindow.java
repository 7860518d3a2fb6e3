/*
 * Builds a floating debug overlay that shows app info, ad configuration and cache state, and
 * routes status reports into it. Builder collects display settings and check-task JSON. build()
 * runs buildWindow on the main thread, which stops without overlay permission. Otherwise
 * buildWindow builds a FloatValretixInfoView, registers it in the static sInfoViews list and shows
 * it behind a FloatButtonView in a FloatWindow. The static report methods wrap their arguments in
 * beans and push them to every registered view, so reports made before any window is built are
 * dropped.
 */
package com.valretix.ads.checker;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;

import com.valretix.ads.checker.bean.AppInfoBean;
import com.valretix.ads.checker.bean.CacheBean;
import com.valretix.ads.checker.bean.ConfigErrorBean;
import com.valretix.ads.checker.bean.LogBean;
import com.valretix.ads.checker.view.FloatButtonView;
import com.valretix.ads.checker.view.FloatInfoBuilder;
import com.valretix.ads.checker.view.FloatValretixInfoView;
import com.valretix.ads.checker.view.FloatWindow;
import com.valretix.ads.checker.view.IValretixInfoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 情况说明：
 * 1.查看UI元素展示的情况
 * 2.查看配置信息同步情况
 */
public class CheckerWindow {
    /**
     * The low eight bits (INFO_MASK) hold an info kind and bits 8 to 11 (AD_TYPE_MASK) hold an ad
     * type, so one int can carry both. For example, AD_TYPE_VIDEO | AD_CACHE_READY is 0x106;
     * masking 0x106 with AD_TYPE_MASK gives 0x100 (video), and masking it with INFO_MASK gives 6
     * (cache ready).
     */
    public static final int   UNDEFINED              = 0;
    public static final int   LOG                    = 1;
    public static final int   PRINT                  = 2;
    public static final int   BLOCK_ID_FROM_SERVER   = 3;
    public static final int   BLOCK_ID_FROM_CLIENT   = 4;
    public static final int   CONFIG_ID              = 5;
    public static final int   AD_CACHE_READY         = 6;
    public static final int   AD_CACHE_LOADING       = 7;
    public static final int   AD_CACHE_FAILED        = 8;
    public static final int   AD_TYPE_VIDEO          = 1 << 8;
    public static final int   AD_TYPE_INTERSTITIAL   = 2 << 8;
    public static final int   AD_TYPE_NATIVE         = 3 << 8;
    public static final int   AD_TYPE_SPLASH         = 4 << 8;
    public static final int   AD_TYPE_BANNER         = 6 << 8;
    public static final int   AD_TYPE_NONE           = 5 << 8;
    public static final int   AD_TYPE_MASK           = 0XF << 8;
    public static final int   INFO_MASK              = 0XFF;


    /**
     * Static, so every window built in the process shares it. Each buildWindow call appends one
     * view and nothing here removes them, so building twice means every report reaches two views.
     */
    private static final List<IValretixInfoView> sInfoViews = new ArrayList<>();

    /**
     * No instances; all use goes through create() and the static report methods.
     */
    private CheckerWindow() {

    }

    /**
     * 通过当前活动的{@param context}创建一个Builder
     *
     * @param context 上下文
     */
    public static Builder create(Context context) {
        return new Builder(context);
    }


    /**
     * 向配置窗口报告有关配置的刷新状态
     * @param status 状态（请求、同步成功、同步失败）
     * @param msg   附加信息
     */
    public static void reportConfigError(String status, String msg) {
        // The bean is built even when no view is registered, unlike reportConfigId and reportLog,
        // which return early on an empty list.
        ConfigErrorBean errorBean = new ConfigErrorBean()
                .setCacheStatus(status).setMsg(msg);
        for(IValretixInfoView view : sInfoViews){
            view.receiveConfigError(errorBean);
        }
    }

    /**
     * 向配置窗口报告有关具体平台的缓存数据状态
     * @param adn 具体广告商类型（ADX、SIGMOB）
     * @param platId 广告位Id
     * @param cacheStatus 状态（加载中、加载成功、加载错误）
     * @param msg    附加信息
     */
    public static void reportCache(String adn, String platId, String cacheStatus, String msg){
        CacheBean cacheBean = new CacheBean()
                .setCacheStatus(cacheStatus).setThirdId(platId).setThirdName(adn).setMsg(msg);
        for(IValretixInfoView view : sInfoViews){
            view.receiveCacheStatus(cacheBean);
        }
    }

    /**
     * 向配置窗口报告最新的配置ID
     * @param configId 最新配置ID
     */
    public static void reportConfigId(String configId){
        if(sInfoViews.isEmpty()){
            return;
        }
        for(IValretixInfoView view : sInfoViews){
            view.receiveConfigId(configId);
        }
    }

    /**
     * 向配置窗口报告最新的日志信息
     * @param msg 日志信息
     */
    public static void reportLog(String msg){
        if(sInfoViews.isEmpty()){
            return;
        }

        LogBean logBean = new LogBean();
        // One LogBean is made per report, and every registered view receives that same instance.
        logBean.setMessage(msg);
        for(IValretixInfoView view : sInfoViews){
            view.receiveLog(logBean);
        }
    }


    /**
     * 配置窗口Builder
     */
    public static class Builder {
        /**
         * Always an application context (see the constructor), which the window and the assets
         * reading use so they are not tied to one activity.
         */
        private Context         mApplication;
        private Set<String>     mBlockIds          = new HashSet<>();
        private JSONObject      mCheckJson         = null;
        /**
         * The Integer display settings stay null until their setter is called, and in that case
         * they are forwarded as null to FloatInfoBuilder.
         */
        private Integer         mTextColor         = null;
        private Integer         mTextSize          = null;
        private Integer         mWidth             = null;
        private Integer         mHeight            = null;
        private Integer         mBackgroundColor   = null;
        private Class[]         mActivities        = null;
        private String          mAppName           = "";
        private String          mSdkVersion        = "";
        private String          mPackageName       = "";
        /**
         * Filled either by setChecksTasks(String) or by setCheckTasksFromAssets, and whichever
         * runs last wins. The JSONObject form is kept separately in mCheckJson, and both are
         * forwarded.
         */
        private String          mCheckJsonStr      = "";
        private String          mChannelId         = "";
        private String          mEnvironment       = "";


        private Builder(Context context) {
            // An Application is kept as is; any other context is swapped for its application
            // context, so holding it does not keep an activity alive. A null context throws
            // NullPointerException here, before build() can check it.
            if (!(context instanceof Application)) {
                context = context.getApplicationContext();
            }
            this.mApplication = context;
        }

        /**
         * @param appName app名称
         */
        @NonNull
        public Builder setAppName(String appName){
            this.mAppName = appName;
            return this;
        }

        @NonNull
        public Builder setEnvironment(String environment){
            this.mEnvironment = environment;
            return this;
        }

        /**
         * @param sdkVersion sdk版本号
         */
        @NonNull
        public Builder setSdkVersion(String sdkVersion){
            this.mSdkVersion = sdkVersion;
            return this;
        }

        /**
         * @param packageName 包名
         */
        @NonNull
        public Builder setPackageName(String packageName){
            this.mPackageName = packageName;
            return this;
        }

        /**
         * @param blockIds 客户设置的BlockId，可以有多个
         */
        @NonNull
        public Builder addBlockId(@Nullable String... blockIds) {
            // Stored in a set, so repeated block ids collapse into one. A null array is ignored,
            // but null elements inside an array are kept.
            if (blockIds != null) {
                mBlockIds.addAll(Arrays.asList(blockIds));
            }
            return this;
        }

        /**
         * @param activities 屏蔽显示的Activity数组
         */
        @NonNull
        public Builder activitiesNotShow(@Nullable Class... activities) {
            // Replaces any earlier array rather than adding to it; the array is passed to
            // FloatWindow.setActivitiesFilter when the window is built.
            this.mActivities = activities;
            return this;
        }

        /**
         * 设置字体颜色
         */
        public Builder setTextColor(@ColorInt int textColor) {
            mTextColor = textColor;
            return this;
        }

        /**
         * 设置字体大小
         */
        public Builder setTextSize(int textSize) {
            mTextSize = textSize;
            return this;
        }

        /**
         * 设置自定义窗口大小（px）
         */
        public Builder setWidth(int width) {
            mWidth = width;
            return this;
        }

        /**
         * 设置自定义窗口大小
         */
        public Builder setHeight(int height) {
            mHeight = height;
            return this;
        }

        public Builder setBackgroundColor(@ColorInt int backgroundColor) {
            mBackgroundColor = backgroundColor;
            return this;
        }


        /**
         * 设置跳转的JSON配置信息
         */
        public Builder setChecksTasks(@NonNull JSONObject checkJson) {
            this.mCheckJson = checkJson;
            return this;
        }

        /**
         * 设置跳转的JSON配置信息
         */
        @NonNull
        public Builder setChecksTasks(@NonNull String checkJsonStr) {
            this.mCheckJsonStr = checkJsonStr;
            return this;
        }

        /**
         *  设置渠道ID
         */
        @NonNull
        public Builder setChannelId(String channelId){
            this.mChannelId = channelId;
            return this;
        }

        /**
         * 设置从assets中读取的JSON配置信息
         */
        @NonNull
        public Builder setCheckTasksFromAssets(@NonNull String checkJsonFileName){
            // Lines are appended without their line breaks, which leaves JSON structure intact
            // because newlines between tokens are only whitespace.
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                AssetManager asset = mApplication.getAssets();
                // InputStreamReader here decodes with the platform default charset.
                reader = new BufferedReader(new InputStreamReader(asset.open(checkJsonFileName)));
                String line;
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.mCheckJsonStr = sb.toString();
            return this;
        }

        @SuppressLint("WrongThread")
        @UiThread
        public void build() {

            // mApplication can only be null here if getApplicationContext returned null in the
            // constructor.
            if (null == mApplication) {
                throw new IllegalArgumentException("Context cannot be null!");
            }

            // buildWindow checks the overlay permission (on O+ by adding a window), creates views
            // and appends to sInfoViews, so it must run on the main thread. From another thread it
            // is posted, and build() returns before the window exists.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                buildWindow();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        buildWindow();
                    }
                });
            }
        }

        private void buildWindow() {
            // 检测是否允许叠加，没有权限则终止创建
            if (!OverlayPermissionChecker.hasOverlayPermission(mApplication)) {
                Log.d("ValretixAds","没有悬浮窗使用权限，需要手动打开");
                // Returning here leaves sInfoViews untouched, so reports keep going nowhere until
                // a build succeeds.
                return;
            }
            // The app info bean is assembled from the builder's string fields, which default to
            // empty strings, not null.
            AppInfoBean appInfoBean = new AppInfoBean()
                                            .setAppName(mAppName)
                                            .setPackageName(mPackageName)
                                            .setSdkVersion(mSdkVersion)
                                            .setChannelId(mChannelId)
                                            .setEnvironment(mEnvironment);

            // Every builder setting, including null Integer values and both forms of check JSON,
            // is forwarded unchanged. The view is registered before the button and window exist,
            // so it can receive reports at once.
            FloatValretixInfoView infoView = FloatInfoBuilder
                                                .create(mApplication)
                                                .setWidth(mWidth)
                                                .setHeight(mHeight)
                                                .setAppInfoBean(appInfoBean)
                                                .setBackgroundColor(mBackgroundColor)
                                                .setTextColor(mTextColor)
                                                .setTextSize(mTextSize)
                                                .setJsonObjectString(mCheckJsonStr)
                                                .setJsonObject(mCheckJson)
                                                .setBlockIdsFromClients(mBlockIds)
                                                .build();
            sInfoViews.add(infoView);

            // The button is given the info view, and FloatWindow shows the button filtered by the
            // activities passed to activitiesNotShow.
            FloatButtonView floatView = new FloatButtonView(mApplication, infoView);

            FloatWindow.create(mApplication)
                    .setView(floatView)
                    .setActivitiesFilter(false, mActivities)
                    .build();
        }
    }
}
