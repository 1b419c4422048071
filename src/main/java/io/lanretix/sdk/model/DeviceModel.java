/*
 * Mutable record of one device: its name, address, signal strength, connection flag, firmware
 * version, pro flag, latest settings and status models, and a GATT connection state number.
 * Nothing here updates a field by itself; callers set each one. The firmware, settings and status
 * fields can be null until set, so code that reads them should check for null first.
 */
package io.lanretix.sdk.model;

public class DeviceModel {

    private String deviceName;
    private String deviceAddress;
    private int btStrength;
    private boolean isConnected;
    private int[] firmwareVersion;
    private boolean proVersion;

    private SettingsDataModel settingsDataModel;
    private StatusDataModel statusDataModel;
    /**
     * Starts at 0 under both constructors, because neither constructor assigns it.
     */
    private int currentGattConnectionState = 0;

    public DeviceModel() {
    }

    /**
     * Starts disconnected, with no firmware version, settings or status yet. The no-argument
     * constructor leaves these same fields at their Java defaults.
     */
    public DeviceModel(String deviceName, String deviceAddress, int btStrength, boolean isProVersion) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.btStrength = btStrength;
        this.isConnected = false;
        this.firmwareVersion = null;
        this.proVersion = isProVersion;
        this.settingsDataModel = null;
        this.statusDataModel = null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getBtStrength() {
        return btStrength;
    }

    public void setBtStrength(int btStrength) {
        this.btStrength = btStrength;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public int[] getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Stores the array reference without copying it.
     */
    public void setFirmwareVersion(int[] firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public boolean isProVersion() {
        return proVersion;
    }

    public void setProVersion(boolean proVersion) {
        this.proVersion = proVersion;
    }

    public SettingsDataModel getSettingsDataModel() {
        return settingsDataModel;
    }

    public void setSettingsDataModel(SettingsDataModel settingsDataModel) {
        this.settingsDataModel = settingsDataModel;
    }

    public StatusDataModel getStatusDataModel() {
        return statusDataModel;
    }

    public void setStatusDataModel(StatusDataModel statusDataModel) {
        this.statusDataModel = statusDataModel;
    }

    public int getCurrentGattConnectionState() {
        return currentGattConnectionState;
    }

    public void setCurrentGattConnectionState(int currentGattConnectionState) {
        this.currentGattConnectionState = currentGattConnectionState;
    }

}
