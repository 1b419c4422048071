package io.lanretix.sdk.bluetooth_ble;

/**
 * Commands the screens send to DeviceService, which owns the Bluetooth LE scan and the GATT links.
 */
interface IDeviceCommand {
    /** Scans for durationMs; a null serviceUuid finds every advertiser. */
    void scanDevices(String serviceUuid, long durationMs);
    void stopScan();
    void connectDevice(String address, long timeoutMs);
    void disconnectDevice(String address);
    boolean isDeviceConnected(String address);
    void setCharacteristicNotification(String address, String serviceUuid, String characteristicUuid, boolean enable);
    void writeCharacteristicByteArray(String address, String serviceUuid, String characteristicUuid, in byte[] value);
}
