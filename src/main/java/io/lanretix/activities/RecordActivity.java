/*
 * Runs the recording screen for a connected device: it binds to DeviceService, listens for
 * connection-state, characteristic-changed and classic Bluetooth broadcasts, and sends record,
 * monitor, input gain, LED and button-lock commands. Device replies flow from
 * CharacteristicChangedReceiver through getCharacteristicValue and parseCommand into handlers such
 * as setVuMeterValue, setSettingsData and handleStartRecording, which update the views and the
 * shared BluetoothSingleton models. The static vuMeter level is written by those handlers and read
 * every 70 ms by the graph runnable while recording. mService stays null until
 * DeviceServiceConnection receives the binder, so it is only usable after that callback. Static
 * flags such as isHandsFreeProfileEnabled and wasSeekBarLayoutShownBefore carry state over to
 * later instances of the activity.
 */
package io.lanretix.activities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import io.lanretix.R;
import io.lanretix.abstracts.enums.RecordingStatusCallType;
import io.lanretix.activities.heplers.RecordActivityHelper;
import io.lanretix.controllers.ApplicationRunController;
import io.lanretix.controllers.MenuBarController;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.BroadcastController;
import io.lanretix.sdk.bluetooth_ble.DeviceService;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.bluetooth_ble.receivers.CharacteristicReceiver;
import io.lanretix.sdk.bluetooth_ble.receivers.DeviceDiscoveredReceiver;
import io.lanretix.sdk.bluetooth_classic.BluetoothCommandControllerClassic;
import io.lanretix.sdk.bluetooth_classic.DeviceDiscoveredReceiverClassic;
import io.lanretix.sdk.bluetooth_classic.IBluetoothClassicDeviceState;
import io.lanretix.sdk.commands.CommandBuilder;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandController;
import io.lanretix.sdk.commands.CommandUtils;
import io.lanretix.sdk.model.CommandModel;
import io.lanretix.sdk.model.DeviceModel;
import io.lanretix.sdk.model.SettingsDataModel;
import io.lanretix.sdk.model.StatusDataModel;
import io.lanretix.sdk.utils.MathUtils;
import io.lanretix.utils.DialogUtils;
import io.lanretix.utils.SharedPrefsUtils;
import io.lanretix.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;

/**
 * Activity that handles every action once lanretix is connected.
 */
public class RecordActivity extends AppCompatActivity {
    protected static final String TAG = RecordActivity.class.getSimpleName();

    /**
     * Registered in onStart for ACTION_CONNECTION_STATE. It passes the address and state extras
     * from the intent, with the bound service, to BroadcastController. If the state extra is
     * missing, -1 is passed. After that it shows a toast when the singleton counts zero connected
     * devices.
     */
    public class ConnectionStateReceiver extends DeviceDiscoveredReceiver {
        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi, boolean proLanretix, Intent intent) {
            BroadcastController.getInstance().handleDeviceStateChange(intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS),
                    intent.getIntExtra(DeviceService.EXTRA_STATE, -1), mService);
            if (BluetoothSingleton.getInstance().getConnectedDeviceNum() == 0) {
                Toast.makeText(RecordActivity.this, R.string.all_devices_disconnected, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Registered in onStart for ACTION_FOUND, ACTION_ACL_CONNECTED and ACTION_ACL_DISCONNECTED.
     * Apart from debug logging, it acts only when the service is bound and the broadcast's device
     * has the same address, ignoring case, as the single connected device. A found classic or
     * dual-mode match is stored, discovery is cancelled and the classic controller connects to it.
     * An ACL connection sends the record-on and VU-meter commands. A disconnection does nothing.
     */
    public class BTClassicReceiver extends DeviceDiscoveredReceiverClassic {

        @Override
        public void onDeviceDiscovered(BluetoothDevice device, Intent intent) {
            String action = intent.getAction();
            intent.getParcelableArrayExtra(DeviceService.EXTRA_DEVICE);
            // Logging only: a match against one of the SDK testing addresses writes a debug line
            // and changes no state.
            if (io.lanretix.sdk.utils.Utils.TESTING_BLE_ADDRESS.equalsIgnoreCase(device.getAddress())) {
                Log.d(TAG, "<testing discovery> Lanretix is found - BLE DEVICE - CLASSIC SCAN: " + device.getAddress());
            } else if (io.lanretix.sdk.utils.Utils.TESTING_BT_CLASSIC_ADDRESS.equalsIgnoreCase(device.getAddress())) {
                Log.d(TAG, "<testing discovery> Lanretix is found - CLASSIC DEVICE - CLASSIC SCAN: " + device.getAddress());
            }
            if (mService != null && device != null) {
                if (device.getAddress().equalsIgnoreCase(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress())) {
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        int deviceType = device.getType();
                        // Only classic or dual-mode devices go on to the classic connect path;
                        // LE-only and unknown types are just logged with their address.
                        if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            if (device.getAddress().equalsIgnoreCase(BluetoothSingleton
                                    .getInstance().getSingleConnectedDeviceAddress())) {
                                bluetoothDevice = device;
                                Toast.makeText(RecordActivity.this, "Device " + device.getAddress() + " is found.", Toast.LENGTH_SHORT).show();
                                // Discovery is cancelled before connect is called, because Android
                                // discovery is a heavy radio operation that slows connection
                                // attempts; two toasts report the find and the cancel.
                                BluetoothSingleton.getInstance().getBluetoothAdapter().cancelDiscovery();
                                Toast.makeText(RecordActivity.this, getResources().getString(R.string.bt_classic_discovery_canceled), Toast.LENGTH_SHORT).show();
                                if (bluetoothDevice != null) {
                                    bluetoothCommandControllerClassic.connect(bluetoothDevice);
                                }
                            }
                            Log.d("StreamingActivity", "TYPE - Classic or Dual " + device.getAddress());
                        } else if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                            Log.d("StreamingActivity", "TYPE - BLE " + device.getAddress());
                        } else if (deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                            Log.d("StreamingActivity", "TYPE - UNKNOWN " + device.getAddress());
                        }
                    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
                        // The ACL link to the matched device coming up is what starts recording
                        // and VU reporting on it.
                        handleBTClassicDeviceConnected();
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for ACTION_CHARACTERISTIC_CHANGED. It forwards the sending device's
     * address and the characteristic to getCharacteristicValue, which parses the characteristic's
     * current value; the chValue and status arguments are not used.
     */
    public class CharacteristicChangedReceiver extends CharacteristicReceiver {
        @Override
        public void onCharacteristic(String deviceAdress, BluetoothGattService service, BluetoothGattCharacteristic characteristic, byte[] chValue, int status) {
            characteristic.getValue();
            getCharacteristicValue(deviceAdress, characteristic);

        }
    }

    private TextView tvDeviceName;


    private MenuBarController menuBarController;
    private TextView tvRecordingStatus;
    private ImageView redButton;
    private ImageView recordWhiteRing;
    private TextView tvRecordTime;
    private ImageView ivSettingsButton;
    private ImageView ivRecordButton;
    private TextView tvNumberOfConnected;
    private TextView tvNumberOfRecording;
    TextView tvTestVuMeter;
    private SeekBar seekBarInputGain;
    private TextView tvInputGainValue;
    private LinearLayout llSeekBarWithValue;
    private ProgressBar pbRecordingProgressBar;
    private RelativeLayout rlInputGainValue;
    private ImageView ledsCircle;
    private ImageView monitoringCircle;
    private ImageView monitoringWhiteRing;
    private TextView tvMonitoring;
    private RelativeLayout rlMonitoring;
    private ImageView ivLock;
    private EditText editTextAlertdialog;

    /**
     * Static, so it survives activity recreation. A monitor tap sets it and a runnable posted 2 s
     * later clears it, so further taps inside that window are ignored.
     */
    private static boolean isMonitorButtodDisabled = false;
    /**
     * Set by monitor taps and cleared by every record tap; it picks "monitoring" over "recording"
     * in the status text and disables the record button on the lock path of
     * grayOutRecordOrMonitorButtons.
     */
    private static boolean isMonitoringOn = false;
    /**
     * Set whenever a VU response arrives and cleared by the delayed check in restartVuMeter, so
     * after each check it means "a VU value arrived in the last 3 seconds".
     */
    private static boolean isVuMeterEnabled = false;
    /**
     * Starts true. onCreate shows the gain bar only while this is still true and exactly one
     * device is connected; setSettingsData rewrites it on each settings reply.
     */
    private static boolean wasSeekBarLayoutShownBefore = true;

    /**
     * Static and derived in setSettingsData from the settings buzzer field. When true, the timer
     * and monitor section are hidden, monitor taps are refused, VU scaling uses 16 bits and status
     * texts switch to streaming wording.
     */
    private static boolean isHandsFreeProfileEnabled = false;

    /**
     * Redraws the fragment graph and the segment meter from vuMeter, then posts itself again after
     * REFRESH_INTERVAL; startRepeatingTask runs it and stopRepeatingTask removes the pending post.
     */
    Runnable mGraphRunnable;
    private Handler mGraphHandler;
    /**
     * 70 ms between redraws gives roughly 14 frames per second.
     */
    private final int REFRESH_INTERVAL = 70; // (ms)
    /**
     * Latest meter level. setVuMeterValue stores it clamped to 0..MAXIMAL_SHOWING_VU_VALUE, and
     * resetGraphs and onPause set it back to 0.
     */
    public static int vuMeter = 0;
    /**
     * Test level driven by setVUMeterTest; vuMeterTestTop records whether it is on the falling
     * half of its sweep.
     */
    public static int vuMeterTest = 0;
    public static boolean vuMeterTestTop = false;
    /**
     * Top of the meter scale. With threshold steps of 8, the 60 segments start at 0, 8, ..., 472,
     * so a full-scale 510 passes every segment threshold.
     */
    public static final int MAXIMAL_SHOWING_VU_VALUE = 510;
    /**
     * Number of columns that createResetedGraphColumns builds for an empty graph.
     */
    public static final int NUMBER_OF_COLUMNS = 100;
    /**
     * Name of the SharedPreferences file and the key read in onResume into isNotificationDisabled,
     * which defaults to false when the key is absent.
     */
    public static final String NOTIFICATION_TOAST = "NOTIFICATION_TOAST";
    public static final String NOTIFICATION_TOAST_VALUE = "NOTIFICATION_TOAST_VALUE";

    private List<Column> columnsAct = new ArrayList<Column>();
    protected DeviceServiceConnection mConnection;
    protected IDeviceCommand mService;
    protected ConnectionStateReceiver mConnectionStateReceiver;
    protected CharacteristicChangedReceiver mCharacteristicChangedReceiver;
    protected BTClassicReceiver mBtClassicReceiver;
    private BluetoothDevice bluetoothDevice;
    private BluetoothCommandControllerClassic bluetoothCommandControllerClassic;
    /**
     * Filled in onCreate with 60 evenly spaced values and reused on every redraw.
     */
    private int[] threshold; // threshold segments passed to setSingleVU()
    /**
     * These handlers are created when the activity is constructed on the main thread, so their
     * runnables run on the main looper and can touch views.
     */
    private Handler recordTimerHandler = new Handler();
    private Handler delayMonitorButtonClick = new Handler();
    private Handler delayVuMeter = new Handler();
    /**
     * Looked up in onResume; it is null before that. The graph runnable dereferences it, so the
     * loop must not start before onResume has set it.
     */
    RecordActivityHelper.PlaceholderFragment fragment;
    LinkedList<String> connectedDeviceAddressQueue = new LinkedList<String>();
    /**
     * Guards the record button against re-entry. Each tap posts a reset 4 s later. Example: a tap
     * at 0 s blocks, a tap at 1 s is ignored, and the reset posted at 0 s clears the flag at 4 s.
     */
    private boolean isRecordButtonBlocked = false;
    /**
     * Bit depth used by the last VU conversion: 16 while streaming or in hands-free mode, 24
     * otherwise.
     */
    private int resolution = 16;
    private boolean isNotificationDisabled = false;

    /**
     * Alpha for a disabled (dimmed) button; the ON value restores full opacity.
     */
    private final float ALPHA_OFF_VALUE = 0.5f;
    private final float ALPHA_ON_VALUE = 1.0f;

    private RecordActivityHelper recordActivityHelper = new RecordActivityHelper();
    private final int VU_METER_BIT_16 = 16, VU_METER_BIT_24 = 24;
    /**
     * Precomputed because only the bit depth varies. With log10(0.001) = -3 and log10(0.5) ≈
     * -0.301, 16 bits gives k ≈ 0.623, so offset ≈ 0.377 and scale ≈ 1.606. 24 bits gives k ≈
     * 0.415, so offset ≈ 0.585 and scale ≈ 2.408.
     */
    private final double offset16Bit = 1 - (Math.log10(0.001) / (Math.log10(0.5) * VU_METER_BIT_16));
    private final double scale16Bit = 1 / ((Math.log10(0.001) / (Math.log10(0.5) * VU_METER_BIT_16)));
    private final double offset24Bit = 1 - (Math.log10(0.001) / (Math.log10(0.5) * VU_METER_BIT_24));
    private final double scale24Bit = 1 / ((Math.log10(0.001) / (Math.log10(0.5) * VU_METER_BIT_24)));

    /**
     * Static, like the flag it writes, so it can be changed without an activity instance.
     */
    public static void setIsMonitorButtodDisabled(boolean isMonitorButtodDisabled) {
        RecordActivity.isMonitorButtodDisabled = isMonitorButtodDisabled;
    }

    /**
     * Static setter; parseCommand sets the flag on each VU reply and restartVuMeter clears it
     * after its delayed check.
     */
    public static void setIsVuMeterEnabled(boolean isVuMeterEnabled) {
        RecordActivity.isVuMeterEnabled = isVuMeterEnabled;
    }

    /**
     * Order matters here: views must be found before setMonitorButtonAppearanceAndText and
     * handleHandsFreeProfileOnOff use them. The service bind is asynchronous, so mService is still
     * null when onCreate returns. The graph runnable is only built here; it starts from recording
     * handlers or onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        // Called before the views are wired up; the rest of onCreate still runs after it returns.
        Utils.startSearchActivityIfNotConnected(this);
        tvDeviceName = (TextView) findViewById(R.id.device_name);
        menuBarController = new MenuBarController(this);

        tvRecordingStatus = (TextView) findViewById(R.id.tv_recording_status);
        redButton = (ImageView) findViewById(R.id.red_circle);
        recordWhiteRing = (ImageView) findViewById(R.id.record_white_ring);

        tvRecordTime = (TextView) findViewById(R.id.tv_record_time);
        ivSettingsButton = (ImageView) findViewById(R.id.settings_button);
        ivRecordButton = (ImageView) findViewById(R.id.record_button);

        tvNumberOfConnected = (TextView) findViewById(R.id.tv_number_of_connected);
        tvNumberOfRecording = (TextView) findViewById(R.id.tv_number_of_recording);
        tvTestVuMeter = (TextView) findViewById(R.id.tv_test_vu_meter);
        seekBarInputGain = (SeekBar) findViewById(R.id.seek_bar_record_activity);

        tvInputGainValue = (TextView) findViewById(R.id.tv_input_gain_value_record_activity);
        llSeekBarWithValue = (LinearLayout) findViewById(R.id.ll_seek_bar_with_value_record_activity);

        pbRecordingProgressBar = (ProgressBar) findViewById(R.id.pb_recording_progress_bar);

        rlInputGainValue = (RelativeLayout) findViewById(R.id.rl_input_gain_value_record_activity);
        ledsCircle = (ImageView) findViewById(R.id.leds_circle);
        monitoringCircle = (ImageView) findViewById(R.id.monitoring_circle);
        monitoringWhiteRing = (ImageView) findViewById(R.id.monitoring_white_ring);
        tvMonitoring = (TextView) findViewById(R.id.tv_monitoring);
        rlMonitoring = (RelativeLayout) findViewById(R.id.rl_monitoring);
        ivLock = (ImageView) findViewById(R.id.iv_lock);
        // The monitor button first reflects the singleton's streaming flag; the classic controller
        // callback updates it later as its state changes.
        setMonitorButtonAppearanceAndText(BluetoothSingleton.getInstance().isStreamingEnabled());
        // Uses the static hands-free flag as left by an earlier instance, or its initial false.
        handleHandsFreeProfileOnOff(isHandsFreeProfileEnabled);
        initializeDeviceService();
        createAndStartBluetoothClassic();
        recordActivityHelper.setActivity(this);
        recordActivityHelper.findVuMeterViews();
        // Segment thresholds: element i is i * 8, so index 0 is 0, index 59 is 472.
        threshold = new int[60];
        for (int i = 0; i < 60; i++)
            threshold[i] = i * 8;
        tvNumberOfConnected.setVisibility(View.GONE);
        tvNumberOfRecording.setVisibility(View.GONE);
        tvTestVuMeter.setVisibility(View.GONE);
        mGraphHandler = new Handler();
        // Reads fragment, which is only set in onResume; startRepeatingTask calls run directly, so
        // the first frame draws at once and later frames follow every 70 ms.
        mGraphRunnable = new Runnable() {
            @Override
            public void run() {
                fragment.generateDefaultData(vuMeter);
                recordActivityHelper.setSingleVU(vuMeter, threshold);
                mGraphHandler.postDelayed(mGraphRunnable, REFRESH_INTERVAL);
            }
        };
        createResetedGraphColumns();

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it into the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_record, new RecordActivityHelper.PlaceholderFragment())
                    .commit();
        }
        // Because the second condition is the static flag, once a settings reply hides the gain
        // bar it stays hidden on new instances until another settings reply shows it again.
        if (BluetoothSingleton.getInstance().getConnectedDeviceNum() == 1 && wasSeekBarLayoutShownBefore == true) {
            llSeekBarWithValue.setVisibility(View.VISIBLE);
            wasSeekBarLayoutShownBefore = true;
        } else {
            llSeekBarWithValue.setVisibility(View.INVISIBLE);
            wasSeekBarLayoutShownBefore = false;
        }
        setListeners();
        // Result code 0 is RESULT_CANCELED.
        setResult(0);
    }

    /**
     * Builds the classic controller once per activity instance, with a callback that maps its
     * state onto the monitor button and the gray-out state, then starts the controller only when
     * it reports STATE_NONE.
     */
    private void createAndStartBluetoothClassic() {
        if (bluetoothCommandControllerClassic == null) {
            bluetoothCommandControllerClassic = new BluetoothCommandControllerClassic(this, new IBluetoothClassicDeviceState() {
                @Override
                public int getDeviceState(int state) {
                    // STATE_NONE shows the start-monitoring look and enables both buttons, subject
                    // to the lock. STATE_CONNECTED shows the stop look, sets the status text and
                    // leaves only monitoring enabled. Any other state just follows the singleton
                    // streaming flag.
                    switch (state) {
                        case CommandConstants.STATE_NONE:
                            setMonitorButtonAppearanceAndText(false);
                            grayOutRecordOrMonitorButtons(false, false, true, false);
                            break;
                        case CommandConstants.STATE_CONNECTED:
                            setMonitorButtonAppearanceAndText(true);
                            tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.BLUETOOTH_CLASSIC_CONNECTED));
                            grayOutRecordOrMonitorButtons(false, true, false, false);
                            break;
                        default:
                            setMonitorButtonAppearanceAndText(BluetoothSingleton.getInstance().isStreamingEnabled());
                            break;
                    }

                    // The state is returned unchanged.
                    return state;
                }
            });
        }
        // Start the Bluetooth services
        if (bluetoothCommandControllerClassic.getState() == CommandConstants.STATE_NONE) {
            bluetoothCommandControllerClassic.start();
        }

    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. A false return means the bind
     * failed and mService stays null. onDestroy unbinds with this same connection object.
     */
    private void initializeDeviceService() {
        mConnection = new DeviceServiceConnection();
        Intent intent = new Intent(this, DeviceService.class);
        boolean ret = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "initService() bound with " + ret);
    }

    /**
     * Called from onServiceConnected, so mService is normally set; it asks CommandUtils to fetch
     * data for the single connected device address.
     */
    private void sendInitialCommands() {
        if (mService != null) {
            CommandUtils.fetchAllDeviceData(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), mService, false, true, true, false);
        }
    }

    private void setListeners() {

        // Sends the inverse of the lock state stored in the singleton's status model. The icon
        // does not change here; it changes only when the device echoes BUTTON_LOCK_CMD and
        // setButtonLockOnOff runs.
        ivLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isButtonLocked = BluetoothSingleton.getInstance().getSingleConnectedDevice()
                        .getStatusDataModel().isButtonLocked();
                CommandController.sendButtonLockCommand(BluetoothSingleton
                        .getInstance().getSingleConnectedDeviceAddress(), !isButtonLocked, mService);
            }
        });

        // Sends the inverse of isLedsOn, which changes only when the device replies, so repeated
        // taps before a reply all send the same value.
        ledsCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommandController.sendLedsOnOffCommand(BluetoothSingleton
                        .getInstance().getSingleConnectedDeviceAddress(), !isLedsOn, mService);
            }
        });

        // Ignored while the 2-second disable flag is set, and refused with a toast in hands-free
        // mode. Whether to start or stop comes from the singleton streaming flag, not from
        // isMonitoringOn.
        monitoringCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMonitorButtodDisabled) {
                    if (isHandsFreeProfileEnabled) {
                        Toast.makeText(RecordActivity.this, R.string.record_disable_hands_free_profile_to_be_able_to, Toast.LENGTH_SHORT).show();
                    } else {

                        // The flag is raised before the start or stop call, so a second tap during
                        // the call or within the next 2 s is dropped.
                        setIsMonitorButtodDisabled(true);
                        if (!BluetoothSingleton.getInstance().isStreamingEnabled()) {
                            startMonitoring();
                            isMonitoringOn = true;
                        } else {
                            stopMonitoring();
                            isMonitoringOn = false;
                        }

                        // Hides the ring and shows it again after a 300 ms background sleep,
                        // giving a short blink as tap feedback; onPostExecute restores it on the
                        // main thread.
                        monitoringWhiteRing.setVisibility(View.INVISIBLE);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                monitoringWhiteRing.setVisibility(View.VISIBLE);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                        delayMonitorButtonClick.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setIsMonitorButtodDisabled(false);
                            }
                        }, 2000);

                    }
                }
            }
        });

        // Start or stop is chosen from the singleton record flag, which flips only when the
        // device's response reaches handleStartRecording or handleStopRecording. Clicks while
        // blocked do nothing, but still post another unblock.
        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRecordButtonBlocked) {
                    isRecordButtonBlocked = true;
                    // Any record tap clears monitoring so later status texts read recording rather
                    // than monitoring.
                    isMonitoringOn = false;
                    if (mService != null) {

                        if (BluetoothSingleton.getInstance().getRecordingStatusModel().isRecordOn() == false) {
                            tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.INITIATING_RECORD));
                            Utils.toast(getApplicationContext(), getResources().getString(R.string.recording_status_starting));
                            startRecording();
                            // In hands-free mode a streaming dialog is also shown after starting,
                            // unless the user has chosen to hide it.
                            if (isHandsFreeProfileEnabled && !SharedPrefsUtils.getStartStreamingHideChecked()) {
                                  DialogUtils.showStartStreamingDialog(RecordActivity.this);
                            }
                        } else {
                            tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.INITIATING_RECORD_STOP));
                            Utils.toast(getApplicationContext(), getResources().getString(R.string.recording_status_saving_file));
                            stopRecording();
                        }
                    } else {
                        Toast.makeText(RecordActivity.this, getResources().getString(R.string.please_connect_first),
                                Toast.LENGTH_SHORT).show();
                        Utils.toast(getApplicationContext(), getResources().getString(R.string.please_connect_first));
                    }

                    // 200 ms blink of the white ring as tap feedback.
                    recordWhiteRing.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recordWhiteRing.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRecordButtonBlocked = false;
                    }
                }, 4000);

            }
        });


        // The dB label updates on every progress change, but the device receives the value only
        // once the drag ends.
        seekBarInputGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvInputGainValue.setText(String.valueOf(MathUtils.convertInputGainValueToShowingValue(progress)) + " dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendInputGainValueToDevice(seekBar);

            }
        });

        // Tapping the value opens a dialog that is given the seek bar and the bound service.
        rlInputGainValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showAlertInputGainAlertDialog(RecordActivity.this, seekBarInputGain, mService);
            }
        });

    }

    /**
     * Converts the seek bar progress to the device value, truncated to one byte. The progress is
     * stored in the singleton even when nothing is sent, so onResume restores the same bar
     * position. Nothing is sent without a bound service and a connected single device.
     */
    private void sendInputGainValueToDevice(SeekBar seekBar) {
        byte progressValue = (byte) MathUtils.reverseInputGainValue(seekBar.getProgress());
        byte[] bytes = {progressValue};

        BluetoothSingleton.getInstance().setSeekBarValue(seekBar.getProgress());

        if (mService == null || BluetoothSingleton.getInstance().getSingleConnectedDevice() == null) {
            Utils.toast(getApplicationContext(), getResources().getString(R.string.please_connect_first));
        } else {
            if (BluetoothSingleton.getInstance().getSingleConnectedDevice().isConnected()) {
                CommandController.sendInputGainManualValueCommand(
                        BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), bytes, mService);
            } else {
                Utils.toast(getApplicationContext(), getResources().getString(R.string.please_connect_first));
            }
        }
    }


    /**
     * Builds NUMBER_OF_COLUMNS columns that all share one value list holding a single zero-height
     * blue subcolumn; this is the empty graph state used after a reset.
     */
    private void createResetedGraphColumns() {
        List<SubcolumnValue> values;
        columnsAct = new ArrayList<Column>();
        values = new ArrayList<SubcolumnValue>();
        values.add(new SubcolumnValue(0, ChartUtils.COLOR_BLUE));
        for (int i = 0; i < NUMBER_OF_COLUMNS; i++) {
            columnsAct.add(i, new Column(values));
        }
    }

    public List<Column> getColumnsAct() {
        return columnsAct;
    }

    public void setColumnsAct(List<Column> columnsAct) {
        this.columnsAct = columnsAct;
    }

    /**
     * Receivers are registered here and unregistered in onStop, so broadcasts are handled only
     * between those two callbacks. A new receiver object is created on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mConnectionStateReceiver = new ConnectionStateReceiver();
        addReceiver(mConnectionStateReceiver, DeviceService.ACTION_CONNECTION_STATE);
        mCharacteristicChangedReceiver = new CharacteristicChangedReceiver();
        addReceiver(mCharacteristicChangedReceiver, DeviceService.ACTION_CHARACTERISTIC_CHANGED);
        mBtClassicReceiver = new BTClassicReceiver();
        addReceiver(mBtClassicReceiver, BluetoothDevice.ACTION_FOUND);
        addReceiver(mBtClassicReceiver, BluetoothDevice.ACTION_ACL_CONNECTED);
        addReceiver(mBtClassicReceiver, BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    /**
     * Registers the receiver with a filter holding exactly one action; the classic receiver is
     * registered once per action.
     */
    protected void addReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(receiver, filter);
    }

    /**
     * Rebuilds the screen from the singleton state. fragment must be looked up before resetGraphs
     * and handleRecordingOn, since both may draw into it. The settings button is disabled in multi
     * mode, and with more than one device only recording stays enabled and the device name is
     * hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The connected-device pruning and the search check run only once the service is bound; on
        // the first resume they happen in onServiceConnected instead.
        if (mService != null) {
            BluetoothSingleton.getInstance().clearNotConnectedFromConnectedDevices(mService);
            Utils.startSearchActivityIfNotConnected(this);
        }

        fragment = (RecordActivityHelper.PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container_record);
        resetGraphs();
        if (BluetoothSingleton.getInstance().getRecordingStatusModel().isRecordOn() == true) {
            handleRecordingOn();

        } else {
            handleRecordingOff();
        }
        boolean moreDevices = BluetoothSingleton.getInstance().multiMode();
        setEnableStateOfSettingsButton(moreDevices);

        // Both debug labels show the connected count; they are hidden in onCreate.
        tvNumberOfConnected.setText("Conn: " + String.valueOf(BluetoothSingleton.getInstance().getConnectedDeviceNum()));
        tvNumberOfRecording.setText("Rec: " + String.valueOf(BluetoothSingleton.getInstance().getConnectedDeviceNum()));
        seekBarInputGain.setProgress(BluetoothSingleton.getInstance().getSeekBarValue());
        DeviceModel deviceModel = BluetoothSingleton.getInstance().getSingleConnectedDevice();
        tvDeviceName.setText(deviceModel != null ? deviceModel.getDeviceName() : "");

        Utils.setEnableStateOfBottomButtons(ivRecordButton, ivSettingsButton);
        if (BluetoothSingleton.getInstance().getConnectedDeviceNum() > 1) {
            grayOutRecordOrMonitorButtons(true, false, false, false);
            tvDeviceName.setVisibility(View.GONE);
        }
        SharedPreferences preferences = getSharedPreferences(
                NOTIFICATION_TOAST, MODE_PRIVATE);
        isNotificationDisabled = preferences.getBoolean(NOTIFICATION_TOAST_VALUE, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The graph loop stops with the screen too, and the level is zeroed so the meter starts
        // from empty on return.
        stopRepeatingTask();
        // The timer stops with the screen; onResume posts it again while a recording is on.
        recordTimerHandler.removeCallbacks(updateTimerThread);
        vuMeter = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the registrations made in onStart.
        unregisterReceiver(mConnectionStateReceiver);
        unregisterReceiver(mCharacteristicChangedReceiver);
        unregisterReceiver(mBtClassicReceiver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bind made in onCreate.
        unbindService(mConnection);
    }

    /**
     * Zeroes the level, redraws the segment meter with it, rebuilds the empty columns, and redraws
     * the fragment graph if the fragment has been looked up.
     */
    private void resetGraphs() {
        vuMeter = 0;
        recordActivityHelper.setSingleVU(vuMeter, threshold);
        createResetedGraphColumns();
        if (fragment != null) {
            fragment.generateDefaultData(vuMeter);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are handed to ApplicationRunController instead of the default finish.
        ApplicationRunController.instance().handleBackPress(this);
    }

    /**
     * Runs the graph runnable at once on the calling thread; from then on it reposts itself every
     * REFRESH_INTERVAL.
     */
    void startRepeatingTask() {
        mGraphRunnable.run();
    }

    void stopRepeatingTask() {
        // Removes every pending post of the graph runnable, ending the loop after the current
        // frame.
        mGraphHandler.removeCallbacks(mGraphRunnable);
    }

    /**
     * Steps the test level in a triangle wave of 5 per call: it rises from 0 to 510 in 102 calls,
     * sets the top flag at exactly 510, then falls back to 0 and clears the flag. 510 is a
     * multiple of 5, so the equality checks are reached.
     */
    public static void setVUMeterTest() {
        if (vuMeterTest <= MAXIMAL_SHOWING_VU_VALUE && !vuMeterTestTop) {
            vuMeterTest = vuMeterTest + 5;
            if (vuMeterTest == MAXIMAL_SHOWING_VU_VALUE)
                vuMeterTestTop = true;
        } else {
            if (vuMeterTest > 0) {
                vuMeterTest = vuMeterTest - 5;
                if (vuMeterTest == 0)
                    vuMeterTestTop = false;
            }
        }

    }

    /**
     * Settings are disabled and dimmed in multi-device mode and re-enabled otherwise.
     */
    private void setEnableStateOfSettingsButton(final boolean multiConnectionMode) {
        ivSettingsButton.setEnabled(!multiConnectionMode);
        if (multiConnectionMode) {
            ivSettingsButton.setAlpha(ALPHA_OFF_VALUE);
        } else {
            ivSettingsButton.setAlpha(ALPHA_ON_VALUE);
        }
    }

    /**
     * Toggles the graph loop and the singleton record flag locally, without sending any command to
     * the device.
     */
    private void testGraphs() {

        if (BluetoothSingleton.getInstance().getRecordingStatusModel().isRecordOn() == false) {
            startRepeatingTask();
            BluetoothSingleton.getInstance().getRecordingStatusModel().setRecordOn(true);
        } else {
            stopRepeatingTask();
            BluetoothSingleton.getInstance().getRecordingStatusModel().setRecordOn(false);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A successful pairing result carries the paired BluetoothDevice, which the classic
            // controller then connects to; other request codes fall through to the superclass.
            case CommandConstants.REQUEST_PAIRING_BT:
                if (resultCode == RESULT_OK) {
                    // When the pairing request succeeds, connects over classic to the device
                    // returned in the result.
                    BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    bluetoothCommandControllerClassic.connect(device);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Reached when the classic ACL link to the single connected device comes up; sends record-on
     * and VU enable to that address over the bound service.
     */
    private void handleBTClassicDeviceConnected() {
        String connectedDevicesAddress = BluetoothSingleton
                .getInstance().getSingleConnectedDeviceAddress();
        CommandController.sendRecONCommand(connectedDevicesAddress, mService);
        CommandController.sendEnableVUMeterCommand(connectedDevicesAddress, mService);
    }

    /**
     * Hands the service and this activity to the classic controller, then leaves only the monitor
     * button enabled.
     */
    private void startMonitoring() {
        bluetoothCommandControllerClassic.startMonitoring(mService, this);
        grayOutRecordOrMonitorButtons(false, true, false, false);
    }


    private void stopMonitoring() {
        // After stopping, both buttons are enabled again, subject to the lock.
        bluetoothCommandControllerClassic.stopMonitoring(mService);
        grayOutRecordOrMonitorButtons(false, false, true, false);
    }

    /**
     * In its params we get the address of the device which sent the data and
     * the characteristic holding that data
     */
    public void getCharacteristicValue(String deviceAdress, BluetoothGattCharacteristic characteristic) {
        // Parses the raw characteristic bytes into a command code and payload, then dispatches
        // them with the sender's address.
        CommandModel commandModel = CommandBuilder.inputCommandParser(characteristic.getValue());
        parseCommand(deviceAdress, commandModel);

    }

    /**
     * Dispatches on the command code; unknown codes are ignored. dataBytes starts empty but every
     * case that uses it reassigns it from the model first.
     */
    public void parseCommand(String deviceAdress, CommandModel commandModel) {
        byte[] dataBytes = {};
        switch (commandModel.getCmd()) {
            case CommandConstants.GetStatusCommand.GET_STATUS_FROM_DEVICE_CMD: {
                dataBytes = commandModel.getData();
                setStatus(deviceAdress, dataBytes);
                break;
            }
            case CommandConstants.GetSettingsCommand.RESPONSE_GET_SETTINGS_FROM_DEVICE_CMD: {
                dataBytes = commandModel.getData();
                setSettingsData(deviceAdress, dataBytes);
                break;
            }
            case CommandConstants.StartSamplingCommand.RESPONSE_START_SAMPLING_CMD: {
                dataBytes = commandModel.getData();
                setStartSampling(dataBytes);
                break;
            }
            case CommandConstants.RecordOnCommand.RESPONSE_START_RECORDING_CMD: {
                handleStartRecording();
                break;
            }
            case CommandConstants.RecordOffCommand.RESPONSE_STOP_RECORDING_CMD: {
                handleStopRecording();
                break;
            }
            case CommandConstants.LedsOnOffCommand.LEDS_ON_OFF_CMD: {
                dataBytes = commandModel.getData();
                setLedsOnOff(dataBytes);
                break;
            }
            case CommandConstants.ButtonLockCommand.BUTTON_LOCK_CMD: {
                dataBytes = commandModel.getData();
                setButtonLockOnOff(dataBytes);
                break;
            }
            // Besides updating the level, a VU reply raises the enabled flag so the delayed check
            // in restartVuMeter does not resend the enable command.
            case CommandConstants.VuMeterCommand.RESPONSE_VU_METER_CMD: {
                dataBytes = commandModel.getData();
                setVuMeterValue(dataBytes);
                setIsVuMeterEnabled(true);
                break;
            }
        }
    }

    /**
     * Payloads of any length other than 3 leave vuMeter unchanged. The three bytes go to
     * threeBytesToInt in reverse index order. Streaming or hands-free mode selects the 16-bit
     * constants, otherwise the 24-bit ones.
     */
    public void setVuMeterValue(byte[] dataBytes) {
        if (dataBytes.length == 3) {
            vuMeter = CommandUtils.threeBytesToInt(dataBytes[2], dataBytes[1], dataBytes[0]);

            // A zero level stays 0 and skips the conversion, since log10(0) is negative infinity.
            if (vuMeter != 0) {
                double offset;
                double scale;


                if (BluetoothSingleton.getInstance().isStreamingEnabled() || isHandsFreeProfileEnabled) {
                    resolution = VU_METER_BIT_16;
                    offset = offset16Bit;
                    scale = scale16Bit;

                } else {
                    resolution = VU_METER_BIT_24;
                    offset = offset24Bit;
                    scale = scale24Bit;

                }
                // Maps the raw level onto 0..510 on a 60 dB log scale. Since 1 - offset equals k
                // and scale is 1/k, the formula reduces to 510 * (1 + log10(x) / 3), so resolution
                // only enters through x. At 16 bits, raw 32768 gives x = 1 and 510, raw 3277 gives
                // x ≈ 0.1 and about 340, and raw 33 gives x ≈ 0.001 and about 0. Quieter input
                // yields negative values, and raw above 2^(bits-1) more than 510, so the result is
                // kept within 0..510.
                double x = vuMeter / (Math.pow(2, resolution - 1));
                // Example at 24 bits: raw 8388608 gives x = 1 and 510; raw 838861 gives x ≈ 0.1
                // and about 340, the same as at 16 bits for the same x.
                double normLog = Math.log10(x) / (Math.log10(0.5) * resolution);
                vuMeter = (int) Math.round((1 - normLog - offset) * scale * MAXIMAL_SHOWING_VU_VALUE);
                vuMeter = Math.max(0, Math.min(MAXIMAL_SHOWING_VU_VALUE, vuMeter));
            }

        }


    }

    /**
     * Leaves only the record button enabled and sends record-on to every connected address. The
     * record flag is not set here; it is set when the device's response reaches
     * handleStartRecording. VU enable and its retry are used only with exactly one device.
     */
    private void startRecording() {

        grayOutRecordOrMonitorButtons(true, false, false, false);
        String[] connectedDevicesAddresses = BluetoothSingleton
                .getInstance()
                .getConnectedDevicesAddresses();
        CommandController.sendRecONCommand(connectedDevicesAddresses, mService);
        if (connectedDevicesAddresses.length == 1) {
            CommandController.sendEnableVUMeterCommand(connectedDevicesAddresses[0], mService);
            restartVuMeter();
        }
    }

    /**
     * Sends record-off to all connected addresses, only when the service is bound and at least one
     * address exists.
     */
    private void stopRecording() {
        if (mService != null) {
            String[] devicesAddress = BluetoothSingleton.getInstance().getConnectedDevicesAddresses();
            if (devicesAddress.length > 0) {
                CommandController.sendRecOFFCommand(devicesAddress, mService);
            }
        }
    }

    /**
     * Captures the address list now. After 3 s, if no VU reply has arrived since the flag was last
     * cleared and exactly one device is still connected, it resends VU enable to the first
     * captured address. It then clears the flag either way, so each call is a single check.
     */
    public void restartVuMeter() {
        final String[] connectedDevicesAddresses = BluetoothSingleton
                .getInstance()
                .getConnectedDevicesAddresses();

        delayVuMeter.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVuMeterEnabled == false && BluetoothSingleton
                        .getInstance()
                        .getConnectedDevicesAddresses().length == 1) {
                    CommandController.sendEnableVUMeterCommand(connectedDevicesAddresses[0], mService);
                }
                setIsVuMeterEnabled(false);
            }
        }, 3000);


    }

    /**
     * Response to record-on: starts the graph loop, starts the timer from now, marks recording on
     * and shows the progress bar, then schedules the VU check.
     */
    private void handleStartRecording() {
        startRepeatingTask();
        BluetoothSingleton.getInstance().getRecordingStatusModel().setStartTime(SystemClock.elapsedRealtime());
        // A delay of 0 runs the first timer tick on the next main loop pass; the tick then reposts
        // itself every 300 ms.
        recordTimerHandler.postDelayed(updateTimerThread, 0);
        Utils.toast(getApplicationContext(), getResources().getString(R.string.recording_status_starting));
        pbRecordingProgressBar.setVisibility(View.VISIBLE);
        BluetoothSingleton.getInstance().getRecordingStatusModel().setRecordOn(true);
        if (mService != null) {
            String[] devicesAddress = BluetoothSingleton.getInstance().getConnectedDevicesAddresses();
            if (devicesAddress.length > 0) {
                // With one device the hidden test label shows its address; with several it shows a
                // generic recording string.
                if (devicesAddress.length == 1) {
                    tvTestVuMeter.setText(devicesAddress[0]);
                } else {
                    tvTestVuMeter.setText(R.string.rec_recording);
                }
            }
        }
        String recNum = String.valueOf(BluetoothSingleton.getInstance().getConnectedDeviceNum());
        tvNumberOfRecording.setText("Rec: " + recNum);
        tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.HANDLE_START_RECORDING));
        restartVuMeter();
    }

    /**
     * Response to record-off: stops the graph and timer, marks recording off, hides the progress
     * bar and resets the graphs. Buttons are re-enabled only with exactly one device; otherwise
     * they keep their current state.
     */
    private void handleStopRecording() {
        stopRepeatingTask();
        recordTimerHandler.removeCallbacks(updateTimerThread);
        Utils.toast(getApplicationContext(), getResources().getString(R.string.recording_status_saving_file));
        pbRecordingProgressBar.setVisibility(View.INVISIBLE);
        BluetoothSingleton.getInstance().getRecordingStatusModel().setRecordOn(false);
        String recNum = String.valueOf(BluetoothSingleton.getInstance().getConnectedDeviceNum());
        tvNumberOfRecording.setText("Rec: " + recNum);
        tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.HANDLE_STOP_RECORDING));
        resetGraphs();
        if (BluetoothSingleton.getInstance().getConnectedDeviceNum() == 1) {
            grayOutRecordOrMonitorButtons(false, false, true, false);
        }
    }

    /**
     * When the device reported elapsed recording time, the start time is rebuilt from it. Example:
     * 90 s reported and fetched 2000 ms ago gives start = now - 92000, so the timer shows
     * 00:01:32. A fetching time of 0 counts as fetched just now. The fetched flag is cleared so
     * the next resume keeps this start time.
     */
    private void handleRecordingOn() {
        if (BluetoothSingleton.getInstance().getRecordingStatusModel().isTimeFetched()) {
            long timeDifference = 0;
            if (BluetoothSingleton.getInstance().getRecordingStatusModel().getFetchingTime() != 0)
                timeDifference = SystemClock.elapsedRealtime() - BluetoothSingleton.getInstance()
                        .getRecordingStatusModel().getFetchingTime();
            long startTime = SystemClock.elapsedRealtime() - (BluetoothSingleton.getInstance()
                    .getRecordingStatusModel().getSecondsFromStartRecording() * 1000 + timeDifference);
            BluetoothSingleton.getInstance().getRecordingStatusModel().setStartTime(startTime);
            BluetoothSingleton.getInstance().getRecordingStatusModel().setTimeFetched(false);
        }
        startRepeatingTask();
        tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.ON_RESUME_RECORD_ON));
        pbRecordingProgressBar.setVisibility(View.VISIBLE);
        recordTimerHandler.postDelayed(updateTimerThread, 0);
        // While streaming only the monitor button stays enabled; otherwise only the record button.
        if (BluetoothSingleton.getInstance().isStreamingEnabled()) {
            grayOutRecordOrMonitorButtons(false, true, false, false);
        } else {
            grayOutRecordOrMonitorButtons(true, false, false, false);
        }
        // Schedules a VU check if no reply has been seen since the last check.
        if (!isVuMeterEnabled) {
            restartVuMeter();
        }


    }

    /**
     * Shows the idle status text and enables both buttons, subject to the lock.
     */
    private void handleRecordingOff() {
        tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.ON_RESUME_RECORD_OFF));
        grayOutRecordOrMonitorButtons(false, false, true, false);
    }


    /**
     * Shows elapsed time since the singleton start time and reposts itself every 300 ms until
     * removed in onPause or handleStopRecording; 300 ms keeps the seconds digit from lagging by
     * much more than a third of a second.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            long currentTime = SystemClock.elapsedRealtime();
            // Elapsed time is measured with elapsedRealtime, which goes on in deep sleep.
            // Example: 3725 s shows as 01:02:05. Hours are not wrapped, so 100 hours prints three
            // digits.
            int allTimeInSeconds = (int) ((currentTime - BluetoothSingleton.getInstance().getRecordingStatusModel().getStartTime()) / 1000);
            int hours = allTimeInSeconds / 3600;
            int secondsLeft = allTimeInSeconds - hours * 3600;
            int mins = secondsLeft / 60;
            secondsLeft = secondsLeft - mins * 60;
            int secs = secondsLeft;
            tvRecordTime.setText(String.format("%02d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs));

            recordTimerHandler.postDelayed(this, 300);
        }
    };

    /**
     * Payloads that are empty, or that parse to null, are ignored. The manual gain is clamped to
     * MAX_INPUT_GAIN_VALUE, stored on the replying device's model and then mapped to seek bar
     * progress with reverseInputGainValue, the same function sendInputGainValueToDevice applies to
     * the progress.
     */
    private void setSettingsData(String deviceAdress, byte[] dataBytes) {
        if (dataBytes.length != 0) {
            SettingsDataModel settingsDataModel = CommandUtils.parseToSettingsDataModel(dataBytes);
            if (settingsDataModel != null) {
                if (settingsDataModel.getInputGainManualValue() > MathUtils.MAX_INPUT_GAIN_VALUE) {
                    settingsDataModel.setInputGainManualValue(MathUtils.MAX_INPUT_GAIN_VALUE);
                }
                // The settings are stored on the device matched by the reply's address, while the
                // seek bar and gain label are shared by the whole screen.
                BluetoothSingleton.getInstance().getConnectedDevice(deviceAdress)
                        .setSettingsDataModel(settingsDataModel);
                BluetoothSingleton.getInstance().setSeekBarValue(
                        MathUtils.reverseInputGainValue(settingsDataModel.getInputGainManualValue()));

                seekBarInputGain.setProgress(BluetoothSingleton.getInstance().getSeekBarValue());
                tvInputGainValue.setText(String.valueOf(MathUtils.convertInputGainValueToShowingValue(BluetoothSingleton.getInstance().getSeekBarValue())) + " dB");
                // The gain bar shows only with one device and a gain type other than
                // automatic gain. The decision is stored in the static flag so new
                // instances start the same way.
                if (BluetoothSingleton.getInstance().getConnectedDeviceNum() == 1 && settingsDataModel.getInputGainType() != CommandUtils.signedByteToInt(CommandConstants.AutoGainCommand.INPUT_GAIN_AUTO_VALUE_ON)) {
                    llSeekBarWithValue.setVisibility(View.VISIBLE);
                    wasSeekBarLayoutShownBefore = true;
                } else {
                    llSeekBarWithValue.setVisibility(View.INVISIBLE);
                    wasSeekBarLayoutShownBefore = false;
                }

                // Hands-free mode is on when the buzzer field equals the first byte of
                // HANDS_FREE_PROFILE_ON, compared through signedByteToInt so both sides use the
                // same signed-to-int conversion.
                isHandsFreeProfileEnabled = settingsDataModel.getBuzzerOnOff()
                        == CommandUtils.signedByteToInt(CommandConstants.HandsFreeProfileCommand.HANDS_FREE_PROFILE_ON[0]);
                handleHandsFreeProfileOnOff(isHandsFreeProfileEnabled);
            }
        }
    }

    /**
     * Empty payloads are ignored. The status is split into LED and lock values, each cast to a
     * single byte and passed to the same handlers used for the dedicated LED and lock replies.
     */
    private void setStatus(String deviceAddress, byte[] dataBytes) {
        if (dataBytes.length != 0) {
            StatusDataModel statusDataModel = CommandUtils.parseToStatusDataModel(dataBytes);
            byte[] ledsOnOffBytes = {(byte) statusDataModel.getLedsOnOff()};
            setLedsOnOff(ledsOnOffBytes);
            byte[] lockButtonBytes = {(byte) statusDataModel.getButtonLocked()};
            setButtonLockOnOff(lockButtonBytes);
        }
    }

    /**
     * Only the first byte is compared. Sampling-off also resets the recording start time to now,
     * so the timer counts from when sampling ended.
     */
    private void setStartSampling(byte[] dataBytes) {
        if (dataBytes.length != 0) {
            if (dataBytes[0] == CommandConstants.StartSamplingCommand.RESPONSE_START_SAMPLING_ON[0]) {
                tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.HANDLE_START_SAMPLING_ON));
            } else if (dataBytes[0] == CommandConstants.StartSamplingCommand.RESPONSE_START_SAMPLING_OFF[0]) {
                tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.HANDLE_START_SAMPLING_OFF));
                BluetoothSingleton.getInstance().getRecordingStatusModel().setStartTime(SystemClock.elapsedRealtime());
            }
        }
    }

    /**
     * Assumed on until the device reports otherwise; the LED tap sends the inverse of this value.
     */
    private boolean isLedsOn = true;

    /**
     * The icon shows what a tap will do: with LEDs on it shows the turn-off image. Bytes matching
     * neither constant leave both the flag and the icon unchanged.
     */
    private void setLedsOnOff(byte[] dataBytes) {
        if (dataBytes.length != 0) {
            if (dataBytes[0] == CommandConstants.LedsOnOffCommand.LEDS_ON[0]) {
                isLedsOn = true;
                ledsCircle.setImageResource(R.drawable.leds_button_turn_off_leds);
            } else if (dataBytes[0] == CommandConstants.LedsOnOffCommand.LEDS_OFF[0]) {
                isLedsOn = false;
                ledsCircle.setImageResource(R.drawable.leds_button_turn_on_leds);
            }
        }
    }

    /**
     * Only 1-byte payloads are handled, and any value other than BUTTON_LOCK_ON counts as
     * unlocked. The state is written to the single connected device's status model, and then the
     * lock path of the gray-out updates only the record button.
     */
    private void setButtonLockOnOff(byte[] dataBytes) {
        if (dataBytes.length == 1) {
            if (dataBytes[0] == CommandConstants.ButtonLockCommand.BUTTON_LOCK_ON[0]) {
                BluetoothSingleton.getInstance().getSingleConnectedDevice().getStatusDataModel().setIsButtonLocked(true);
                ivLock.setImageResource(R.drawable.lock_icon_closed);
            } else {
                BluetoothSingleton.getInstance().getSingleConnectedDevice().getStatusDataModel().setIsButtonLocked(false);
                ivLock.setImageResource(R.drawable.lock_icon_open);
            }
            grayOutRecordOrMonitorButtons(false, false, false, true);
        }
    }

    /**
     * Sets the monitor circle image, ring image and label together from the streaming flag, so the
     * three views always agree.
     */
    private void setMonitorButtonAppearanceAndText(boolean isStreaming) {
        monitoringCircle.setImageResource(isStreaming ?
                R.drawable.monitoring_button_stop_monitoring :
                R.drawable.monitoring_button_start_monitoring);

        monitoringWhiteRing.setImageResource(isStreaming ?
                R.drawable.monitoring_frame_start_monitoring :
                R.drawable.monitoring_frame_stop_monitoring);

        tvMonitoring.setText(isStreaming ?
                R.string.monitoring_in_progress_monitoring_btn_message :
                R.string.monitoring_not_in_progress_monitoring_btn_message);
    }

    /**
     * Grays out and disables the record or monitor buttons depending on the given state.
     * A locked device button always disables the record button.
     *
     * @param isRecording    - true if the record button should stay enabled
     * @param isStreaming    - true if the monitor button should stay enabled
     * @param toShowAll      - true if both buttons should be enabled
     * @param isLockCalled   - true if called after a button lock change; only the record button is updated
     */
    private void grayOutRecordOrMonitorButtons(boolean isRecording, boolean isStreaming, boolean toShowAll, boolean isLockCalled) {
        // Lock path: the record button is active only when the device is unlocked and monitoring
        // is off; the monitor button is left as it is. A null status model counts as unlocked.
        if (isLockCalled) {

            StatusDataModel statusDataModel = BluetoothSingleton.getInstance().getSingleConnectedDevice()
                    .getStatusDataModel();
            boolean isButtonLocked = (statusDataModel != null && statusDataModel.isButtonLocked());
            boolean isRecordingButtonActive = (isButtonLocked == false && isMonitoringOn == false);
            recordWhiteRing.setAlpha(isRecordingButtonActive ? ALPHA_ON_VALUE : ALPHA_OFF_VALUE);
            recordWhiteRing.setEnabled(isRecordingButtonActive);
            redButton.setAlpha(isRecordingButtonActive ? ALPHA_ON_VALUE : ALPHA_OFF_VALUE);
            redButton.setEnabled(isRecordingButtonActive);

        } else {
            StatusDataModel statusDataModel = BluetoothSingleton.getInstance().getSingleConnectedDevice()
                    .getStatusDataModel();
            boolean isButtonLocked = (statusDataModel != null && statusDataModel.isButtonLocked());
            // Example: (false, true, false, false) while monitoring disables record and enables
            // monitor; (false, false, true, false) enables both unless the device is locked.
            boolean isRecordingButtonActive = (isButtonLocked == false && (isRecording || toShowAll));
            recordWhiteRing.setAlpha(isRecordingButtonActive ? ALPHA_ON_VALUE : ALPHA_OFF_VALUE);
            recordWhiteRing.setEnabled(isRecordingButtonActive);

            redButton.setAlpha(isRecordingButtonActive ? ALPHA_ON_VALUE : ALPHA_OFF_VALUE);
            redButton.setEnabled(isRecordingButtonActive);

            boolean isMonitoringButtonActive = (isStreaming || toShowAll);
            monitoringCircle.setAlpha(isMonitoringButtonActive ? ALPHA_ON_VALUE : ALPHA_OFF_VALUE);
            monitoringCircle.setEnabled(isMonitoringButtonActive);

            monitoringWhiteRing.setAlpha(isMonitoringButtonActive ? ALPHA_ON_VALUE : ALPHA_OFF_VALUE);
            monitoringWhiteRing.setEnabled(isMonitoringButtonActive);
        }

    }

    /**
     * When the binder arrives it wraps it as IDeviceCommand, stops any scan, prunes devices that
     * are no longer connected, runs the search check and sends the initial data requests. On
     * disconnect mService is nulled, so later command paths see no service.
     */
    private class DeviceServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IDeviceCommand.Stub.asInterface(service);
            BluetoothSingleton.getInstance().stopScanIfScanning(mService);
            BluetoothSingleton.getInstance().clearNotConnectedFromConnectedDevices(mService);
            Utils.startSearchActivityIfNotConnected(RecordActivity.this);
            sendInitialCommands();
            Log.d(TAG, "onServiceConnected() connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.d(TAG, "onServiceDisconnected() disconnected");
        }

    }


    /**
     * Handles the UI changes for the hands-free enabled/disabled cases
     *
     * @param isHandsFreeProfileEnabled - informs if hands-free profile is enabled or disabled (this is also response
     *                                  from device) - for each response from device this will be called
     */
    private void handleHandsFreeProfileOnOff(boolean isHandsFreeProfileEnabled) {
        // The recording timer and the monitor section are hidden in hands-free mode.
        // getRecordingStatusText reads the static flag, not this parameter; every call in this
        // class passes the static value, so the two agree.
        if (isHandsFreeProfileEnabled) {
            tvRecordTime.setVisibility(View.GONE);
            rlMonitoring.setVisibility(View.GONE);
        } else {
            tvRecordTime.setVisibility(View.VISIBLE);
            rlMonitoring.setVisibility(View.VISIBLE);
        }
        tvRecordingStatus.setText(getRecordingStatusText(RecordingStatusCallType.HANDLE_HANDS_FREE_PROFILE_ON_OFF));
    }

    /**
     * Gets the message for the view that shows the current recording status of the app.
     * The status can be record/recording - make note that monitoring is displayed the same way.
     * <p/>
     * Status is determined by action user has taken and flags like isMonitoringOn and isHandsFreeProfileEnabled
     *
     * @param recordingStatusCallType - callType that determines the action user has taken
     * @return String - message from resources which is good for displaying during different states of the app
     */
    private String getRecordingStatusText(RecordingStatusCallType recordingStatusCallType) {
        // Every branch reads the static flags at call time. The default empty string is returned
        // only for a call type that no case handles.
        String recordingStatusText = "";
        switch (recordingStatusCallType) {
            case BLUETOOTH_CLASSIC_CONNECTED:
                if (isHandsFreeProfileEnabled) {
                    recordingStatusText = getString(R.string.recording_status_streaming);
                } else {
                    recordingStatusText = getResources().getString(R.string.recording_status_monitoring);
                }
                break;
            case INITIATING_RECORD:
                recordingStatusText = getResources().getString(R.string.recording_status_starting);
                break;
            case INITIATING_RECORD_STOP:
                if (isHandsFreeProfileEnabled) {
                    recordingStatusText = getResources().getString(R.string.recording_status_stopping);
                } else {
                    recordingStatusText = getResources().getString(R.string.recording_status_saving_file);
                }
                break;
            case HANDLE_START_RECORDING:
                if (isHandsFreeProfileEnabled) {
                    recordingStatusText = getString(R.string.recording_status_streaming);
                } else {
                    if (isMonitoringOn) {
                        recordingStatusText = getResources().getString(R.string.recording_status_monitoring);
                    } else {
                        recordingStatusText = getResources().getString(R.string.recording_status_recording);
                    }
                }
                break;
            case HANDLE_STOP_RECORDING:
                if (isHandsFreeProfileEnabled) {
                    recordingStatusText = getString(R.string.recording_status_enable_streaming);
                } else {
                    recordingStatusText = getResources().getString(R.string.recording_status_record);
                }
                break;
            case ON_RESUME_RECORD_ON:
                if (isHandsFreeProfileEnabled) {
                    recordingStatusText = getString(R.string.recording_status_streaming);
                } else {
                    if (isMonitoringOn) {
                        recordingStatusText = getResources().getString(R.string.recording_status_monitoring);
                    } else {
                        recordingStatusText = getResources().getString(R.string.recording_status_recording);
                    }
                }
                break;
            case ON_RESUME_RECORD_OFF:
                if (isHandsFreeProfileEnabled) {
                    recordingStatusText = getString(R.string.recording_status_enable_streaming);
                } else {
                    recordingStatusText = getResources().getString(R.string.recording_status_record);
                }
                break;
            case HANDLE_START_SAMPLING_ON:
                recordingStatusText = getResources().getString(R.string.recording_status_sampling);
                break;
            case HANDLE_START_SAMPLING_OFF:
                if (isHandsFreeProfileEnabled) {
                    recordingStatusText = getString(R.string.recording_status_streaming);
                } else {
                    if (isMonitoringOn) {
                        recordingStatusText = getResources().getString(R.string.recording_status_monitoring);
                    } else {
                        recordingStatusText = getResources().getString(R.string.recording_status_recording);
                    }
                }
                break;
            case HANDLE_HANDS_FREE_PROFILE_ON_OFF:
                // While recording, it returns the view's current text, so a settings reply during
                // a recording leaves the status unchanged.
                if (BluetoothSingleton.getInstance().getRecordingStatusModel().isRecordOn() == false) {
                    if (isHandsFreeProfileEnabled) {
                        recordingStatusText = getString(R.string.recording_status_enable_streaming);
                    } else {
                        recordingStatusText = getResources().getString(R.string.recording_status_record);
                    }
                } else {
                    recordingStatusText = tvRecordingStatus.getText().toString();
                }
                break;
        }
        return recordingStatusText;
    }

}
