/*
 * Keeps the application context in a static field so that code without a context can reach it
 * through getAppContext.
 */
package com.brirovel.screen;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity or service touches AppConfig, which reads it when it loads.
        context = getApplicationContext();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
