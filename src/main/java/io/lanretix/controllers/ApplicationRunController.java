package io.lanretix.controllers;

import android.app.Activity;
import android.content.Intent;

import io.lanretix.activities.SearchActivity;

/**
 * Decides what Back does on each screen: the search screen leaves the app, every other screen
 * returns to the search screen.
 */
public class ApplicationRunController {

    private static ApplicationRunController instance;

    public static synchronized ApplicationRunController instance() {
        if (instance == null) {
            instance = new ApplicationRunController();
        }
        return instance;
    }

    public void handleBackPress(Activity activity) {
        if (!(activity instanceof SearchActivity)) {
            // Brings back the search screen already in the stack instead of stacking a second one.
            Intent searchIntent = new Intent(activity, SearchActivity.class);
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(searchIntent);
        }
        activity.finish();
    }
}
