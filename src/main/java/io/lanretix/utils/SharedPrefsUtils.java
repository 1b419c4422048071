/*
 * Stores and reads three boolean "hide" flags in the app's default SharedPreferences. Each flag
 * has one record/get pair, and each call looks up the preferences again through the Application
 * context. A flag that was never recorded reads as false.
 */
package io.lanretix.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.lanretix.Application;

public class SharedPrefsUtils {

    /**
     * The key strings are public, so other code can read or clear the same preference entries
     * directly.
     */
    public static final String START_STREAMING_HIDE_CHECKED = "START_STREAMING_HIDE_CHECKED";
    public static final String HFP_ENABLED_HIDE_CHECKED = "HFP_ENABLED_HIDE_CHECKED";
    public static final String HFP_DISABLED_HIDE_CHECKED = "HFP_DISABLED_HIDE_CHECKED";

    public static void recordStartStreamingHideChecked(boolean isHideChecked) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(START_STREAMING_HIDE_CHECKED, isHideChecked);
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // get right after a record therefore already sees the new value.
        editor.apply();
    }

    public static boolean getStartStreamingHideChecked() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());

        // The false default means a flag that was never recorded reads as unchecked.
        return sharedPreferences.getBoolean(START_STREAMING_HIDE_CHECKED, false);
    }

    public static void recordHfpEnabledHideChecked(boolean isHideChecked) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(HFP_ENABLED_HIDE_CHECKED, isHideChecked);
        editor.apply();
    }

    public static boolean getHfpEnabledHideChecked() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());

        return sharedPreferences.getBoolean(HFP_ENABLED_HIDE_CHECKED, false);
    }

    public static void recordHfpDisabledHideChecked(boolean isHideChecked) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(HFP_DISABLED_HIDE_CHECKED, isHideChecked);
        editor.apply();
    }

    public static boolean getHfpDisabledHideChecked() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());

        return sharedPreferences.getBoolean(HFP_DISABLED_HIDE_CHECKED, false);
    }

}
