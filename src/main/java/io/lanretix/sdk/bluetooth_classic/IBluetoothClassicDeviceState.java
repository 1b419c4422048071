/*
 * Declares one method that takes an int state and returns an int.
 */
package io.lanretix.sdk.bluetooth_classic;

public interface IBluetoothClassicDeviceState {

    int getDeviceState(int state);

}
