/*
 * Handles a change to the auto-gain switch in the settings screen. The switch's checked state
 * becomes the value "1" or "0". That value is sent through CommandController to the single
 * connected device, but only when a service is given and that device exists and reports itself
 * connected. Otherwise a "please connect first" toast is shown and the switch is flipped back.
 */
package io.lanretix.activities.heplers;

import android.widget.Switch;

import io.lanretix.R;
import io.lanretix.activities.SettingsActivity;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.commands.CommandController;
import io.lanretix.utils.Utils;

public class SettingsActivityHelper {

    private SettingsActivity settingsActivity;

    public SettingsActivityHelper(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    public void handleAutoGainSwitchClick(Switch mSwitchAutoGain, IDeviceCommand mService) {

        // Captures the switch state on entry; it is inverted below when no command goes out, so
        // that the label matches the switch after it is reverted.
        boolean isPreviouslyPressed = mSwitchAutoGain.isChecked();
        String inputGainType = mSwitchAutoGain.isChecked() ? "1" : "0";
        boolean toSendCommand = false;

        // Both a missing service and a missing device take the same toast path as a device that is
        // present but not connected.
        if(mService != null && BluetoothSingleton.getInstance().getSingleConnectedDevice() != null) {
            if(BluetoothSingleton.getInstance().getSingleConnectedDevice().isConnected()) {
                CommandController.sendInputGainTypeCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), inputGainType, mService);
                toSendCommand = true;
            }else {
                Utils.toast(settingsActivity.getApplicationContext(), settingsActivity.getResources().getString(R.string.please_connect_first));
            }
        }else {
            Utils.toast(settingsActivity.getApplicationContext(), settingsActivity.getResources().getString(R.string.please_connect_first));
        }

        // revert the switch when the command could not be sent
        if (!toSendCommand) {
            isPreviouslyPressed = !isPreviouslyPressed;
            mSwitchAutoGain.setChecked(isPreviouslyPressed);
        }

        // The label follows the final switch state: the ON text shows when a checked switch sent
        // its command, or when an unchecked switch was flipped back to checked.
        String labelText = isPreviouslyPressed ? settingsActivity.getResources().getString(R.string.on_settings_activity) : settingsActivity.getResources().getString(R.string.off_settings_activity);
        mSwitchAutoGain.setText(labelText);
    }

}
