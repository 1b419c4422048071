/*
 * Applies a connection state reported by DeviceService to the shared BluetoothSingleton. The
 * recorder's model is looked up among found devices first, then connected ones, and records the
 * raw state; connected and disconnected states also update its connected flag and the connected
 * map.
 */
package io.lanretix.sdk.bluetooth_ble;

import android.bluetooth.BluetoothProfile;

import io.lanretix.sdk.model.DeviceModel;

/**
 * Keeps BluetoothSingleton's found and connected recorders in step with the connection states
 * DeviceService broadcasts.
 */
public class BroadcastController {

    private static BroadcastController instance;

    private boolean serviceDiscovered = false;

    public static synchronized BroadcastController getInstance() {
        if (instance == null) {
            instance = new BroadcastController();
        }
        return instance;
    }

    public void setServiceDiscovered(boolean serviceDiscovered) {
        this.serviceDiscovered = serviceDiscovered;
    }

    /**
     * Other states, such as STATE_CONNECTING, only record the raw state. A CONNECTED state for an
     * address with no model changes nothing, while DISCONNECTED removes the address from the
     * connected map even when no model exists.
     */
    public void handleDeviceStateChange(String address, int state, IDeviceCommand service) {
        BluetoothSingleton singleton = BluetoothSingleton.getInstance();
        DeviceModel model = singleton.getFoundOrConnectedDevice(address);
        if (model != null) {
            model.setCurrentGattConnectionState(state);
        }
        if (state == BluetoothProfile.STATE_CONNECTED) {
            if (model != null) {
                model.setConnected(true);
                singleton.addConnectedDevice(model);
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            if (model != null) {
                model.setConnected(false);
            }
            singleton.removeConnectedDevice(address);
        }
    }
}
