/*
 * Reads the app's own manifest through PackageManager: the application-level meta-data Bundle, and
 * the class names of every declared activity, service, receiver and provider merged into one set.
 * Each component helper makes its own getPackageInfo call with a single GET_ flag and turns a null
 * or empty array into an empty list. The two package-visible methods catch lookup failures, print
 * the stack trace and return whatever they have gathered.
 */
package com.valretix.ads.checker.checker;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ManifestInspector {
    /**
     * Returns ApplicationInfo.metaData for the current package, which Android leaves null when the
     * manifest declares no meta-data; the caller gets the empty Bundle created below only when the
     * package lookup throws.
     */
    static Bundle getMetaData(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        Bundle bundle = new Bundle();
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            bundle = applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * Merges the four component lists into a HashSet, so a name that appears twice is kept once.
     * If one lookup throws, the lists added before it stay in the set and the later ones are
     * skipped.
     */
    static Set<String> getAllComponentNames(Context context) {
        Set<String> allComponentNames = new HashSet<>();
        try {
            allComponentNames.addAll(getActivityNames(context));
            allComponentNames.addAll(getServiceNames(context));
            allComponentNames.addAll(getReceiverNames(context));
            allComponentNames.addAll(getProviderNames(context));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return allComponentNames;
    }

    private static List<String> getActivityNames(Context context) throws PackageManager.NameNotFoundException {
        List<String> activityNames = new ArrayList<>();
        // Only GET_ACTIVITIES is requested, so packageInfo.activities is filled while the other
        // component arrays stay unset; the three helpers below follow the same pattern with their
        // own flag.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        ActivityInfo[] activityInfos = packageInfo.activities;

        // PackageManager reports a component kind with no entries as a null array, so both null
        // and length zero return the empty list.
        if (activityInfos == null || activityInfos.length < 1) {
            return activityNames;
        }
        for (ActivityInfo activityInfo : activityInfos) {
            activityNames.add(activityInfo.name);
        }
        return activityNames;
    }

    private static List<String> getServiceNames(Context context) throws PackageManager.NameNotFoundException {
        List<String> serviceNames = new ArrayList<>();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        ServiceInfo[] serviceInfos = packageInfo.services;

        if (serviceInfos == null || serviceInfos.length < 1) {
            return serviceNames;
        }
        for (ServiceInfo serviceInfo : serviceInfos) {
            serviceNames.add(serviceInfo.name);
        }
        return serviceNames;
    }

    private static List<String> getReceiverNames(Context context) throws PackageManager.NameNotFoundException {
        List<String> receiverNames = new ArrayList<>();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
        // Receivers are described by ActivityInfo, the same type as activities, which is why this
        // array uses that type.
        ActivityInfo[] activityInfos = packageInfo.receivers;

        if (activityInfos == null || activityInfos.length < 1) {
            return receiverNames;
        }
        for (ActivityInfo activityInfo : activityInfos) {
            receiverNames.add(activityInfo.name);
        }
        return receiverNames;
    }

    private static List<String> getProviderNames(Context context) throws PackageManager.NameNotFoundException {
        List<String> providerNames = new ArrayList<>();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        ProviderInfo[] providerInfos = packageInfo.providers;

        if (providerInfos == null || providerInfos.length < 1) {
            return providerNames;
        }
        for (ProviderInfo providerInfo : providerInfos) {
            providerNames.add(providerInfo.name);
        }
        return providerNames;
    }
}
