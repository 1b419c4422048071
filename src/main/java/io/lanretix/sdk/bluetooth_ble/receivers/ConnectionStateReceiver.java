/*
 * Turns each received broadcast into one onConnectionState call, so subclasses only implement that
 * callback.
 */
package io.lanretix.sdk.bluetooth_ble.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.lanretix.sdk.bluetooth_ble.DeviceService;

/**
 * Unpacks a connection state broadcast by DeviceService (BluetoothProfile.STATE_*).
 */
public abstract class ConnectionStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra arrives as -1 and a missing address as null, so subclasses must
        // handle both.
        onConnectionState(intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS),
                intent.getIntExtra(DeviceService.EXTRA_STATE, -1));
    }

    public abstract void onConnectionState(String deviceAddress, int state);
}
