/*
 * Runs a hands-free profile switch as a chain of callbacks. switchHfpMonitoringMode builds a
 * ProcessListener whose stages each call the next: send the switch command, disconnect the device,
 * optionally unpair it, optionally cycle Bluetooth off and on, then report to the caller's
 * ResultListener. Local boolean flags inside the stages decide whether a step runs or is skipped.
 * With the current values only the disconnect runs, so the whole chain completes synchronously on
 * the calling thread. The unpair and Bluetooth cycle steps would run on AsyncTask threads and
 * rejoin the chain on the main thread. The static connectedDeviceAddress carries the address from
 * the send stage to the unpair stage.
 */
package io.lanretix.sdk.bluetooth_classic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import io.lanretix.sdk.R;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.commands.CommandController;
import io.lanretix.sdk.utils.Utils;

import java.lang.reflect.Method;
import java.util.Set;

public class HfpMonitoringSwitchHelper {

    private static final String TAG = "HfpMonitoringSwitchHelp";

    /**
     * Captured after the switch command is sent and before disconnectDevice drops the device from
     * BluetoothSingleton, so the unpair stage still has the address. It is static, so overlapping
     * switches overwrite each other's value.
     */
    private static String connectedDeviceAddress = "";

    /**
     * Call on the main thread, because the stages show toasts directly. The result listener is
     * reached only through onFinishSwitch, which the chain calls with true whatever the earlier
     * stages reported.
     */
    public static void switchHfpMonitoringMode(
            Activity activity, IDeviceCommand mService,
            boolean toTurnOnHandsFreeProfile, ResultListener resultListener) {

        final ProcessListener processListener = new ProcessListener() {
            @Override
            public void onStartSwitch() {
                // Sends the on or off command to the single connected device, then moves straight
                // to the next stage without waiting for any reply.
                CommandController.sendHandsFreeProfileSwitchCommand(
                        BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), mService, toTurnOnHandsFreeProfile);
                onHfpSwitchCommandSent();
            }

            @Override
            public void onHfpSwitchCommandSent() {
                Toast.makeText(activity, R.string.hfp_monitoring_switch_commend_sent, Toast.LENGTH_SHORT).show();
                connectedDeviceAddress = BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress();
                // Set to true, so the device is always disconnected; the else branch would go
                // straight to the disconnected stage.
                boolean toDisconnectDevice = true;
                if (toDisconnectDevice) {
                    disconnectDevice(mService, this);
                } else {
                    onDeviceDisconnected();
                }

            }

            @Override
            public void onDeviceDisconnected() {
                Toast.makeText(activity, R.string.hfp_monitoring_device_disconnected, Toast.LENGTH_SHORT).show();
                // Set to false, so unpairDevice does not run and the chain continues with
                // isSuccess false.
                boolean toUnpairDevice = false;
                if (toUnpairDevice) {
                    unpairDevice(connectedDeviceAddress, this);
                } else {
                    onDeviceUnpaired(false);
                }
            }

            @Override
            public void onDeviceUnpaired(boolean isSuccess) {
                // Set to false, so the Bluetooth off and on cycle is skipped and the switch
                // finishes at once.
                boolean toTurnOffBluetooth = false;
                if (toTurnOffBluetooth) {
                    turnOffBluetooth(activity, this);
                } else {
                    onTurnOffBluetooth();
                }
            }

            @Override
            public void onTurnOffBluetooth() {
                // This is the only call to onFinishSwitch, and it passes true whatever the unpair
                // stage reported.
                onFinishSwitch(true);
            }

            @Override
            public void onFinishSwitch(boolean isSuccess) {
                resultListener.onFinishSwitch(isSuccess);
            }
        };

        processListener.onStartSwitch();

    }

    /**
     * Asks the service to drop the link, removes the local record of the device from
     * BluetoothSingleton if one exists, then hands control back to the chain. A RemoteException is
     * only printed, so the chain goes on as if the disconnect had worked.
     */
    private static void disconnectDevice(IDeviceCommand mService, ProcessListener processListener) {


        try {
            mService.disconnectDevice(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The address is looked up again here, and the check means removeConnectedDevice is only
        // called for an address that has an entry.
        if (BluetoothSingleton.getInstance().getConnectedDevice(
                BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress()) != null) {
            BluetoothSingleton.getInstance().removeConnectedDevice(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress());
        }

        processListener.onDeviceDisconnected();


    }

    /**
     * Searches the adapter's bonded devices on a pool thread for one whose address matches,
     * ignoring case, and removes its bond. The result reaches the listener from onPostExecute, on
     * the main thread; a null listener gets no callback.
     */
    public static void unpairDevice(final String connectedDeviceAddress, final ProcessListener processListener) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            boolean isDeviceUnpaired = false;

            @Override
            protected Void doInBackground(Void... params) {
                BluetoothAdapter mBluetoothAdapter = BluetoothSingleton.getInstance().getBluetoothAdapter();
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equalsIgnoreCase(connectedDeviceAddress)) {

                        Method m = null;
                        try {
                            // removeBond is looked up and invoked by reflection. Any exception,
                            // including the method not being found, is logged and leaves
                            // isDeviceUnpaired false.
                            m = device.getClass()
                                    .getMethod("removeBond", (Class[]) null);
                            m.invoke(device, (Object[]) null);
                            isDeviceUnpaired = true;
                        } catch (Exception e) {
                            Log.d(TAG, "failed to unbound device");
                        }

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (processListener != null) {
                    processListener.onDeviceUnpaired(isDeviceUnpaired);
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cycles Bluetooth off and back on: disable, a short sleep, enable, then a two-second sleep,
     * all on a pool thread. After that, onTurnOffBluetooth runs on the main thread.
     */
    private static void turnOffBluetooth(final Activity activity, final ProcessListener processListener) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Turn off Bluetooth
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through runOnUiThread because doInBackground runs off the main
                        // thread.
                        Toast.makeText(activity, R.string.hfp_monitoring_turning_off_bluetooth, Toast.LENGTH_SHORT).show();
                    }
                });

                BluetoothSingleton.getInstance().getBluetoothAdapter().disable();
                Utils.sleep(Utils.SLEEP_SHORT);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.hfp_monitoring_turning_on_bluetooth, Toast.LENGTH_SHORT).show();
                    }
                });

                BluetoothSingleton.getInstance().getBluetoothAdapter().enable();
                // Delays the callback by two seconds after enable() returns.
                Utils.sleep(2000);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                processListener.onTurnOffBluetooth();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The stages of a switch in calling order. Each implementation in switchHfpMonitoringMode
     * calls the next stage itself, so a single onStartSwitch call drives the whole sequence.
     */
    public interface ProcessListener {
        void onStartSwitch();

        void onHfpSwitchCommandSent();

        void onDeviceDisconnected();

        void onDeviceUnpaired(boolean isSuccess);

        void onTurnOffBluetooth();

        void onFinishSwitch(boolean isSuccess);
    }

    /**
     * Receives the outcome once the whole chain has run.
     */
    public interface ResultListener {
        void onFinishSwitch(boolean isSuccess);
    }

}
