/*
 * Works through a binder: a caller starts a scan with a duration, a main-thread handler ends it
 * when the time is up and announces the end, and each matching advertisement is broadcast as a
 * found device. connectDevice opens a GATT link, stores it by address and arms a per-address
 * timeout that the CONNECTED callback cancels. After connecting, services are discovered and
 * announced, and only then can notifications be enabled or characteristics written, since both
 * look the characteristic up on the stored link. The two address-keyed maps together give the
 * state that isDeviceConnected reports.
 */
package io.lanretix.sdk.bluetooth_ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.lanretix.sdk.commands.CommandUtils;

/**
 * Bound service that owns the Bluetooth LE side: it scans for recorders, holds one GATT link per
 * recorder, writes commands and broadcasts what happens (devices found, scan end, connection
 * states, services discovered, notifications) to the screens.
 */
public class DeviceService extends Service {

    private static final String TAG = DeviceService.class.getSimpleName();

    public static final String ACTION_DEVICE_DISCOVERED = "io.lanretix.ACTION_DEVICE_DISCOVERED";
    public static final String ACTION_STOP_DEVICE_SCAN = "io.lanretix.ACTION_STOP_DEVICE_SCAN";
    public static final String ACTION_SERVICES_DISCOVERED = "io.lanretix.ACTION_SERVICES_DISCOVERED";
    public static final String ACTION_CONNECTION_STATE = "io.lanretix.ACTION_CONNECTION_STATE";
    public static final String ACTION_CHARACTERISTIC_CHANGED = "io.lanretix.ACTION_CHARACTERISTIC_CHANGED";

    public static final String EXTRA_DEVICE_ADDRESS = "io.lanretix.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE = "io.lanretix.EXTRA_DEVICE";
    public static final String EXTRA_RSSI = "io.lanretix.EXTRA_RSSI";
    public static final String EXTRA_PRO_LANRETIX = "io.lanretix.EXTRA_PRO_LANRETIX";
    public static final String EXTRA_STATE = "io.lanretix.EXTRA_STATE";
    public static final String EXTRA_STATUS = "io.lanretix.EXTRA_STATUS";
    public static final String EXTRA_SERVICE = "io.lanretix.EXTRA_SERVICE";
    public static final String EXTRA_CHARACTERISTIC = "io.lanretix.EXTRA_CHARACTERISTIC";
    public static final String EXTRA_CHARACTERISTICS = "io.lanretix.EXTRA_CHARACTERISTICS";

    /** Client characteristic configuration descriptor, written to switch notifications on. */
    private static final UUID CLIENT_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * At most one link per address: connectDevice closes any previous one before storing the new
     * one, and the disconnected callback, the timeout and disconnectDevice each remove it.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<String, BluetoothGatt>();
    /**
     * An entry means a connection attempt whose CONNECTED callback has not come yet; the CONNECTED
     * and DISCONNECTED callbacks and disconnectDevice clear it.
     */
    private final Map<String, Runnable> connectTimeouts = new ConcurrentHashMap<String, Runnable>();
    /**
     * Scan and connect timeouts are posted to and removed from this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    /**
     * Guards stopScanning so ACTION_STOP_DEVICE_SCAN goes out once per scan, not on every stop
     * call.
     */
    private boolean scanning = false;

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScanning();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            // Only recorders are reported; bytes 5 and 6 of the advertisement tell them apart.
            if (scanRecord != null && CommandUtils.isThisLanretixDevice(scanRecord)) {
                Intent intent = new Intent(ACTION_DEVICE_DISCOVERED);
                intent.putExtra(EXTRA_DEVICE, result.getDevice());
                intent.putExtra(EXTRA_RSSI, result.getRssi());
                intent.putExtra(EXTRA_PRO_LANRETIX, CommandUtils.isThisProLanretixDevice(scanRecord));
                sendBroadcast(intent);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Each batched result goes through the same recorder check and broadcast as a
                // single result.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The timeout is cancelled first so it cannot fire and tear down a link that has
                // just succeeded; service discovery then leads to ACTION_SERVICES_DISCOVERED.
                cancelConnectTimeout(address);
                broadcastConnectionState(address, newState);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                cancelConnectTimeout(address);
                // The link leaves the map and is closed, so isDeviceConnected turns false and a
                // later connectDevice starts fresh. Intermediate states such as CONNECTING are not
                // broadcast from here.
                gatts.remove(address);
                gatt.close();
                broadcastConnectionState(address, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_SERVICES_DISCOVERED);
                intent.putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress());
                sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_CHARACTERISTIC_CHANGED);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress());
            // CharacteristicReceiver reads these four extras back; EXTRA_STATUS is always
            // GATT_SUCCESS here.
            intent.putExtra(EXTRA_SERVICE, new BTServiceProfile(characteristic.getService()));
            intent.putExtra(EXTRA_CHARACTERISTIC, new BTCharacteristicProfile(characteristic, characteristic.getValue()));
            intent.putExtra(EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            sendBroadcast(intent);
        }
    };

    private final IDeviceCommand.Stub binder = new IDeviceCommand.Stub() {
        @Override
        public void scanDevices(String serviceUuid, long durationMs) {
            BluetoothAdapter adapter = BluetoothSingleton.getInstance().getBluetoothAdapter();
            // Ends any running scan first, which also cancels its timeout and announces its end,
            // so only one scan and one scan timeout exist at a time.
            stopScanning();
            scanner = adapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while the adapter is off; then nothing is scanned
            // and, with scanning false, no stop broadcast follows.
            if (scanner == null) {
                Log.w(TAG, "scan not started: Bluetooth is off");
                return;
            }
            // A null UUID means no filter: every advertisement reaches scanCallback, which still
            // keeps only recorders.
            List<ScanFilter> filters = serviceUuid == null ? null : Collections.singletonList(
                    new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuid)).build());
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanning = true;
            // Scheduled before the scan starts; with durationMs 10000 the scan ends and
            // ACTION_STOP_DEVICE_SCAN goes out ten seconds later unless stopScan comes first.
            handler.postDelayed(scanTimeout, durationMs);
            scanner.startScan(filters, settings, scanCallback);
        }

        @Override
        public void stopScan() {
            stopScanning();
        }

        @Override
        public void connectDevice(final String address, long timeoutMs) {
            BluetoothAdapter adapter = BluetoothSingleton.getInstance().getBluetoothAdapter();
            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            BluetoothDevice device = adapter.getRemoteDevice(address);
            cancelConnectTimeout(address);
            BluetoothGatt old = gatts.remove(address);
            if (old != null) {
                old.close();
            }
            // Screens hear CONNECTING before the link object exists.
            broadcastConnectionState(address, BluetoothProfile.STATE_CONNECTING);
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    // Not connected in time: give the link up and report it disconnected.
                    disconnectDevice(address);
                    // disconnectDevice has removed this timeout and the link but broadcasts
                    // nothing itself, so the DISCONNECTED state is sent here.
                    broadcastConnectionState(address, BluetoothProfile.STATE_DISCONNECTED);
                }
            };
            // Registered before connectGatt, so a CONNECTED callback that arrives quickly already
            // finds and cancels it.
            connectTimeouts.put(address, timeout);
            handler.postDelayed(timeout, timeoutMs);
            // autoConnect false asks for a direct connection attempt now.
            gatts.put(address, device.connectGatt(DeviceService.this, false, gattCallback));
        }

        @Override
        public void disconnectDevice(String address) {
            if (address == null) {
                return; // the link is already gone
            }
            cancelConnectTimeout(address);
            BluetoothGatt gatt = gatts.remove(address);
            if (gatt != null) {
                // No state broadcast is sent from here;
                // BluetoothSingleton.clearNotConnectedFromConnectedDevices notices the loss
                // through isDeviceConnected.
                gatt.disconnect();
                gatt.close();
            }
        }

        @Override
        public boolean isDeviceConnected(String address) {
            // True only after the CONNECTED callback: right after connectDevice both maps hold the
            // address, giving false; the callback clears the timeout, giving true; a disconnect or
            // timeout empties gatts, giving false again.
            return gatts.containsKey(address) && !connectTimeouts.containsKey(address);
        }

        @Override
        public void setCharacteristicNotification(String address, String serviceUuid,
                                                  String characteristicUuid, boolean enable) {
            // Null until services have been discovered for this address, so a call before
            // ACTION_SERVICES_DISCOVERED is ignored without a log.
            BluetoothGattCharacteristic characteristic = findCharacteristic(address, serviceUuid, characteristicUuid);
            if (characteristic == null) {
                return;
            }
            BluetoothGatt gatt = gatts.get(address);
            // Enabling locally only lets the platform deliver notifications; the descriptor write
            // next asks the recorder itself to send them.
            gatt.setCharacteristicNotification(characteristic, enable);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION_DESCRIPTOR);
            if (descriptor != null) {
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void writeCharacteristicByteArray(String address, String serviceUuid,
                                                 String characteristicUuid, byte[] value) {
            // Also null before service discovery, so writes only go out after
            // ACTION_SERVICES_DISCOVERED for this address.
            BluetoothGattCharacteristic characteristic = findCharacteristic(address, serviceUuid, characteristicUuid);
            if (characteristic == null) {
                Log.w(TAG, "write dropped, not connected: " + address);
                return;
            }
            characteristic.setValue(value);
            gatts.get(address).writeCharacteristic(characteristic);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Each step yields null when its part is absent: no address, no stored link, or the service or
     * characteristic not among those discovered. A malformed UUID string makes UUID.fromString
     * throw instead.
     */
    private BluetoothGattCharacteristic findCharacteristic(String address, String serviceUuid, String characteristicUuid) {
        BluetoothGatt gatt = address == null ? null : gatts.get(address);
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private void stopScanning() {
        // Removed unconditionally, so a manual stop also cancels the pending scan timeout.
        handler.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            sendBroadcast(new Intent(ACTION_STOP_DEVICE_SCAN));
        }
    }

    private void cancelConnectTimeout(String address) {
        Runnable timeout = connectTimeouts.remove(address);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
    }

    /**
     * The state is a BluetoothProfile constant, the values
     * BroadcastController.handleDeviceStateChange compares against.
     */
    private void broadcastConnectionState(String address, int state) {
        Intent intent = new Intent(ACTION_CONNECTION_STATE);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        intent.putExtra(EXTRA_STATE, state);
        sendBroadcast(intent);
    }
}
