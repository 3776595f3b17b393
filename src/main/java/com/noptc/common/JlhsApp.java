/*
 * Holds two process-wide static values: a list of the activities handed to addActivity, and an
 * atomic foreground flag that any thread may set.
 */
package com.noptc.common;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's Application. It keeps the activities it is given and whether the app is in the
 * foreground.
 */
public class JlhsApp extends Application {

    /**
     * addActivity appends without checking for duplicates, so adding one activity twice keeps two
     * entries.
     */
    public static final ArrayList<Activity> activityList = new ArrayList<Activity>();
    public static final AtomicBoolean foreground = new AtomicBoolean(false);

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public static void atomicSetForeground(boolean isForeground) {
        foreground.set(isForeground);
    }
}
