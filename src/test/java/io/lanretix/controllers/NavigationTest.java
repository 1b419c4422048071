/*
 * Checks moving between the search, record and settings screens. With a recorder connected, the
 * search screen's menu buttons open the other screens, and back on those screens starts the search
 * screen again. With no recorder, both buttons are disabled and back simply finishes the search
 * screen.
 */
package io.lanretix.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.lanretix.AppTestBase;
import io.lanretix.R;
import io.lanretix.activities.RecordActivity;
import io.lanretix.activities.SearchActivity;
import io.lanretix.activities.SettingsActivity;
import standin.Recorder;

public class NavigationTest extends AppTestBase {

    @Test
    public void menuBarOpensRecordAndSettingsAndBackReturnsToSearch() {
        SearchActivity search = connected(new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true));

        search.findViewById(R.id.record_button).performClick();
        RecordActivity record = follow(searchController, RecordActivity.class);
        // The record screen's own record button shares the id but starts no screen.
        record.findViewById(R.id.record_button).performClick();
        assertEquals(null, shadowOf(record).getNextStartedActivity());
        record.onBackPressed();
        Intent back = shadowOf(record).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP brings back the existing search screen instead of stacking a new one on top.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(record.isFinishing());

        // The search screen used before is still the one whose buttons open the next screen.
        search.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = follow(searchController, SettingsActivity.class);
        settings.onBackPressed();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void withNoRecorderTheButtonsAreOffAndBackLeavesTheApp() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = controller.get();
        assertFalse(search.findViewById(R.id.record_button).isEnabled());
        assertFalse(search.findViewById(R.id.settings_button).isEnabled());
        search.onBackPressed();
        assertTrue(search.isFinishing());
        // No screen is started, so back leaves the app.
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }
}
