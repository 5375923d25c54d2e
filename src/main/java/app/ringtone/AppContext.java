/*
 * Keeps one application Context in a static field: set stores it, and get and getContext both
 * return it, or null before set runs.
 */
package app.ringtone;

import android.content.Context;

/**
 * The application context, set once by {@link com.galtalin.App#onCreate()}.
 */
public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    public static void set(Context appContext) {
        context = appContext;
    }

    public static Context get() {
        return context;
    }

    public static Context getContext() {
        return context;
    }
}
