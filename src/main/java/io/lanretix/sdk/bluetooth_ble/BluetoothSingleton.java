package io.lanretix.sdk.bluetooth_ble;

import android.bluetooth.BluetoothAdapter;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandUtils;
import io.lanretix.sdk.model.DeviceModel;
import io.lanretix.sdk.model.RecordingStatusModel;
import io.lanretix.sdk.model.StatusDataModel;

/**
 * The app's shared Bluetooth state: the recorders found by the search, those connected (the same
 * DeviceModel objects), the recording status, the streaming flag and the input gain bar position.
 * Background tasks read it too, so the collections are thread safe.
 */
public class BluetoothSingleton {

    private static BluetoothSingleton instance;

    private final List<DeviceModel> foundDevices = new CopyOnWriteArrayList<DeviceModel>();
    private final Map<String, DeviceModel> connectedDevices = new ConcurrentHashMap<String, DeviceModel>();
    private final RecordingStatusModel recordingStatusModel = new RecordingStatusModel();
    private DeviceModel lastConnectedDevice;
    private boolean streamingEnabled = false;
    private int seekBarValue = 0;

    public static synchronized BluetoothSingleton getInstance() {
        if (instance == null) {
            instance = new BluetoothSingleton();
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /* ---------------------------- found devices ---------------------------- */

    public void addFoundDevice(DeviceModel model) {
        foundDevices.add(model);
    }

    public DeviceModel getFoundDevice(int position) {
        return position >= 0 && position < foundDevices.size() ? foundDevices.get(position) : null;
    }

    public DeviceModel getFoundDevicesItem(int position) {
        return getFoundDevice(position);
    }

    public DeviceModel getFoundDeviceByAddress(String address) {
        for (DeviceModel model : foundDevices) {
            if (model.getDeviceAddress().equalsIgnoreCase(address)) {
                return model;
            }
        }
        return null;
    }

    /** The found model for this address, else the connected one; null when in neither list. */
    public DeviceModel getFoundOrConnectedDevice(String address) {
        DeviceModel model = getFoundDeviceByAddress(address);
        return model != null ? model : getConnectedDevice(address);
    }

    public int getFoundDevicesCount() {
        return foundDevices.size();
    }

    /** Keeps only the connected recorders before a new search fills the list again. */
    public void clearNotConnectedFromFoundDevices() {
        for (DeviceModel model : foundDevices) {
            if (!model.isConnected()) {
                foundDevices.remove(model);
            }
        }
    }

    /* -------------------------- connected devices -------------------------- */

    public void addConnectedDevice(DeviceModel model) {
        connectedDevices.put(model.getDeviceAddress(), model);
        lastConnectedDevice = model;
    }

    public Map<String, DeviceModel> getConnectedDevices() {
        return connectedDevices;
    }

    public DeviceModel getConnectedDevice(String address) {
        return address == null ? null : connectedDevices.get(address);
    }

    public int getConnectedDeviceNum() {
        return connectedDevices.size();
    }

    public String[] getConnectedDevicesAddresses() {
        return connectedDevices.keySet().toArray(new String[0]);
    }

    /**
     * The connected recorder the single-device screens act on. With none connected, the last one
     * that was (its isConnected() false), so callers show "please connect first"; null only before
     * any recorder has connected.
     */
    public DeviceModel getSingleConnectedDevice() {
        Iterator<DeviceModel> models = connectedDevices.values().iterator();
        return models.hasNext() ? models.next() : lastConnectedDevice;
    }

    public String getSingleConnectedDeviceAddress() {
        DeviceModel model = getSingleConnectedDevice();
        return model != null ? model.getDeviceAddress() : null;
    }

    public void removeConnectedDevice(String address) {
        connectedDevices.remove(address);
    }

    public boolean multiMode() {
        return connectedDevices.size() > 1;
    }

    /** Drops the recorders whose link the service no longer holds. */
    public void clearNotConnectedFromConnectedDevices(IDeviceCommand service) {
        if (service == null) {
            return;
        }
        for (String address : new ArrayList<String>(connectedDevices.keySet())) {
            try {
                if (!service.isDeviceConnected(address)) {
                    connectedDevices.remove(address).setConnected(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopScanIfScanning(IDeviceCommand service) {
        if (service != null) {
            try {
                service.stopScan();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a status reply on the recorder's model, keeping the battery level (which the status
     * reply lacks), and fills the recording status from it: the recording flag and, while it
     * records, the seconds the recorder has been recording, as read now.
     */
    public void handleSetStatus(String address, StatusDataModel status) {
        if (status == null) {
            return;
        }
        DeviceModel model = getFoundOrConnectedDevice(address);
        if (model != null) {
            if (model.getStatusDataModel() != null) {
                status.setBatteryLevel(model.getStatusDataModel().getBatteryLevel());
            }
            model.setStatusDataModel(status);
        }
        boolean recordOn = status.getRecordingOnOff() == CommandUtils.signedByteToInt(
                CommandConstants.GetStatusCommand.GET_STATUS_FROM_DEVICE_RECORD_ON_VALUE);
        recordingStatusModel.setRecordOn(recordOn);
        recordingStatusModel.setSecondsFromStartRecording(status.getTime());
        recordingStatusModel.setFetchingTime(SystemClock.elapsedRealtime());
        // Only a recording's seconds set the record screen's timer; an idle reply leaves none behind.
        recordingStatusModel.setTimeFetched(recordOn);
    }

    public RecordingStatusModel getRecordingStatusModel() {
        return recordingStatusModel;
    }

    public boolean isStreamingEnabled() {
        return streamingEnabled;
    }

    public void setStreamingEnabled(boolean streamingEnabled) {
        this.streamingEnabled = streamingEnabled;
    }

    public int getSeekBarValue() {
        return seekBarValue;
    }

    public void setSeekBarValue(int seekBarValue) {
        this.seekBarValue = seekBarValue;
    }
}
