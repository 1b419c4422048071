/*
 * Runs the device search screen against simulated recorders advertised through Robolectric's
 * Bluetooth shadows. The tests check which advertisements become rows, how a row shows a connected
 * recorder's replies, and what taps, long presses and refresh do. Screens are built through
 * inherited AppTestBase helpers such as search, connected, connect, row, text, idle and idleUntil.
 * State is read both from views and from BluetoothSingleton, which keeps found devices across
 * every screen instance a test creates. Timeouts and click blocks are crossed by idling the main
 * looper for given spans.
 */
package io.lanretix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.lanretix.AppTestBase;
import io.lanretix.R;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.model.DeviceModel;
import standin.Recorder;

public class SearchActivityTest extends AppTestBase {

    @Test
    public void searchListsOnlyRecordersAndCountsThem() {
        // With nothing advertised, the finished search shows the empty-result text.
        SearchActivity none = search();
        assertEquals("No device found", text(none, R.id.searching_text_view));

        // A recorder and a device with another name are both advertised, but only the recorder is
        // counted, so the text uses the singular "device".
        new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true).advertise();
        Recorder.advertiseOther("Heart Rate Belt", "00:11:22:33:44:99", -60);
        // Each search() builds a fresh screen. Devices advertised earlier stay advertised, which
        // is why the next search finds two.
        SearchActivity one = search();
        assertEquals("Found 1 device", text(one, R.id.searching_text_view));
        assertEquals(1, deviceList(one).getAdapter().getCount());
        // Only one device is found here, so index 0 can only be the Pro recorder.
        assertTrue(BluetoothSingleton.getInstance().getFoundDevice(0).isProVersion());

        // A weak -85 signal still makes the recorder a result.
        new Recorder("LANRETIX Go B2", "00:11:22:33:44:02", -85, false).advertise();
        SearchActivity two = search();
        assertEquals("Found 2 devices", text(two, R.id.searching_text_view));
        // Looked up by address because the order of two found devices is not fixed.
        assertFalse(BluetoothSingleton.getInstance().getFoundDeviceByAddress("00:11:22:33:44:02").isProVersion());
    }

    @Test
    public void connectShowsTheRecordersRepliesInItsRow() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        recorder.manualGain = 80; // shown as 48 - 80 / 2 = 8.0 dB
        // The recorder is not advertised beforehand, so connected(...) advertises it as well as
        // connecting to it.
        SearchActivity search = connected(recorder);

        assertEquals("LANRETIX - connected", text(search, R.id.searching_text_view));
        View row = row(search, 0);
        assertEquals("LANRETIX Pro A1", text(row, R.id.device_name));
        // Mono and 48 kHz are the recorder's settings as it reports them after connecting; the
        // settings tests show the same values.
        assertEquals("Mono / 48 kHz", text(row, R.id.device_settings1));
        assertEquals("Manual gain / 8.0dB", text(row, R.id.device_settings2));
        assertNotNull(((ImageView) row.findViewById(R.id.iv_connected_check_mark)).getDrawable());
        assertEquals(80, BluetoothSingleton.getInstance().getFoundDevice(0).getStatusDataModel().getBatteryLevel());
        // Both menu buttons become usable only once a recorder is connected; NavigationTest checks
        // that they start disabled.
        assertTrue(search.findViewById(R.id.record_button).isEnabled());
        assertTrue(search.findViewById(R.id.settings_button).isEnabled());
    }

    @Test
    public void rowShowsUnknownNameRecordingAndHandsFree() {
        // An empty advertised name must be shown as "Unknown device".
        Recorder recorder = new Recorder("", "00:11:22:33:44:01", -45, false);
        recorder.recording = true;
        // 0xFF is the value the recorder reports for hands-free on.
        recorder.handsFree = 0xFF;
        recorder.advertise();
        new Recorder("LANRETIX Pro A1", "00:11:22:33:44:02", -60, true).advertise();
        SearchActivity search = search();
        // If the first found device is the Pro one, the unnamed recorder sits at index 1,
        // otherwise at 0.
        int unknown = BluetoothSingleton.getInstance().getFoundDevice(0).isProVersion() ? 1 : 0; // scan order varies
        connect(search, unknown);
        View row = row(search, unknown);
        assertEquals("Unknown device", text(row, R.id.device_name));
        assertEquals(R.drawable.lanretix_small, shadowOf(row.findViewById(R.id.lanretix_image).getBackground()).getCreatedFromResId());
        assertNotNull(((ImageView) row.findViewById(R.id.iv_recording_on)).getDrawable());
        // In hands-free mode the settings block is hidden and the hands-free line is shown
        // instead.
        assertEquals(View.GONE, row.findViewById(R.id.ll_settings_data).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_hands_free_profile).getVisibility());

        // Scrolling hands the row's view on to the other recorder, which has told nothing yet.
        ListView list = deviceList(search);
        // Passing the first row as the recycled view checks that getView resets every field it
        // changed. Otherwise the other recorder would show a recording icon, a hidden settings
        // block or the wrong image.
        View recycled = list.getAdapter().getView(1 - unknown, row, list);
        assertEquals(R.drawable.lanretix_pro_small, shadowOf(recycled.findViewById(R.id.lanretix_image).getBackground()).getCreatedFromResId());
        assertNull(((ImageView) recycled.findViewById(R.id.iv_recording_on)).getDrawable());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.ll_settings_data).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.rl_hands_free_profile).getVisibility());
    }

    @Test
    public void tappingAConnectedRecorderOpensTheRecordScreen() {
        SearchActivity search = connected(new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true));
        ListView list = deviceList(search);
        // A null view is passed, so the click handling must rely on the position alone.
        list.performItemClick(null, 0, 0);
        assertEquals(RecordActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Opening the record screen also finishes the search screen.
        assertTrue(search.isFinishing());
    }

    /** Finds the recorder while it is out of reach and taps it, so its connect stays pending. */
    private SearchActivity tapOutOfReach(Recorder recorder) {
        // The recorder still advertises but does not answer, so the tap's connect stays pending.
        recorder.inReach = false;
        recorder.advertise();
        SearchActivity search = search();
        deviceList(search).performItemClick(null, 0, 0);
        return search;
    }

    @Test
    public void recorderStillConnectingOffersToUnstickBluetooth() {
        SearchActivity search = tapOutOfReach(new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true));
        ListView list = deviceList(search);
        // Half a second later the connect is still in progress.
        idle(500);
        assertEquals(android.bluetooth.BluetoothProfile.STATE_CONNECTING,
                BluetoothSingleton.getInstance().getFoundDevice(0).getCurrentGattConnectionState());

        // A second tap on a recorder that is still connecting opens a dialog. Its OK turns the
        // Bluetooth adapter off, and the screen then restarts itself.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
        assertFalse(BluetoothSingleton.getInstance().getBluetoothAdapter().isEnabled());
        // The restart happens only after some delay, so the test waits until the screen is
        // finishing.
        idleUntil(search::isFinishing);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repeatedTapOnAConnectingRecorderStaysConnectedOnceItConnects() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        SearchActivity search = tapOutOfReach(recorder);
        idle(6000); // the click block is gone
        deviceList(search).performItemClick(null, 0, 0);
        // Cancel leaves Bluetooth on and leaves the first tap's connect running.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel).performClick();
        recorder.comeIntoReach();
        DeviceModel model = BluetoothSingleton.getInstance().getFoundDevice(0);
        idleUntil(model::isConnected);
        // Counted from the first tap, 6000 + 16000 ms is 22 s. A connection that succeeded in
        // between must survive that tap's timeout.
        idle(16000); // past the first tap's 20 s timeout
        assertTrue(model.isConnected());
        assertEquals("LANRETIX - connected", text(search, R.id.searching_text_view));
    }

    @Test
    public void connectThatTimesOutEndsDisconnected() {
        // A throwaway screen gives access to the preferences, and the 2 s timeout is stored before
        // the tap. At 1500 ms the connect is still running; at 1500 + 1000 = 2500 ms it has timed
        // out.
        search().getSharedPreferences(SearchActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(SearchActivity.CONNECT_TIMEOUT, 2).commit();
        SearchActivity search = tapOutOfReach(new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true));
        idle(1500);
        DeviceModel model = BluetoothSingleton.getInstance().getFoundDevice(0);
        assertEquals(android.bluetooth.BluetoothProfile.STATE_CONNECTING, model.getCurrentGattConnectionState());
        idle(1000);
        assertEquals(android.bluetooth.BluetoothProfile.STATE_DISCONNECTED, model.getCurrentGattConnectionState());
        assertFalse(model.isConnected());
        assertEquals("Device disconnected", text(search, R.id.searching_text_view));
    }

    @Test
    public void longPressDisconnects() {
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true);
        SearchActivity search = connected(recorder);
        ListView list = deviceList(search);
        // The long-press listener is called directly with a null view; only the position matters.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle(100);
        assertEquals("Your device has been disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, BluetoothSingleton.getInstance().getConnectedDeviceNum());
        assertNull(((ImageView) row(search, 0).findViewById(R.id.iv_connected_check_mark)).getDrawable());
        assertFalse(search.findViewById(R.id.record_button).isEnabled());
    }

    @Test
    public void longPressWhileTheRecorderAnswersDisconnects() throws InterruptedException {
        // advertise() returns the recorder, so it can be chained.
        Recorder recorder = new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true).advertise();
        SearchActivity search = search();
        ListView list = deviceList(search);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // One task at a time, until the recorder has answered the firmware request: its reply then
        // waits in the queue as the service's broadcast.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline uses wall-clock time because tasks run one at a time, so looper time never
        // advances on its own.
        long end = System.currentTimeMillis() + 8000;
        while (recorder.received.stream().noneMatch(command -> command.getCmd() == 59)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the queue is empty, a short sleep lets outside work post its next task instead
            // of the loop spinning.
            if (looper.isIdle()) {
                Thread.sleep(2);
            } else {
                looper.runOneTask();
            }
        }
        // The long press lands while the firmware reply is still queued. The disconnect must win,
        // yet the queued reply still fills in the firmware version.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle(100);
        assertEquals(0, BluetoothSingleton.getInstance().getConnectedDeviceNum());
        // The third firmware byte, 7, is the last part of the "2.1.7" shown on the settings
        // screen.
        assertEquals(7, BluetoothSingleton.getInstance().getFoundDevice(0).getFirmwareVersion()[2]);
    }

    @Test
    public void refreshDuringASearchRestartsTheScreenWithAWholeSearch() {
        // Built directly so that searchController is this first screen, which the test destroys
        // later.
        searchController = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = searchController.get();
        // Two seconds in, the first search is still running when refresh is pressed.
        idle(2000);
        search.findViewById(R.id.float_refresh_button).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertTrue(search.isFinishing());

        // The restarted screen is created before the old one is torn down, as happens when one
        // activity replaces another.
        Robolectric.buildActivity(SearchActivity.class).setup();
        searchController.pause().stop().destroy();
        idle(3500); // past the end of the first search, within the new one
        // Neither the end of the first search nor the old screen's destruction may stop the scan
        // the new screen started.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
