package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric SDK entry point, which the registry does not serve. Starting it does
 * nothing: there is no crash reporting service here.
 */
public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
