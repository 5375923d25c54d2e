package com.galtalin;

import android.app.Application;

import ads.AdManager;
import app.ringtone.AppContext;

public class App extends Application {

    public static AdManager adManager;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.set(this);
        adManager = new AdManager();
    }
}
