package io.lanretix.sdk.bluetooth_classic;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Unpacks the system's Bluetooth classic broadcasts (ACTION_FOUND, ACL_CONNECTED, ...) that carry
 * a device; the intent is passed on so subclasses can tell the action apart.
 */
public abstract class DeviceDiscoveredReceiverClassic extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        onDeviceDiscovered(device, intent);
    }

    public abstract void onDeviceDiscovered(BluetoothDevice device, Intent intent);
}
