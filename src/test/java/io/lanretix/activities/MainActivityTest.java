/*
 * Tests MainActivity's launch and SearchActivity's location prompt under Robolectric. The first
 * test swaps in an adapter shadow whose disable() finishes on a real thread, then checks that the
 * launcher re-enables Bluetooth and opens SearchActivity within 3 s. The second switches GPS off
 * and revokes the location permission, checks the dialog text and the permission request, then
 * grants it and checks that the search screen restarts itself.
 */
package io.lanretix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import io.lanretix.AppTestBase;
import io.lanretix.sdk.utils.PermissionUtils;
import standin.Recorder;

public class MainActivityTest extends AppTestBase {

    /** An adapter that, like a phone's, takes 400 ms to go from on through turning off to off. */
    @Implements(BluetoothAdapter.class)
    public static class SlowlyDisablingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean disable() {
            // Reports turning off at once and reaches off only 400 ms later from a real thread, so
            // code waiting for the off state must actually wait.
            setState(BluetoothAdapter.STATE_TURNING_OFF);
            new Thread(() -> {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                setState(BluetoothAdapter.STATE_OFF);
            }).start();
            return true;
        }
    }

    @Test
    @Config(shadows = SlowlyDisablingAdapter.class)
    public void launchCyclesBluetoothAndOpensSearchOnStateOn() throws Exception {
        setStatic(MainActivity.class, "toDisableBluetooth", true);
        Recorder.watchAdapter();
        long started = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls with real sleeps because the switch-off happens on a real thread that idling the
        // main looper alone would not advance.
        idleUntil(main::isFinishing);
        // Opened on the STATE_ON broadcast, well before the background task's 3 s wait ends.
        assertTrue(System.currentTimeMillis() - started < 3000);
        // 400 ms is the shadow's switch-off delay; after 500 ms a still-enabled adapter can only
        // come from enabling it after STATE_OFF.
        Thread.sleep(500); // past the adapter's switch-off, so it was enabled after it
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void searchAsksForLocationAndRestartsOnceGranted() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Location off and permission denied are both set before setup, so the screen meets them
        // on its first creation.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = controller.get();

        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("Location is off. Bluetooth search needs it. Turn it on?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(search).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is delivered by hand, 0 meaning granted, as the system would after the user
        // accepts.
        search.onRequestPermissionsResult(PermissionUtils.LOCATION_PERMISSION_REQUEST,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        assertEquals(SearchActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // A restart means starting a fresh SearchActivity and finishing this one; both are
        // checked.
        assertTrue(search.isFinishing());
    }
}
