package io.lanretix.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import io.lanretix.R;
import io.lanretix.activities.RecordActivity;
import io.lanretix.activities.SearchActivity;
import io.lanretix.activities.SettingsActivity;

/**
 * The menu bar at the bottom of each screen: its record and settings buttons open those screens.
 * The activities enable and dim the buttons themselves.
 */
public class MenuBarController {

    private final Activity activity;

    public MenuBarController(Activity activity) {
        this.activity = activity;
        activity.findViewById(R.id.record_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(RecordActivity.class);
            }
        });
        activity.findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(SettingsActivity.class);
            }
        });
    }

    private void open(Class<? extends Activity> screen) {
        // The button of the screen already shown does nothing.
        if (screen.isInstance(activity)) {
            return;
        }
        activity.startActivity(new Intent(activity, screen));
        // The search screen stays below the others, so Back can return to it.
        if (!(activity instanceof SearchActivity)) {
            activity.finish();
        }
    }
}
