package io.lanretix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.lanretix.activities.RecordActivity;
import io.lanretix.activities.SearchActivity;
import io.lanretix.activities.SettingsActivity;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.BroadcastController;
import io.lanretix.utils.Utils;
import standin.Recorder;

/** Drives the app as a person would, against stand-in recorders; shared by the screen tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<SearchActivity> searchController;
    /** The screen follow() opened last. */
    protected ActivityController<? extends Activity> openedController;

    @Before
    public void resetAppState() throws Exception {
        // The app keeps its state in statics, which outlive one test in this JVM.
        setStatic(BluetoothSingleton.class, "instance", null);
        setStatic(BroadcastController.class, "instance", null);
        setStatic(RecordActivity.class, "isHandsFreeProfileEnabled", false);
        setStatic(RecordActivity.class, "isMonitorButtodDisabled", false);
        setStatic(RecordActivity.class, "isMonitoringOn", false);
        setStatic(RecordActivity.class, "isVuMeterEnabled", false);
        setStatic(RecordActivity.class, "wasSeekBarLayoutShownBefore", true);
        setStatic(SettingsActivity.class, "wasHfpEnabledBefore", false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The app sends its requests from AsyncTasks with real pauses between them. They finish inside
     * the test that started them, so no late reply reaches the next test's screens.
     */
    @After
    public void letBackgroundRequestsEnd() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper in small steps, letting real background tasks go on, until done. */
    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(10);
        }
    }

    /** Opens the search screen and lets its search run to the end. */
    protected SearchActivity search() {
        searchController = Robolectric.buildActivity(SearchActivity.class).setup();
        idle((Utils.MAX_PROGRESS_BAR_SEARCH_TIME + 2) * 1000L);
        return searchController.get();
    }

    protected static ListView deviceList(Activity search) {
        return search.findViewById(R.id.lanretix_devices_list);
    }

    protected static View row(Activity search, int position) {
        ListView list = deviceList(search);
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a found recorder and waits until its replies to the connect-time requests are in. */
    protected void connect(SearchActivity search, int position) {
        ListView list = deviceList(search);
        list.performItemClick(list.getChildAt(position), position, position);
        idleUntil(() -> BluetoothSingleton.getInstance().getFoundDevice(position).getStatusDataModel() != null
                && BluetoothSingleton.getInstance().getFoundDevice(position).getStatusDataModel().getBatteryLevel() > 0);
    }

    /** Searches, finds the given recorders and connects each one. */
    protected SearchActivity connected(Recorder... recorders) {
        for (Recorder recorder : recorders) {
            recorder.advertise();
        }
        SearchActivity search = search();
        for (int i = 0; i < recorders.length; i++) {
            connect(search, i);
        }
        return search;
    }

    /** Follows the intent the current screen started, as Android would, leaving it stopped. */
    protected <T extends Activity> T follow(ActivityController<? extends Activity> from, Class<T> screen) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertTrue("expected " + screen.getSimpleName() + " to open, got " + next,
                next != null && next.getComponent().getClassName().equals(screen.getName()));
        from.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, next).setup();
        openedController = opened;
        from.stop();
        idle(100);
        return opened.get();
    }
}
