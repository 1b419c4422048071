/*
 * Scans for Bluetooth LE devices through a bound DeviceService, lists them, and lets the user
 * connect, disconnect or move on to RecordActivity. onStart binds the service and registers five
 * broadcast receivers. Once the binding completes, onServiceConnected stores mService, prunes the
 * BluetoothSingleton device lists, refetches data for connected devices and starts scanDevices,
 * whose once-a-second tick drives the progress bar. Discovery broadcasts fill the singleton's
 * found list, which the adapter shows. A services-discovered broadcast turns on notifications and
 * requests device data, and each characteristic change is parsed by parseCommand into the
 * singleton's models.
 */
package io.lanretix.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.lanretix.R;
import io.lanretix.adapters.LeDeviceListAdapter;
import io.lanretix.controllers.ApplicationRunController;
import io.lanretix.controllers.MenuBarController;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.BroadcastController;
import io.lanretix.sdk.bluetooth_ble.DeviceService;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.bluetooth_ble.receivers.CharacteristicReceiver;
import io.lanretix.sdk.commands.CommandBuilder;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandUtils;
import io.lanretix.sdk.model.CommandModel;
import io.lanretix.sdk.model.DeviceModel;
import io.lanretix.sdk.model.SettingsDataModel;
import io.lanretix.sdk.model.StatusDataModel;
import io.lanretix.sdk.utils.MathUtils;
import io.lanretix.sdk.utils.PermissionUtils;
import io.lanretix.utils.DialogUtils;
import io.lanretix.utils.Utils;

public class SearchActivity extends AppCompatActivity {
    private static final String TAG = "SEARCH";
    /**
     * Name of the SharedPreferences file that connectToDevice reads the connection timeout from.
     */
    public static final String PREFS = "BT_PREFS";
    /**
     * Key for the connection timeout, stored in seconds; connectToDevice converts it to
     * milliseconds, so the default of 20 becomes 20000 ms.
     */
    public static final String CONNECT_TIMEOUT = "connect_timeout";
    public static final int CONNECT_TIMEOUT_DEFAULT_SEC = 20;
    public static final String SCAN_TIMEOUT = "scan_timeout";


    public static boolean firstTimeLoad = true;
    private MenuBarController menuBarController = null;
    private TextView statusTextView;
    public ProgressBar progressBar;
    private ListView btDeviceListView;
    /**
     * Overlay over the device list: shown when a scan starts and while a connection is attempted,
     * hidden by the scan tick, by services discovery or by the 5-second timer set after a device
     * click.
     */
    private RelativeLayout rlClickBlockSearchList;
    private ImageView ivSettingsButton;
    private ImageView ivRecordButton, ivRefresh;
    private TextView tvDevDate;

    private LeDeviceListAdapter mLeDeviceListAdapter;

    private boolean mScanning;
    /**
     * Runs the once-per-second scan tick on the main thread; onDestroy and stopScanAndRefreshUI
     * remove that tick from it.
     */
    private Handler handlerScan = new Handler();
    /**
     * Posts the delayed runnable that hides the list overlay after a device click.
     */
    private Handler hideProgressBar = new Handler();
    private Runnable runnableScan, runnableOnDeviceClick;
    /**
     * Device chosen by the last click or long click, looked up by list position in the singleton's
     * found list.
     */
    private DeviceModel searchListRunnableModel;
    /**
     * Number of scan ticks run so far; scanDevices resets it to 0 and each tick adds one.
     */
    private int currentProgress = 0;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; connectToDevice and
     * disconnectDevice do nothing while it is null.
     */
    protected IDeviceCommand mService;
    private ImageView ivLogo;

    protected DeviceDiscoveredReceiver mDeviceDiscoveredReceiver;
    protected ScanStopReceiver mScanStopReceiver;
    protected DeviceServiceConnection mDeviceServiceConnection;
    protected ServicesDiscoveredReceiver mServicesDiscoveredReceiver;
    protected CharacteristicChangedReceiver mCharacteristicChangedReceiver;
    protected ConnectionStateReceiver mConnectionStateReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_search);

        // Location permission and location services are requested only when the target SDK is
        // Marshmallow or later; a granted permission comes back through
        // onRequestPermissionsResult, which restarts this screen.
        if (PermissionUtils.isTargetSdkVersionMarshmallowOrGreater(this)) {
            PermissionUtils.turnOnLocation(this, new PermissionUtils.LocationCalling() {
                @Override
                public void onLocationTurnOnCall() {
                    DialogUtils.showGPSDisabledAlertToUser(SearchActivity.this);
                }
            });
            PermissionUtils.requestLocationPermission(this);
        }

        menuBarController = new MenuBarController(this);
        statusTextView = (TextView) findViewById(R.id.searching_text_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The maximum equals the number of ticks the scan loop counts before it stops, and
        // scanDevices passes the same value times 1000 as the scan length in milliseconds, so the
        // bar and the scan end at about the same time.
        progressBar.setMax(Utils.MAX_PROGRESS_BAR_SEARCH_TIME);
        btDeviceListView = (ListView) findViewById(R.id.lanretix_devices_list);
        rlClickBlockSearchList = (RelativeLayout) findViewById(R.id.rl_click_block_search_list);
        ivSettingsButton = (ImageView) findViewById(R.id.settings_button);
        ivRecordButton = (ImageView) findViewById(R.id.record_button);
        ivRefresh = (ImageView) findViewById(R.id.float_refresh_button);
        tvDevDate = (TextView) findViewById(R.id.tv_dev_date);

        // Hidden at start; scanDevices shows it once the service is bound.
        rlClickBlockSearchList.setVisibility(View.GONE);

        // The click handlers map a list position straight to
        // BluetoothSingleton.getFoundDevice(position), so the adapter's rows must follow the order
        // of that found list.
        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        btDeviceListView.setAdapter(mLeDeviceListAdapter);
        mLeDeviceListAdapter.notifyDataSetChanged();
        btDeviceListView.setOnItemClickListener(btDeviceClickListener);
        btDeviceListView.setOnItemLongClickListener(btLongDeviceClickListener);

        ivRefresh.setOnClickListener(ivRefreshClickListener);

        statusTextView.setText(getResources().getString(R.string.search_status_searching));

        boolean isVersionForHardwareTeam = false;
        if (isVersionForHardwareTeam) {
            String devVersionDate = "Dev version 3. (27 07 2018)";
            tvDevDate.setText("Developer app version:\n" + devVersionDate);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Creating device service
        initializeDeviceService();

        // Bluetooth Receivers
        mDeviceDiscoveredReceiver = new DeviceDiscoveredReceiver();
        // Each receiver listens for one DeviceService action, and all five are unregistered in
        // onStop, so broadcasts are handled only while the activity is started.
        addReceiver(mDeviceDiscoveredReceiver, DeviceService.ACTION_DEVICE_DISCOVERED);

        mScanStopReceiver = new ScanStopReceiver();
        addReceiver(mScanStopReceiver, DeviceService.ACTION_STOP_DEVICE_SCAN);

        mServicesDiscoveredReceiver = new ServicesDiscoveredReceiver();
        addReceiver(mServicesDiscoveredReceiver, DeviceService.ACTION_SERVICES_DISCOVERED);

        mConnectionStateReceiver = new ConnectionStateReceiver();
        addReceiver(mConnectionStateReceiver, DeviceService.ACTION_CONNECTION_STATE);

        mCharacteristicChangedReceiver = new CharacteristicChangedReceiver();
        addReceiver(mCharacteristicChangedReceiver, DeviceService.ACTION_CHARACTERISTIC_CHANGED);
    }


    private void initializeDeviceService() {
        // A binding from an earlier onStart is released once the new one is made, so only one is
        // ever held and onDestroy's unbind releases it.
        DeviceServiceConnection earlierConnection = mDeviceServiceConnection;
        mDeviceServiceConnection = new DeviceServiceConnection();
        Intent serviceIntent = new Intent(this, DeviceService.class);
        // BIND_AUTO_CREATE creates the service if needed; mService is set later and asynchronously
        // in onServiceConnected, so scanning waits for that callback, and the returned flag is
        // only logged.
        boolean ret = bindService(serviceIntent, mDeviceServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "initService() bound with " + ret);
        if (earlierConnection != null)
            unbindService(earlierConnection);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each unregister pairs with a registration in onStart; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(mDeviceDiscoveredReceiver);
        unregisterReceiver(mScanStopReceiver);
        unregisterReceiver(mServicesDiscoveredReceiver);
        unregisterReceiver(mConnectionStateReceiver);
        unregisterReceiver(mCharacteristicChangedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan loop still posted would otherwise run on and, at its end, stop the next screen's scan.
        handlerScan.removeCallbacks(runnableScan);
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound; that
            // failure is only logged.
            unbindService(mDeviceServiceConnection);
        } catch (Exception ex) {
            Log.e("Error in unbind", ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The enabled state of the bottom buttons is refreshed on every resume and again on each
        // connection state change.
        Utils.setEnableStateOfBottomButtons(ivRecordButton, ivSettingsButton);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Builds a filter with the single given action and registers the receiver without flags.
     */
    protected void addReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onBackPressed() {
        ApplicationRunController.instance().handleBackPress(this);
    }


    //    ***********************************  RECEIVERS  *************************************************

    /**
     * INTENT RECEIVERS HELPER
     */
    // ScanDevices receiver
    public class DeviceDiscoveredReceiver extends io.lanretix.sdk.bluetooth_ble.receivers.DeviceDiscoveredReceiver {
        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi, boolean isProLanretix, Intent intent) {
            // A device is added only when no found device has the same address, so repeated
            // advertisements never duplicate a row; the RSSI of an existing entry is not updated
            // here, but the list is refreshed either way.
            DeviceModel model = new DeviceModel(device.getName(), device.getAddress(), rssi, isProLanretix);
            if (BluetoothSingleton.getInstance().getFoundDeviceByAddress(model.getDeviceAddress()) == null)
                BluetoothSingleton.getInstance().addFoundDevice(model);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    // Scan Stop receiver
    public class ScanStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logged; the end-of-scan status text comes from the scan tick in scanDevices
            // instead.
            Log.d(TAG, " Scan Stop receiver");

        }
    }

    // Services Discovered receiver
    public class ServicesDiscoveredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service discovery is recorded in BroadcastController before any UI or service calls.
            BroadcastController.getInstance().setServiceDiscovered(true);

            // If this address is not in the found list, the status text and toast are skipped, but
            // notification setup and the data fetch below still run.
            String deviceAddress = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);

            DeviceModel connectedDevice = BluetoothSingleton.getInstance().getFoundDeviceByAddress(deviceAddress);
            if (connectedDevice != null) {
                // Shows the first word of the device name as returned by Utils.getFirstWord, then
                // " - " and the connected string.
                statusTextView.setText(
                        Utils.getFirstWord(connectedDevice.getDeviceName())
                                +
                                " - " +
                                getResources().getString(R.string.search_status_connected)
                );

                Utils.toast(SearchActivity.this,
                        getResources().getString(R.string.search_status_connected));
            }

            // Lifts the list overlay as soon as the device is ready, before the 5-second timer set
            // by the click would.
            rlClickBlockSearchList.setVisibility(View.GONE);
            Log.d(TAG, "ServicesDiscoveredReceiver address = " + deviceAddress);

            // Setters
            BluetoothSingleton.getInstance().setStreamingEnabled(false);

            // Notifications on the device characteristic are turned on before the fetch, since
            // this screen reads device replies only from characteristic-changed broadcasts.
            try {
                // Register for characteristic notifications
                mService.setCharacteristicNotification(deviceAddress,
                        CommandConstants.LANRETIX_SERVICE_UUID, CommandConstants.LANRETIX_CHARACTERISTIC_UUID, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Requests the device's data; each reply arrives through CharacteristicChangedReceiver
            // and is handled by parseCommand.
            CommandUtils.fetchAllDeviceData(deviceAddress, mService,
                    true, true, true, true);

        }
    }

    // Characteristic Changed receiver
    public class CharacteristicChangedReceiver extends CharacteristicReceiver {

        @Override
        public void onCharacteristic(String deviceAdress, BluetoothGattService service, BluetoothGattCharacteristic
                characteristic, byte[] chValue, int status) {
            // Parsing reads the characteristic's own value rather than chValue, and the status
            // argument is not checked.
            getCharacteristicValue(deviceAdress, characteristic);
        }
    }

    public class ConnectionStateReceiver extends io.lanretix.sdk.bluetooth_ble.receivers.ConnectionStateReceiver {
        @Override
        public void onConnectionState(String deviceAddress, int connState) {
            // The state change goes to BroadcastController first, with the current mService,
            // before this screen updates its views.
            BroadcastController.getInstance().handleDeviceStateChange(deviceAddress, connState, mService);

            // Only the disconnected state changes the status text; other states just refresh the
            // buttons and the list.
            if (connState == BluetoothProfile.STATE_DISCONNECTED) {
                statusTextView.setText(getResources().getString(R.string.search_device_disconnected));
                Utils.toast(SearchActivity.this,
                        getResources().getString(R.string.search_device_disconnected));
            }

            Utils.setEnableStateOfBottomButtons(ivRecordButton, ivSettingsButton);

            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * UI CLICK LISTENERS
     */
    private View.OnClickListener ivRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Refresh starts a new instance of this screen, which binds and scans again, and
            // finishes this one, whose onDestroy unbinds and cancels its scan tick.
            restartSearchActivity();
        }
    };

    private AdapterView.OnItemLongClickListener btLongDeviceClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Stops the scan and its tick but keeps the current status text.
            stopScanAndRefreshUI(false, true);

            searchListRunnableModel = BluetoothSingleton.getInstance().getFoundDevice(position);
            if (searchListRunnableModel != null) {
                // Only a connected device reacts to a long click; returning true consumes the
                // gesture, so no item click follows it.
                if (searchListRunnableModel.isConnected()) {
                    disconnectDevice(searchListRunnableModel.getDeviceAddress());
                }
            }
            return true;
        }
    };

    private AdapterView.OnItemClickListener btDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Clears the status text and cancels the scan tick before handling the chosen device.
            stopScanAndRefreshUI(true, true);

            searchListRunnableModel = BluetoothSingleton.getInstance().getFoundDevice(position);
            if (searchListRunnableModel != null) {
                // The dialog is shown for a device stuck in CONNECTING, and the connected check
                // below still runs after it.
                if (searchListRunnableModel.getCurrentGattConnectionState() == BluetoothProfile
                        .STATE_CONNECTING) {
                    DialogUtils.generateUnstuckConnectionDialog(SearchActivity.this);
                }
                if (searchListRunnableModel.isConnected()) {
                    // Already connected, go to RecordActivity
                    Intent recordIntent = new Intent(SearchActivity.this, RecordActivity.class);
                    startActivity(recordIntent);
                    // Finishing removes this screen from the back stack, so leaving RecordActivity
                    // does not return here.
                    finish();
                } else {
                    // Connect to this device
                    rlClickBlockSearchList.setVisibility(View.VISIBLE);
                    connectToDevice(searchListRunnableModel.getDeviceAddress());
                }

                // Any earlier hide timer is cancelled, so only the latest click's timer (5 * 1000
                // = 5000 ms) runs.
                hideProgressBar.removeCallbacks(runnableOnDeviceClick);
                runnableOnDeviceClick = new Runnable() {
                    @Override
                    public void run() {
                        rlClickBlockSearchList.setVisibility(View.GONE);
                    }
                };
                hideProgressBar.postDelayed(runnableOnDeviceClick, 5 * 1000);
            }
        }
    };


    /**
     * SEARCH DEVICE PROGRESS STATUS and hide click block
     */
    public void scanDevices() {
        try {
            // The scan length in milliseconds is the bar maximum times 1000, so a maximum of 10
            // would ask for a 10000 ms scan.
            mService.scanDevices(null, Utils.MAX_PROGRESS_BAR_SEARCH_TIME * 1000);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Removing an earlier tick keeps a repeated call from running two loops on the same
        // counter.
        handlerScan.removeCallbacks(runnableScan);
        currentProgress = 0;
        progressBar.setProgress(currentProgress);
        rlClickBlockSearchList.setVisibility(View.VISIBLE);
        runnableScan = new Runnable() {
            // Bluetooth's enabled state is captured once when the runnable is built; a later
            // toggle is not seen by this loop.
            boolean isEnabled = BluetoothSingleton.getInstance().getBluetoothAdapter().isEnabled();

            @Override
            @SuppressLint("StringFormatMatches")
            public void run() {
                // With Bluetooth on, the overlay is removed at the first tick, which runs with no
                // delay; with it off, the overlay stays until the scan ends.
                if (this.isEnabled) {
                    rlClickBlockSearchList.setVisibility(View.GONE);
                }
                // With a maximum of N, ticks 0 through N draw the bar and repost themselves one
                // second apart, so the else branch runs at the (N+2)th tick, about N+1 seconds
                // after the start, and does not repost, which ends the loop.
                if (currentProgress <= Utils.MAX_PROGRESS_BAR_SEARCH_TIME) {
                    progressBar.setProgress(currentProgress);
                    handlerScan.postDelayed(this, 1 * 1000);
                } else {
                    // Stops the scan and zeroes the bar but keeps the status text, which is
                    // replaced just below.
                    stopScanAndRefreshUI(false, false);
                    // Picks the message by row count: 0 gives the no-device text, 1 the
                    // single-device text, and for example 3 formats the many-devices text with 3.
                    if (mLeDeviceListAdapter.getCount() == 0) {
                        statusTextView.setText(R.string.search_status_no_device_found);
                    } else if (mLeDeviceListAdapter.getCount() == 1) {
                        statusTextView.setText(R.string.search_status_found_1_device);
                    } else {
                        int devicesCount = mLeDeviceListAdapter.getCount();
                        statusTextView.setText(String.format(getString(R.string.search_status_found_n_devices), devicesCount));
                    }
                    if (!this.isEnabled) {
                        rlClickBlockSearchList.setVisibility(View.GONE);
                    }
                }
                // Runs on every tick, the final one included, so after the loop ends the counter
                // sits one above the last tick's value.
                currentProgress++;
            }
        };
        // A pending hide from an earlier device click is cancelled, since the scan loop now
        // controls the overlay.
        hideProgressBar.removeCallbacks(runnableOnDeviceClick);
        // A zero delay runs the first tick on the next pass of the main looper, drawing progress
        // 0.
        handlerScan.postDelayed(runnableScan, 0);
    }

    private void connectToDevice(String deviceAddress) {
        if (mService != null) {
            try {
                Log.e("multiclick", " : CONNECTED");
                // The preference must be stored as a long under this key; the default of 20
                // seconds is sent as 20000 ms.
                long timeout = getSharedPreferences(PREFS, MODE_PRIVATE).getLong(CONNECT_TIMEOUT,
                        CONNECT_TIMEOUT_DEFAULT_SEC);
                mService.connectDevice(deviceAddress, timeout * 1000);
            } catch (RemoteException rex) {
                rex.printStackTrace();
            }
        }
    }


    /**
     * DISCONNECT DEVICE
     **/
    private void disconnectDevice(String deviceAddress) {
        if (mService != null) {
            try {
                // The device's local state is cleared before the service is asked to disconnect:
                // it is marked not connected, its recording flag set to 0, it is removed from the
                // connected list and the list is redrawn; the toast is shown even when no found
                // device matches.
                DeviceModel model = BluetoothSingleton.getInstance().getFoundDeviceByAddress(deviceAddress);
                if (model != null) {
                    model.setConnected(false);
                    if (model.getStatusDataModel() != null)
                        model.getStatusDataModel().setRecordingOnOff(0);
                    BluetoothSingleton.getInstance().removeConnectedDevice(deviceAddress);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
                mService.disconnectDevice(deviceAddress);
                Toast.makeText(this, R.string.search_your_device_has_been_disconnected, Toast.LENGTH_SHORT).show();
            } catch (RemoteException rex) {
                rex.printStackTrace();
            }
        }
    }


    /**
     * CHARACTERISTICS CHANGE
     */
    public void getCharacteristicValue(String deviceAdress, BluetoothGattCharacteristic characteristic) {
        // Turns the characteristic's raw bytes into a command code and a data payload.
        CommandModel parseCommand = CommandBuilder.inputCommandParser(characteristic.getValue());
        parseCommand(deviceAdress, parseCommand);
    }

    public void parseCommand(String deviceAdress, CommandModel parseCommand) {
        // Dispatches on the command code; a code not listed here is ignored.
        switch (parseCommand.getCmd()) {
            // Status commands
            case CommandConstants.BatteryLevelCommand.RESPONSE_BATTERY_LEVEL_CMD:
                Log.d(TAG, "RESPONSE_BATTERY_LEVEL_CMD");
                final byte[] dataBatteryLevel = parseCommand.getData();
                setBatteryLevel(deviceAdress, dataBatteryLevel);
                break;
            case CommandConstants.GetSettingsCommand.RESPONSE_GET_SETTINGS_FROM_DEVICE_CMD:
                Log.d("CMD", "GET_SETTINGS_FROM_DEVICE_CMD");
                final byte[] dataSettings = parseCommand.getData();

                setSettings(deviceAdress, dataSettings);
                break;
            case CommandConstants.GetStatusCommand.GET_STATUS_FROM_DEVICE_CMD:
                Log.d("CMD", "GET_STATUS_FROM_DEVICE_CMD");
                final byte[] dataStatus = parseCommand.getData();
                setStatus(deviceAdress, dataStatus);
                break;
            case CommandConstants.RecordOnCommand.RESPONSE_START_RECORDING_CMD:
                Log.d(TAG, "RESPONSE_START_RECORDING_CMD");

                setStartRecording();
                break;
            case CommandConstants.RecordOffCommand.RESPONSE_STOP_RECORDING_CMD:
                Log.d(TAG, "RESPONSE_STOP_RECORDING_CMD");
                setStopRecording();
                break;
            case CommandConstants.ButtonLockCommand.BUTTON_LOCK_CMD:
                Log.d(TAG, "RESPONSE_BUTTON_LOCK_CMD");

                final byte[] dataBtnLock = parseCommand.getData();
                setButtonLockOnOff(dataBtnLock);
                break;
            case CommandConstants.FirmwareVersionCommand.FIRMWARE_VERSION_CMD:
                Log.d("CMD", "FIRMWARE_VERSION_CMD");
                final byte[] firmVersionData = parseCommand.getData();
                setFirmwareVersion(deviceAdress, firmVersionData);
                break;
        }
    }

    private void setButtonLockOnOff(byte[] dataBtnLock) {
        // Only a one-byte payload is handled: a byte equal to the first byte of BUTTON_LOCK_ON
        // locks, any other byte unlocks, and the change goes to the single connected device,
        // whatever the address.
        if (dataBtnLock.length == 1) {
            if (dataBtnLock[0] == CommandConstants.ButtonLockCommand.BUTTON_LOCK_ON[0]) {
                BluetoothSingleton.getInstance().getSingleConnectedDevice().getStatusDataModel().setIsButtonLocked(true);
            } else {
                BluetoothSingleton.getInstance().getSingleConnectedDevice().getStatusDataModel().setIsButtonLocked(false);
            }
        }
    }

    private void setFirmwareVersion(String deviceAdress, byte[] dataFirmVersion) {
        // Each of the first four payload bytes is converted with signedByteToInt into one part of
        // the version.
        if (dataFirmVersion != null && dataFirmVersion.length > 0) {
            int[] firmVersion = new int[4];
            firmVersion[0] = CommandUtils.signedByteToInt(dataFirmVersion[0]);
            firmVersion[1] = CommandUtils.signedByteToInt(dataFirmVersion[1]);
            firmVersion[2] = CommandUtils.signedByteToInt(dataFirmVersion[2]);
            firmVersion[3] = CommandUtils.signedByteToInt(dataFirmVersion[3]);
            // The version goes into the found and the connected model for this address, where
            // each is still listed.
            DeviceModel foundDevice = BluetoothSingleton.getInstance().getFoundDeviceByAddress(deviceAdress);
            if (foundDevice != null)
                foundDevice.setFirmwareVersion(firmVersion);
            DeviceModel connectedDevice = BluetoothSingleton.getInstance().getConnectedDevice(deviceAdress);
            if (connectedDevice != null)
                connectedDevice.setFirmwareVersion(firmVersion);
        }
    }

    private void setStatus(String deviceAdress, byte[] dataStatus) {
        // An empty payload is ignored; handleSetStatus in the singleton decides which model stores
        // the parsed status.
        if (dataStatus.length != 0) {
            StatusDataModel model = CommandUtils.parseToStatusDataModel(dataStatus);
            BluetoothSingleton.getInstance().handleSetStatus(deviceAdress, model);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    private void setSettings(String deviceAdress, byte[] dataSettings) {
        // The manual input gain is capped, so a value above MAX_INPUT_GAIN_VALUE becomes that
        // maximum; the settings are stored only when the address is both found and connected, and
        // both models then share one object, so a change through either is seen by the other.
        if (dataSettings.length != 0) {
            SettingsDataModel model = CommandUtils.parseToSettingsDataModel(dataSettings);
            if (model != null) {
                if (model.getInputGainManualValue() > MathUtils.MAX_INPUT_GAIN_VALUE) {
                    model.setInputGainManualValue(MathUtils.MAX_INPUT_GAIN_VALUE);
                }

                if (BluetoothSingleton.getInstance().getFoundDeviceByAddress(deviceAdress) != null
                        && BluetoothSingleton.getInstance().getConnectedDevice(deviceAdress) != null) {
                    BluetoothSingleton.getInstance().getFoundDeviceByAddress(deviceAdress).setSettingsDataModel(model);
                    BluetoothSingleton.getInstance().getConnectedDevice(deviceAdress).setSettingsDataModel(model);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void setStartRecording() {
        // The recording state lives in one model in the singleton, not per device address.
        BluetoothSingleton.getInstance().getRecordingStatusModel().setRecordOn(true);
        // elapsedRealtime goes on during deep sleep; any elapsed time derived from this start
        // value must use the same clock.
        BluetoothSingleton.getInstance().getRecordingStatusModel().setStartTime(SystemClock.elapsedRealtime());
    }

    public void setStopRecording() {
        // Clears only the flag; the stored start time stays as it was.
        BluetoothSingleton.getInstance().getRecordingStatusModel().setRecordOn(false);
    }

    public void setBatteryLevel(String deviceAddress, byte[] dataBattery) {

        if (dataBattery.length != 0) {
            // Only the first payload byte carries the level.
            int batteryLevel = CommandUtils.signedByteToInt(dataBattery[0]);
            // A connected device missing from the found list keeps its level on the connected model.
            DeviceModel device = BluetoothSingleton.getInstance().getFoundOrConnectedDevice(deviceAddress);
            final StatusDataModel statusDataModel = device != null ? device.getStatusDataModel() : null;

            if (statusDataModel != null) {
                statusDataModel.setBatteryLevel(batteryLevel);
            }
        }
        // The list is redrawn even when the payload was empty.
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Auxiliary Methods
     */

    private void stopScanAndRefreshUI(boolean replaceProgBar, boolean runnableScan) {
        // The scan is stopped through the singleton and the bar zeroed on every call, whatever the
        // flags.
        BluetoothSingleton.getInstance().stopScanIfScanning(mService);
        progressBar.setProgress(0);
        if (runnableScan) {
            // The parameter runnableScan shadows the field, so this.runnableScan names the posted
            // tick; a true flag cancels it.
            handlerScan.removeCallbacks(this.runnableScan);
        }
        // A true flag clears the status text; false leaves it for the caller to set.
        if (replaceProgBar) statusTextView.setText("");
    }


    /**
     * Service Implementation
     */
    private class DeviceServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in the IDeviceCommand interface that every service call in this
            // screen uses.
            mService = IDeviceCommand.Stub.asInterface(service);
            Log.d(TAG, "onServiceScan() scan()");

            // The connected and found lists in the singleton are pruned before the list is redrawn
            // and a new scan starts.
            BluetoothSingleton.getInstance().clearNotConnectedFromConnectedDevices(mService);
            BluetoothSingleton.getInstance().clearNotConnectedFromFoundDevices();
            mLeDeviceListAdapter.notifyDataSetChanged();
            // Devices still connected are asked for their data again, so their rows refresh
            // without a new connection.
            CommandUtils.fetchAllDeviceDataForAllConnectedDevices(BluetoothSingleton.getInstance()
                    .getConnectedDevices(), mService);

            // Scanning begins only here, after binding, because scanDevices calls mService right
            // away.
            scanDevices();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Once the service is lost, connect and disconnect requests are skipped until a new
            // binding.
            mService = null;
            Log.d(TAG, "onServiceDisconnected() disconnected");
        }
    }

    //    ***********************************  RESTART ACTIVITY *************************************************

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Restarts only when the request code matches and the permission is now granted, so the
        // new instance scans with it.
        if (requestCode == PermissionUtils.LOCATION_PERMISSION_REQUEST && PermissionUtils.isLocationPermissionGranted(this)) {
            restartSearchActivity();
            Log.d(TAG, "Location permission granted");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; turning location on does not start a new scan here.
        if (requestCode == PermissionUtils.LOCATION_TURN_ON_REQUEST && PermissionUtils.isLocationTurnedOn(this)) {
            Log.d(TAG, "Location turned on");
        }
    }

    private void restartSearchActivity() {
        // The new instance is started before this one finishes; finishing leads to onDestroy,
        // which unbinds and cancels the scan tick.
        Intent restartActivity = new Intent(SearchActivity.this, SearchActivity.class);
        startActivity(restartActivity);
        finish();
    }
}
