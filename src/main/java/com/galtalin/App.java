/*
 * Application subclass that, on creation, registers itself as the shared application context and
 * creates the static ad manager; it also owns one ringtone database.
 */
package com.galtalin;

import android.app.Application;

import com.galtalin.ringtone.RingtoneDatabase;

import ads.AdManager;
import app.ringtone.AppContext;

public class App extends Application {

    public static AdManager adManager;

    private final RingtoneDatabase database = new RingtoneDatabase();

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.set(this);
        adManager = new AdManager();
    }

    public RingtoneDatabase getDatabase() {
        return database;
    }
}
