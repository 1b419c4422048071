/*
 * Rebuilds the service and characteristic from a notification broadcast and passes them, with the
 * raw value and status, to the subclass.
 */
package io.lanretix.sdk.bluetooth_ble.receivers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.lanretix.sdk.bluetooth_ble.BTCharacteristicProfile;
import io.lanretix.sdk.bluetooth_ble.BTServiceProfile;
import io.lanretix.sdk.bluetooth_ble.DeviceService;

/**
 * Unpacks a characteristic notification broadcast by DeviceService.
 */
public abstract class CharacteristicReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String deviceAddress = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
        BTServiceProfile serviceProfile = intent.getParcelableExtra(DeviceService.EXTRA_SERVICE);
        BTCharacteristicProfile characteristicProfile =
                (BTCharacteristicProfile) intent.getSerializableExtra(DeviceService.EXTRA_CHARACTERISTIC);
        // The broadcast must carry EXTRA_SERVICE and EXTRA_CHARACTERISTIC, as
        // DeviceService.onCharacteristicChanged sends them, since both are used directly here. The
        // value is also passed on its own as the snapshot's array, and a missing EXTRA_STATUS
        // reads as 0, which equals BluetoothGatt.GATT_SUCCESS.
        onCharacteristic(deviceAddress,
                serviceProfile.getService(),
                characteristicProfile.getCharacteristic(),
                characteristicProfile.getValue(),
                intent.getIntExtra(DeviceService.EXTRA_STATUS, 0));
    }

    public abstract void onCharacteristic(String deviceAddress, BluetoothGattService service,
                                          BluetoothGattCharacteristic characteristic, byte[] value, int status);
}
