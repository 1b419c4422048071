/*
 * Turns a GATT characteristic into a serializable snapshot of its UUID string, property and
 * permission bits and its value, and turns the snapshot back into a fresh platform characteristic
 * on the receiving side. The static helper converts a whole list of snapshots in one pass.
 */
package io.lanretix.sdk.bluetooth_ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What a broadcast carries of a GATT characteristic, its value included, enough to rebuild the
 * platform object. The value is copied, so a later notification cannot change it.
 */
public class BTCharacteristicProfile implements Serializable {

    private final String uuid;
    private final int properties;
    private final int permissions;
    private final byte[] value;

    public BTCharacteristicProfile(BluetoothGattCharacteristic characteristic, byte[] value) {
        uuid = characteristic.getUuid().toString();
        properties = characteristic.getProperties();
        permissions = characteristic.getPermissions();
        // A null value stays null, and the rebuilt characteristic then gets a null value too.
        this.value = value == null ? null : value.clone();
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        // The rebuilt characteristic has no descriptors and no owning service; only the UUID,
        // properties, permissions and value come back.
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, permissions);
        characteristic.setValue(value);
        return characteristic;
    }

    public byte[] getValue() {
        return value;
    }

    public static List<BluetoothGattCharacteristic> getCharacteristicList(List<BTCharacteristicProfile> profiles) {
        List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
        // A null list yields an empty list, not null, so callers can always iterate the result.
        if (profiles != null) {
            for (BTCharacteristicProfile profile : profiles) {
                characteristics.add(profile.getCharacteristic());
            }
        }
        return characteristics;
    }
}
