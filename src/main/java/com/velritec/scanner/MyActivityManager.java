/*
 * Keeps one process-wide instance that remembers the last activity passed to setCurrentActivity
 * through a weak reference, so that activity can still be garbage-collected; getCurrentActivity
 * returns null before any set or once it has been collected.
 */
package com.velritec.scanner;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity in front, set by the Application's activity lifecycle callbacks.
 */
public class MyActivityManager {
    private static final MyActivityManager instance = new MyActivityManager();
    private WeakReference<AppCompatActivity> currentActivity;

    public static MyActivityManager getInstance() {
        return instance;
    }

    public AppCompatActivity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void setCurrentActivity(AppCompatActivity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
