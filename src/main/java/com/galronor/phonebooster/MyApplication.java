package com.galronor.phonebooster;

import android.app.Application;

/**
 * Holds the app-open ad manager for the whole process.
 */
public class MyApplication extends Application {
    public static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }
}
