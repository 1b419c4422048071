/*
 * Reads the adapter state from the system broadcast and hands it to the subclass.
 */
package io.lanretix.sdk.bluetooth_ble.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Unpacks the system's BluetoothAdapter.ACTION_STATE_CHANGED broadcast.
 */
public abstract class BluetoothAdapterStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reports BluetoothAdapter.ERROR instead of a real state.
        onStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
    }

    public abstract void onStateChanged(int newState);
}
