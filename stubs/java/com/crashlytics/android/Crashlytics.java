package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash reporting kit, which the registry does not serve. It
 * reports nothing; it only lets the app's start code run.
 */
public class Crashlytics {
}
