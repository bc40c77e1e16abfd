/*
 * Small static helpers around a Context: the package name, the app label, whether a network is
 * connected, and the app's current foreground activity, found by reflection. None of them keeps
 * state; each one reads the platform on every call.
 */
package com.belleria.faceu.sdk.common.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belleria.faceu.sdk.common.ZQLog;

import java.lang.reflect.Field;
import java.util.Map;

public class AppUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // loadLabel falls back to the package name when no label is set, and String.valueOf turns
        // the CharSequence into a String.
        return String.valueOf(applicationInfo.loadLabel(context.getPackageManager()));
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The app's resumed activity, read from the activity records that ActivityThread keeps; null
     * when none is resumed.
     */
    public static Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Field resumedField = Activity.class.getDeclaredField("mResumed");
            resumedField.setAccessible(true);
            // Each map value is an activity record; its activity field is read, and the first
            // activity that is resumed and not finishing is returned, so when several match, the
            // map's iteration order decides.
            for (Object record : ((Map<?, ?>) activitiesField.get(activityThread)).values()) {
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                if (activity != null && !activity.isFinishing() && resumedField.getBoolean(activity)) {
                    return activity;
                }
            }
        } catch (Exception e) {
            // Any reflection failure, such as a hidden field that is absent, is logged and ends in
            // null rather than an exception.
            ZQLog.w("AppUtils", e.getMessage(), e);
        }
        return null;
    }
}
