package io.lanretix;

import android.content.Context;

/**
 * The app's Application class; keeps the application context for code that has no other (the
 * shared preferences helpers).
 */
public class Application extends android.app.Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
