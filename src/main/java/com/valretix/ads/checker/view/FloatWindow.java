/*
 * Registers an IFloatView with LifecycleManager together with an activity filter, so the view is
 * shown or hidden as activities resume.
 */
package com.valretix.ads.checker.view;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;

public class FloatWindow {
    private FloatWindow() {

    }

    /**
     * Converts any Context to the application context, because LifecycleManager can register
     * lifecycle callbacks only on an Application.
     */
    public static Builder create(Context context) {
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }
        return new Builder(context);
    }

    public static class Builder {
        Context application;
        IFloatView floatView;
        boolean isShow;
        Class[] activities;

        Builder(Context application) {
            this.application = application;
        }

        public Builder setView(IFloatView floatView) {
            this.floatView = floatView;
            return this;
        }

        /**
         * With isShow true, the view appears only on the listed activity classes; with false, it
         * appears on every other activity.
         */
        public Builder setActivitiesFilter(boolean isShow, @Nullable Class... activities) {
            this.isShow = isShow;
            this.activities = activities;
            return this;
        }

        /**
         * Each build appends a new entry, so building twice for one view registers it twice.
         */
        public void build() {
            if (application == null) {
                throw new IllegalArgumentException("Context has not been set!");
            }
            if (floatView == null) {
                throw new IllegalArgumentException("View has not been set!");
            }
            LifecycleManager.getInstance(application).addBuilder(this);
        }
    }
}
