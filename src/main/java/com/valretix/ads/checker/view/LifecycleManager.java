/*
 * Keeps one process-wide list of registered float views and drives them from the Application's
 * activity lifecycle callbacks. On every activity resume, each view that does not control itself
 * is shown or hidden according to its class filter. On every pause, all views are dismissed,
 * self-controlled ones included. The singleton registers itself with the Application passed on
 * first use, and entries are only ever added.
 */
package com.valretix.ads.checker.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class LifecycleManager implements Application.ActivityLifecycleCallbacks {
    private static volatile LifecycleManager instance;
    private List<LifecycleBean> lifecycleBeans;

    /**
     * Double-checked locking on the volatile field creates a single instance; the context matters
     * only on the first call, and later calls ignore it.
     */
    public static LifecycleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LifecycleManager.class) {
                if (instance == null) {
                    instance = new LifecycleManager(context);
                }
            }
        }
        return instance;
    }

    private LifecycleManager(Context context) {
        lifecycleBeans = new ArrayList<>();
        // Any context that is not an Application makes construction throw, leaving instance null
        // so that a later call can try again.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        } else {
            throw new IllegalArgumentException("Can't register ActivityLifecycleCallbacks");
        }
    }

    public void addBuilder(FloatWindow.Builder builder) {
        lifecycleBeans.add(new LifecycleBean(builder));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The catch surrounds the whole loop, so an exception from one view skips the views
            // after it for this resume.
            for (LifecycleBean bean : lifecycleBeans) {
                if (bean.floatView.isControlLifeBySelf()) {
                    continue;
                }

                boolean isContained = bean.matchesActivity(activity);
                if (isContained) {
                    bean.floatView.onShow();
                } else {
                    bean.floatView.onHide();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            for (LifecycleBean bean : lifecycleBeans) {
                // Dismissing on pause removes the windows between activities; the next resume adds
                // them again through onShow.
                bean.floatView.onDismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private class LifecycleBean {
        boolean isShow;
        IFloatView floatView;
        Class[] activities;

        LifecycleBean(FloatWindow.Builder builder) {
            isShow = builder.isShow;
            floatView = builder.floatView;
            activities = builder.activities;
        }

        /**
         * Returns isShow if the activity is an instance of one of the filtered classes, else !isShow.
         */
        private boolean matchesActivity(Activity activity) {
            // Example: isShow = true with activities = {A} shows the view on A or a subclass and
            // hides it elsewhere; with no classes given, isShow = false shows it everywhere.
            if (activities == null) {
                return !isShow;
            }

            for (Class clazz : activities) {
                if (clazz.isInstance(activity)) {
                    return isShow;
                }
            }

            return !isShow;
        }
    }
}
