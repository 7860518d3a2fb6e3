/*
 * Tracks which activities are visible through the activity lifecycle callbacks and turns two
 * transitions into listener notices: the first resume when none was visible becomes a foreground
 * notice, and the stop of the last visible activity becomes a background notice. Activities
 * registered as splash, video or interstitial hosts have their resume, pause, stop or destroy
 * forwarded to SplashAdStrategy, VideoFactory or InterstitialFactory. All activity lists hold weak
 * references, so an activity is never kept alive by this manager, and collected entries are pruned
 * during lookups. One shared instance comes from get().
 */
package com.valretix.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.strategy.SplashAdStrategy;
import com.valretix.factory.InterstitialFactory;
import com.valretix.factory.VideoFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 用以监听App声明周期
 *
 */
public class LifecycleManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    private static final String TAG = "ValretixAds_LifecycleManager";

    /**
     * for singleton
     */
    private static volatile LifecycleManager instance;

    /**
     * for app visibility callback
     */
    private HashSet<AppVisibilityListener> mListenerSet;

    /**
     * 记录当前可见的Activity
     */
    private ArrayList<WeakReference<Activity>> mVisibleActivities;

    /**
     * 记录视频播放的Activity
     */
    private ArrayList<WeakReference<Activity>> mVideoActivities;

    /**
     * 记录插屏的Activity
     */
    private ArrayList<WeakReference<Activity>> mInsertActivities;

    /**
     * 记录开屏广告的Activity
     */
    private ArrayList<WeakReference<Activity>> mSplashActivities;

    /**
     * 当前Session是否需要刷新
     */
    volatile private boolean needRefreshSession = false;

    /**
     * private construct method
     */
    private LifecycleManager() {
        // Only the visible list and listener set are built here; the video, insert and splash
        // lists stay null until their first register call, and contains and remove treat a null
        // list as empty.
        mVisibleActivities = new ArrayList<>();
        mListenerSet = new HashSet<>();
    }

    /**
     * 单例
     */
    public static LifecycleManager get() {
        // Double-checked locking: the unsynchronized check skips the lock once the manager exists,
        // and the inner check stops two threads that both saw null from each creating one; the
        // field is volatile so no thread sees a half-built manager.
        if (null == instance) {
            synchronized (LifecycleManager.class) {
                if (null == instance) {
                    instance = new LifecycleManager();
                }
            }
        }
        return instance;
    }

    /**
     * App是否已进入后台
     */
    public boolean isAppInBackground() {
        // Also true before the first activity resumes and right after release, so the app counts
        // as backgrounded until an activity reaches onActivityResumed.
        return mVisibleActivities.size() == 0;
    }

    /**
     * App是否已进入前台
     */
    public boolean isAppInForeground() {
        return mVisibleActivities.size() > 0;

    }

    /**
     * 标记当前Session需要刷新
     *
     * @param needRefreshSession 是否需要刷新
     */
    public void setNeedRefreshSession(boolean needRefreshSession) {
        // The field is volatile, so a value set on one thread is seen by a later read of
        // isNeedRefreshSession on another.
        this.needRefreshSession = needRefreshSession;
    }

    /**
     * 当前Session是否需要刷新
     *
     * @return 是否需要刷新
     */
    public boolean isNeedRefreshSession() {
        return needRefreshSession;
    }

    /**
     * Linear scan by equals that also removes entries whose activity was garbage collected, so
     * every lookup doubles as cleanup; a null list or null activity gives false.
     */
    private static boolean contains(ArrayList<WeakReference<Activity>> activities, Activity a) {
        if (null != activities && null != a) {
            Iterator<WeakReference<Activity>> iterator = activities.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> w = iterator.next();
                Activity temp = w.get();
                if (null == w.get()) {
                    // 清除已回收的引用
                    iterator.remove();
                    continue;
                }
                if (temp.equals(a)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the activity once, and only if it is neither finishing nor destroyed; the list is
     * created on first use, and a repeat call for the same activity only logs.
     */
    public   void registerVideoActivity(Activity a) {
        // 检测Activity是否可用(是否已销毁或结束)
        if (null != a) {
            // isDestroyed() exists only from API 17, so older devices are checked by isFinishing()
            // alone.
            if ((Build.VERSION.SDK_INT >= 17 && !a.isDestroyed() && !a.isFinishing())
                    || (Build.VERSION.SDK_INT < 17 && !a.isFinishing())) {
                if (null == mVideoActivities) {
                    mVideoActivities = new ArrayList<>();
                    mVideoActivities.add(new WeakReference(a));
                } else {
                    if (contains(mVideoActivities, a)) {
                        LogUtil.v(TAG, "Activity already exist.");
                    } else {
                        mVideoActivities.add(new WeakReference(a));
                    }
                }
            } else {
                LogUtil.w(TAG, "Failed to register video play activity, activity is destroyed" +
                        " or finishing.");
            }
        } else {
            LogUtil.w(TAG, "Failed to register video play activity, activity is null.");
        }
    }

    /**
     * Same rules as registerVideoActivity, for the list whose activities drive
     * InterstitialFactory's resume, pause and destroy calls.
     */
    public void registerInsertActivity(Activity a) {
        // 检测Activity是否可用(是否已销毁或结束)
        if (null != a) {
            if ((Build.VERSION.SDK_INT >= 17 && !a.isDestroyed() && !a.isFinishing())
                    || (Build.VERSION.SDK_INT < 17 && !a.isFinishing())) {
                if (null == mInsertActivities) {
                    mInsertActivities = new ArrayList<>();
                    mInsertActivities.add(new WeakReference(a));
                } else {
                    if (contains(mInsertActivities, a)) {
                        LogUtil.v(TAG, "Insert activity already exist.");
                    } else {
                        mInsertActivities.add(new WeakReference(a));
                    }
                }
            } else {
                LogUtil.w(TAG, "Failed to register video play activity, activity is destroyed" +
                        " or finishing.");
            }
        } else {
            LogUtil.w(TAG, "Failed to register video play activity, activity is null.");
        }
    }

    /**
     * Removes every entry equal to the activity, not just the first, and drops collected
     * references on the way.
     */
    private static void remove(ArrayList<WeakReference<Activity>> activities, Activity a) {
        if (null != activities && null != a) {
            Iterator<WeakReference<Activity>> iterator = activities.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> w = iterator.next();
                Activity temp = w.get();
                if (null == w.get()) {
                    // 清除已回收的引用
                    iterator.remove();
                    continue;
                }
                if (temp.equals(a)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Same rules as registerVideoActivity; activities added here pass their resume, pause, stop
     * and destroy to SplashAdStrategy.
     */
    public void registerSplashActivity(Activity a) {
        // 检测Activity是否可用(是否已销毁或结束)
        if (null != a) {
            if ((Build.VERSION.SDK_INT >= 17 && !a.isDestroyed() && !a.isFinishing())
                    || (Build.VERSION.SDK_INT < 17 && !a.isFinishing())) {
                if (null == mSplashActivities) {
                    mSplashActivities = new ArrayList<>();
                    mSplashActivities.add(new WeakReference(a));
                } else {
                    if (contains(mSplashActivities, a)) {
                        LogUtil.v(TAG, "Activity already exist.");
                    } else {
                        mSplashActivities.add(new WeakReference(a));
                    }
                }
            } else {
                LogUtil.w(TAG, "Failed to register splash activity, activity is destroyed" +
                        " or finishing.");
            }
        } else {
            LogUtil.w(TAG, "Failed to register splash activity, activity is null.");
        }
    }

    /**
     * 监听App的声明周期，注册监听回调函数
     *
     * @param l {@link AppVisibilityListener}
     */
    public void registerCallback(AppVisibilityListener l) {
        // Null is ignored; since the set is a HashSet, adding the same listener twice keeps one
        // entry, so it is notified once per transition and one unregister removes it.
        if (null != l) {
            this.mListenerSet.add(l);
        }
    }

    /**
     * 解除对App声明周期的监听
     *
     * @param l {@link AppVisibilityListener}
     */
    public void unregisterCallback(AppVisibilityListener l) {
        if (null != l) {
            this.mListenerSet.remove(l);
        }
    }

    /**
     * 释放监听
     */
    public synchronized void release() {
        // Clears listeners and the visible list, then drops the singleton so the next get() builds
        // a new manager.
        mListenerSet.clear();
        mVisibleActivities.clear();
        instance = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The size is checked before adding, so the foreground notice fires only when no activity
        // was visible. Example: going from A to B, B resumes while A is still listed, since A
        // leaves only at its stop; size is 1 and nothing fires.
        if (mVisibleActivities.size() == 0) {
            LogUtil.v(TAG, "The application is coming to the foreground.");
            performEnterInForeground();
        }
        // Keeps one entry per activity when it resumes again without an intervening stop.
        if (!contains(mVisibleActivities, activity)) {
            mVisibleActivities.add(new WeakReference<>(activity));
        }
        if (contains(mSplashActivities, activity)) {
            SplashAdStrategy.get().onResume();
        }
        // Video callbacks also need a "video" key in ClientProperties.sdkMap; interstitial and
        // splash callbacks have no such condition.
        if (contains(mVideoActivities, activity)) {
            if (ClientProperties.sdkMap.containsKey("video")) {
                VideoFactory.getInstance().onResume();
            }
        }
        if (contains(mInsertActivities, activity)) {
            InterstitialFactory.getInstance().onResume();
        }
    }

    private synchronized void performEnterInForeground() {
        Iterator iterator = mListenerSet.iterator();
        while (iterator.hasNext()) {
            AppVisibilityListener listener = (AppVisibilityListener) iterator.next();
            listener.onAppEnterInForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause leaves the visible list alone; visibility ends only at onActivityStopped.
        if (contains(mVideoActivities, activity)) {
            if (ClientProperties.sdkMap.containsKey("video")) {
                VideoFactory.getInstance().onPause();
            }
        }
        if (contains(mInsertActivities, activity)) {
            InterstitialFactory.getInstance().onPause();
        }
        if (contains(mSplashActivities, activity)) {
            SplashAdStrategy.get().onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Removal comes before the size check, so the background notice fires only when the
        // stopped activity was the last visible one; in the A-to-B example B is already listed
        // when A stops, so nothing fires.
        remove(mVisibleActivities, activity);
        if (mVisibleActivities.size() == 0) {
            LogUtil.v(TAG, "The application is coming into the background.");
            performEnterInBackground();
        }
        // Splash activities alone get a stop callback; video and interstitial activities are
        // forwarded only resume, pause and destroy.
        if (contains(mSplashActivities, activity)) {
            SplashAdStrategy.get().onStop();
        }
    }

    private synchronized void performEnterInBackground() {
        Iterator iterator = mListenerSet.iterator();

        while (iterator.hasNext()) {
            AppVisibilityListener l = (AppVisibilityListener) iterator.next();
            l.onAppEnterInBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroy does not unregister the activity from any list; its weak reference is pruned by
        // a later contains or remove once it has been collected.
        if (contains(mVideoActivities, activity)) {
            if (ClientProperties.sdkMap.containsKey("video")) {
                VideoFactory.getInstance().onDestroy();
            }
        }
        if (contains(mInsertActivities, activity)) {
            InterstitialFactory.getInstance().onDestroy();
        }
        if (contains(mSplashActivities, activity)) {
            SplashAdStrategy.get().onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {


    }

    @Override
    public void onLowMemory() {
        // Only logs a warning; nothing is released here.
        LogUtil.w(TAG, "The application memory is in crisis, you need to do something for free it.");
    }
}
