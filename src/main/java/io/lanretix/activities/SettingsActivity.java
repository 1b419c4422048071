/*
 * Android settings screen for one connected BLE recording device. It shows the device's settings
 * and lets the user change them. onCreate looks up the views, attaches the listeners and binds to
 * DeviceService. Once the binding arrives, sendInitialCommands asks the device in the background
 * for its battery level, settings and remaining space. The replies come back as characteristic
 * broadcasts and go from CharacteristicChangedReceiver through getCharacteristicValue and
 * parseCommand to setters. These store the values in the BluetoothSingleton models and update the
 * views. Receivers exist only between onStart and onStop, and the service binding is released in
 * onDestroy.
 */
package io.lanretix.activities;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.lanretix.R;
import io.lanretix.abstracts.interfaces.TrackNumberingListener;
import io.lanretix.activities.heplers.SettingsActivityHelper;
import io.lanretix.controllers.ApplicationRunController;
import io.lanretix.controllers.MenuBarController;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.BroadcastController;
import io.lanretix.sdk.bluetooth_ble.DeviceService;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.bluetooth_ble.receivers.CharacteristicReceiver;
import io.lanretix.sdk.commands.CommandBuilder;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandController;
import io.lanretix.sdk.commands.CommandUtils;
import io.lanretix.sdk.model.CommandModel;
import io.lanretix.sdk.model.DeviceModel;
import io.lanretix.sdk.model.SettingsDataModel;
import io.lanretix.sdk.model.StatusDataModel;
import io.lanretix.sdk.utils.MathUtils;
import io.lanretix.utils.DialogUtils;
import io.lanretix.utils.SettingsDialogs;
import io.lanretix.utils.Utils;

import java.util.concurrent.TimeUnit;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";
    /**
     * Stays null until DeviceServiceConnection.onServiceConnected and is set back to null on
     * disconnect. Click handlers pass it on unchanged, so the dialogs and helpers can receive
     * null; only sendInputGainValueToDevice and sendInitialCommands check it here.
     */
    public IDeviceCommand mService;
    private LinearLayout recModeLayout, filterRateLayout, sampleRateLayout, timeRemainingLayout, versionLayout, changeDeviceNameLayout, batteryLevelLayout, turnOffLayout, setIdleTimeoutLayout, trackNumberingLayout, handsFreeProfileLayout;
    private TextView recModeTextView, sampleRateTextView, filterTextView, tvDeviceName, tvScreenName, tvTimeRemaining, tvFirmwareVersion, tvBatteryLevel, tvDeviceNameChangeName, tvIdleTimeout, tvTrackNumbering;
    private ImageView ivSettingsButton, ivRecordButton;
    private Switch autoGainSwitch, turnOffDeviceSwitch, handsFreeProfileSwitch, autoLedsOffSwitch;
    private LinearLayout llClickBlocker;
    private MenuBarController menuBarController;
    private Runnable recModClickBlockerRunnable;
    private Runnable sampleRateClickBlockerRunnable;
    /**
     * setValuesFromDevice fills these and showValuesOnUI reads them. gainTypeStr holds "0" for
     * manual or "1" for auto. sampleRateStr holds an index into the sample_rate_choose array: "0"
     * for 48 kHz, "1" for 96 kHz. All four stay empty until a settings reply has been parsed.
     */
    private String recModeStr = "", gainTypeStr = "", gainStr = "", sampleRateStr = "";
    private Handler sampleRateClickBlockerHandler = new Handler();
    private Handler recModeClickBlockerHandler = new Handler();
    /**
     * When true, the rec mode row listener ignores taps, including the vibration and the dialog.
     */
    private boolean toBlockRecModeClick = false;
    /**
     * When true, the sample rate row listener ignores taps in the same way.
     */
    private boolean toBlockSampleRateClick = false;
    private SettingsDialogs settingsDialogs;
    private SettingsActivityHelper settingsActivityHelper;
    /*Receivers*/
    protected ConnectionStateReceiver mConnectionStateReceiver;
    /**
     * Static, so it keeps the last hands-free state seen across new instances of this screen.
     * onCreate applies it before any settings reply arrives, so the rows that depend on it start
     * in the last known state.
     */
    private static boolean wasHfpEnabledBefore = false;
    protected DeviceServiceConnection mConnection;
    protected CharacteristicChangedReceiver mCharacteristicChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass first
        setContentView(R.layout.activity_settings);

        // Only redirects; the rest of onCreate still runs, so every view below is still looked up
        // and wired.
        Utils.startSearchActivityIfNotConnected(SettingsActivity.this);

        // Initialize Menu Bar Controller
        menuBarController = new MenuBarController(this);

        tvDeviceName = (TextView) findViewById(R.id.device_name);
        tvDeviceNameChangeName = (TextView) findViewById(R.id.tv_device_name_change_name);
        tvScreenName = (TextView) findViewById(R.id.tv_screen_name);
        filterRateLayout = (LinearLayout) findViewById(R.id.filter_chooser);

        recModeLayout = (LinearLayout) findViewById(R.id.ll_rec_mode);
        sampleRateLayout = (LinearLayout) findViewById(R.id.ll_sample_rate);
        timeRemainingLayout = (LinearLayout) findViewById(R.id.ll_time_remaining);
        batteryLevelLayout = (LinearLayout) findViewById(R.id.ll_battery_level);
        versionLayout = (LinearLayout) findViewById(R.id.ll_version);
        changeDeviceNameLayout = (LinearLayout) findViewById(R.id.ll_change_device_name_settings);

        //IMPLEMENTING MENU CATEGORY BUTTONS FROM MENU CATEGORIES
        handsFreeProfileLayout = (LinearLayout) findViewById(R.id.ll_hands_free_profile);
        turnOffLayout = (LinearLayout) findViewById(R.id.ll_turn_off);
        setIdleTimeoutLayout = (LinearLayout) findViewById(R.id.ll_set_idle_timeout);
        //END IMPLEMENTING MENU CATEGORY BUTTONS FROM MENU CATEGORIES

        recModeTextView = (TextView) findViewById(R.id.rec_mode_textview);
        sampleRateTextView = (TextView) findViewById(R.id.sample_rate_textview);
        filterTextView = (TextView) findViewById(R.id.filter_textview);
        tvTimeRemaining = (TextView) findViewById(R.id.tv_time_remaining_settings_activity);
        tvBatteryLevel = (TextView) findViewById(R.id.tv_battery_level_settings_activity);
        tvFirmwareVersion = (TextView) findViewById(R.id.tv_firmware_version_settings_activity);
        llClickBlocker = (LinearLayout) findViewById(R.id.ll_click_blocker_settings);
        autoGainSwitch = (Switch) findViewById(R.id.sw_auto_gain_settings_activity);
        turnOffDeviceSwitch = (Switch) findViewById(R.id.sw_turn_off_settings_activity);
        handsFreeProfileSwitch = (Switch) findViewById(R.id.sw_hands_free_profile_settings_activity);
        autoLedsOffSwitch = (Switch) findViewById(R.id.sw_auto_leds_settings_activity);

        ivSettingsButton = (ImageView) findViewById(R.id.settings_button);
        ivRecordButton = (ImageView) findViewById(R.id.record_button);

        tvIdleTimeout = (TextView) findViewById(R.id.tv_idle_timeout_settings_activity);
        tvTrackNumbering = (TextView) findViewById(R.id.tv_track_numbering_settings_activity);

        trackNumberingLayout = (LinearLayout) findViewById(R.id.ll_track_numbering);

        // Must come after every findViewById above, because it dereferences the layouts and
        // switches at once. settingsDialogs, settingsActivityHelper and mService are only read
        // when a click happens, so they may be assigned later.
        setOnClickListeners();

        settingsDialogs = new SettingsDialogs(this);
        // The hands-free checked-change listener is already attached at this point, so the
        // setChecked inside handleHfpEnableChange can also trigger it.
        handleHfpEnableChange(wasHfpEnabledBefore);
        // Binding is asynchronous; the device queries start only from onServiceConnected, not from
        // here.
        initializeDeviceService();
        settingsActivityHelper = new SettingsActivityHelper(this);
    }

    //get service
    private void initializeDeviceService() {
        mConnection = new DeviceServiceConnection();
        Intent i = new Intent(this, DeviceService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. When bound is false, no
        // onServiceConnected callback arrives and mService stays null.
        boolean bound = bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "initService() bound with " + bound);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Set receivers
        /* CONNECTION STATE CHANGED RECEIVER*/
        mConnectionStateReceiver = new SettingsActivity.ConnectionStateReceiver();
        // A new receiver instance is created on each onStart and unregistered in onStop, so
        // broadcasts are handled only while the screen is started.
        addReceiver(mConnectionStateReceiver, DeviceService.ACTION_CONNECTION_STATE);
        /* CHARACTERISTIC CHANGED RECEIVER*/
        mCharacteristicChangedReceiver = new SettingsActivity.CharacteristicChangedReceiver();
        addReceiver(mCharacteristicChangedReceiver, DeviceService.ACTION_CHARACTERISTIC_CHANGED);
    }

    /**
     * Builds a filter with exactly one action per receiver.
     */
    protected void addReceiver(BroadcastReceiver mReceiver, String action) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped while the service is not bound yet; onServiceConnected runs the same cleanup and
        // connection check itself.
        if (mService != null) {
            //clear devices that are no longer connected
            BluetoothSingleton.getInstance().clearNotConnectedFromConnectedDevices(mService);
            Utils.startSearchActivityIfNotConnected(SettingsActivity.this);
        }

        //if recording block click
        llClickBlocker.setVisibility(BluetoothSingleton.getInstance().getRecordingStatusModel().isRecordOn() ? View.VISIBLE : View.GONE);

        // Guards against having no single connected device, which would otherwise leave the name
        // labels unset.
        if (BluetoothSingleton.getInstance().getSingleConnectedDevice() != null) {
            tvDeviceName.setText(BluetoothSingleton.getInstance().getSingleConnectedDevice().getDeviceName());
            tvDeviceNameChangeName.setText(BluetoothSingleton.getInstance().getSingleConnectedDevice().getDeviceName());
        }

        tvScreenName.setText(R.string.settings_screen_name);

        // Refreshes the bottom buttons on each resume, because the device count may have changed
        // while the screen was hidden.
        setEnableStateOfBottomButtons(BluetoothSingleton.getInstance().getConnectedDeviceNum());

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Remove receivers
        unregisterReceiver(mConnectionStateReceiver);
        // Unregisters the instances registered in the matching onStart.
        unregisterReceiver(mCharacteristicChangedReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unbindService throws IllegalArgumentException if the connection is not registered.
            // The catch keeps onDestroy from crashing in that case.
            unbindService(mConnection);
        } catch (Exception e){
            Log.e("Error in unbind", e.getMessage());
        }

    }

    /**
     * super.onBackPressed is not called, so this method does not finish the activity by itself;
     * ApplicationRunController decides what back does.
     */
    @Override
    public void onBackPressed() {
        //handle the back press in the application run controller
        ApplicationRunController.instance().handleBackPress(this);
    }

    public TextView getRecModeTextView() {
        return recModeTextView;
    }

    public TextView getSampleRateTextView() {
        return sampleRateTextView;
    }

    public TextView getFilterTextView() {
        return filterTextView;
    }



    public void setOnClickListeners() {
        // Captured as final so that the anonymous listeners below can use it for tap feedback.
        final Vibrator vibratorFinal = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        recModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ignore the click while rec mode clicks are blocked
                if (!toBlockRecModeClick) {
                    vibratorFinal.vibrate(Utils.VIBRATION_DURATION);
                    settingsDialogs.settingsDialogRecMode();
                }

            }
        });

        autoGainSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mService may still be null here; the helper receives it as is.
                settingsActivityHelper.handleAutoGainSwitchClick(autoGainSwitch, mService);

            }
        });

        sampleRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ignore the click while sample rate clicks are blocked
                if (!toBlockSampleRateClick) {
                    vibratorFinal.vibrate(Utils.VIBRATION_DURATION);
                    settingsDialogs.settingsDialogSampleRate();
                }

            }
        });

        filterRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibratorFinal.vibrate(Utils.VIBRATION_DURATION);
                settingsDialogs.settingsDialogFilter(R.array.filter_choose);
            }
        });

        changeDeviceNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibratorFinal.vibrate(Utils.VIBRATION_DURATION);
                DialogUtils.changeDeviceNameDialog(SettingsActivity.this, mService);
            }
        });

        /*HFP CHANGE SWITCH SETTINGS*/
        handsFreeProfileSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only opens the instruction dialog. The label follows the checked state
                // through the listener below.
                DialogUtils.showHfpInstructionDialog(SettingsActivity.this, mService, handsFreeProfileSwitch);
            }
        });
        // Runs both for user toggles and for setChecked calls from handleHfpEnableChange, so the
        // On/Off text always matches the checked state.
        handsFreeProfileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showHandsFreeProfileSwitchText(handsFreeProfileSwitch, isChecked);
            }
        });

        autoLedsOffSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Switch toggles before its click listener runs, so isChecked is already the new
                // state. The same value is sent to the device and used for the label.
                CommandController.sendLedsAutoOffCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), autoLedsOffSwitch.isChecked(), mService);
                autoLedsOffSwitch.setText(autoLedsOffSwitch.isChecked() ? getString(R.string.on_settings_activity) : getString(R.string.off_settings_activity));

            }
        });


        // Set before the checked-change listener below is attached, so this initial check does not
        // run that listener.
        turnOffDeviceSwitch.setChecked(true);

        turnOffDeviceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the switch and the click blocker so it can change them
                // depending on the user's answer.
                DialogUtils.turnOffDeviceDialog(SettingsActivity.this, mService, turnOffDeviceSwitch, llClickBlocker);
            }
        });

        turnOffDeviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the label in step with the checked state, whether the change came from the
                // user or from the dialog.
                if (isChecked) {
                    turnOffDeviceSwitch.setText(getResources().getString(R.string.on_settings_activity));

                } else {
                    turnOffDeviceSwitch.setText(getResources().getString(R.string.off_settings_activity));
                }
            }
        });

        setIdleTimeoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives tvIdleTimeout so it can update the label itself after a
                // choice.
                settingsDialogs.showIdleTimeoutDialog(SettingsActivity.this, tvIdleTimeout, mService);
            }
        });

        trackNumberingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener writes the chosen value to the label and to the stored settings
                // model. The screen then shows the new value without waiting for a new settings
                // reply.
                settingsDialogs.showTrackNumberingDialog(SettingsActivity.this, BluetoothSingleton.getInstance().getSingleConnectedDevice().getSettingsDataModel(), mService, new TrackNumberingListener() {
                    @Override
                    public void onTrackNumberingChanged(int trackNumberingValue) {
                        tvTrackNumbering.setText(Utils.getFormattedTrackNumberingText(trackNumberingValue));
                        BluetoothSingleton.getInstance().getSingleConnectedDevice().getSettingsDataModel().setTrackNumbering(trackNumberingValue);
                    }
                });
            }
        });

    }

    private void sendInputGainValueToDevice(SeekBar seekBar) {
        // Converts the slider position back to the device's gain scale with reverseInputGainValue.
        // The cast keeps only the low 8 bits.
        byte seekBarValue = (byte) MathUtils.reverseInputGainValue(seekBar.getProgress());
        byte[] value = new byte[1];
        value[0] = seekBarValue;
        // The command is sent only when the service is bound and the single device reports itself
        // connected; otherwise the user gets a "please connect" toast.
        if (mService != null) {
            if (BluetoothSingleton.getInstance().getSingleConnectedDevice().isConnected()) {
                CommandController.sendInputGainManualValueCommand(BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress(), value, mService);
            } else {
                Utils.toast(getApplicationContext(), getResources().getString(R.string.please_connect_first));
            }

        } else {
            Utils.toast(getApplicationContext(), getResources().getString(R.string.please_connect_first));
        }
    }

    private void showValuesOnUI() {
        // Refreshes the string fields from the stored model first; the views below are written
        // from those strings.
        setValuesFromDevice();
        SettingsDataModel settingsDataModel = BluetoothSingleton.getInstance().getSingleConnectedDevice().getSettingsDataModel();
        if (settingsDataModel != null) {
            /*REC MODE ON UI*/
            recModeTextView.setText(recModeStr);
            /*INPUT GAIN AUTOMATIC/MANUAL ON UI*/
            if (gainTypeStr.equals("1")) {
                autoGainSwitch.setChecked(true);
                autoGainSwitch.setText(getResources().getString(R.string.on_settings_activity));

            } else if (gainTypeStr.equals("0")) {
                autoGainSwitch.setChecked(false);
                autoGainSwitch.setText(getResources().getString(R.string.off_settings_activity));
            }

            /*SAMPLE RATE ON UI*/
            int itemIndexSampleRate = Integer.parseInt(sampleRateStr);
            String textSampleRate = getResources().getStringArray(R.array.sample_rate_choose)[itemIndexSampleRate];
            sampleRateTextView.setText(textSampleRate);

            /*HANDS FREE PROFILE ON UI*/
            wasHfpEnabledBefore = (settingsDataModel.getBuzzerOnOff() == CommandUtils.signedByteToInt(CommandConstants.HandsFreeProfileCommand.HANDS_FREE_PROFILE_ON[0]));
            handleHfpEnableChange(wasHfpEnabledBefore);

            /*LEDS AUTO OFF ON UI*/
            if (settingsDataModel.getLedsAutoOff() == CommandUtils.signedByteToInt(CommandConstants.LedsAutoOffCommand.LEDS_AUTO_OFF[0])) {
                autoLedsOffSwitch.setText(getResources().getString(R.string.on_settings_activity));
                autoLedsOffSwitch.setChecked(true);
            } else {
                autoLedsOffSwitch.setText(getResources().getString(R.string.off_settings_activity));
                autoLedsOffSwitch.setChecked(false);
            }

            /*DEVICE IDLE TIMEOUT ON UI*/
            if (settingsDataModel.getIdleTimeout() == CommandConstants.SetIdleTimeoutCommand.SET_IDLE_TIMEOUT_OFF[0]) {
                tvIdleTimeout.setText(getString(R.string.off_settings_activity));
            } else {
                tvIdleTimeout.setText(String.format(getString(R.string.settings_idle_timeout_minutes), settingsDataModel.getIdleTimeout()));
            }

            /*TRACK NUMBERING ON UI*/
            tvTrackNumbering.setText(Utils.getFormattedTrackNumberingText(settingsDataModel.getTrackNumbering()));

        }

    }

    /**
     * Turns the stored device codes into the strings used by showValuesOnUI. A code matching no
     * constant leaves the previous string in place, so a stale value can remain shown.
     */
    private void setValuesFromDevice() {
        SettingsDataModel settingsModel = BluetoothSingleton.getInstance().getSingleConnectedDevice().getSettingsDataModel();
        if (settingsModel != null) {
            /*REC MODE RESPONSE HANDLING*/
            int recModeInt = settingsModel.getRecordingMode();
            // Each device code byte goes through signedByteToInt before the comparison, matching
            // how the model holds these values as ints.
            if (recModeInt == CommandUtils.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_MONO[0])) {
                recModeStr = getResources().getString(R.string.rec_mode_mono);
            } else if (recModeInt == CommandUtils.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_STEREO[0])) {
                recModeStr = getResources().getString(R.string.rec_mode_stereo);
            } else if (recModeInt == CommandUtils.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_6DB[0])) {
                recModeStr = getResources().getString(R.string.rec_mode_dual_mono_6db_extended);
            } else if (recModeInt == CommandUtils.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_9DB[0])) {
                recModeStr = getResources().getString(R.string.rec_mode_dual_mono_9db_extended);
            } else if (recModeInt == CommandUtils.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_12DB[0])) {
                recModeStr = getResources().getString(R.string.rec_mode_dual_mono_12db_extended);
            } else if (recModeInt == CommandUtils.signedByteToInt(CommandConstants.RecModeCommand.REC_MODE_DATA_MS[0])) {
                recModeStr = getResources().getString(R.string.rec_mode_MS);
            }

            /*INPUT GAIN AUTO/MANUAL RESPONSE HANDLING*/
            int gainTypeInt = settingsModel.getInputGainType();
            if (gainTypeInt == CommandUtils.signedByteToInt(CommandConstants.AutoGainCommand.INPUT_GAIN_AUTO_VALUE_OFF)) {
                gainTypeStr = "0";
            } else if (gainTypeInt == CommandUtils.signedByteToInt(CommandConstants.AutoGainCommand.INPUT_GAIN_AUTO_VALUE_ON)) {
                gainTypeStr = "1";
            }
            /*INPUT GAIN VALUE RESPONSE HANDLING*/
            int gainInt = MathUtils.reverseInputGainValue(settingsModel.getInputGainManualValue());
            gainStr = String.valueOf(gainInt);

            /*SAMPLE RATE RESPONSE HANDLING*/
            int sampleRateInt = settingsModel.getSampleRate();
            if (sampleRateInt == CommandUtils.signedByteToInt(CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_48KHZ[0])) {
                sampleRateStr = "0";
            } else if (sampleRateInt == CommandUtils.signedByteToInt(CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_96KHZ[0])) {
                sampleRateStr = "1";
            }
        }

    }

    //convert KBytes to seconds
    private int convertRemainingSpaceToRemainingTime(int remainingSpaceInKiloBytes, double modeMultiplier, int frequency) {
        //frequency = 48000 or 96000
        int bytesInSample = 3, bytesInKiloByte = 1000;
        //remaining_time_secs = remaining_space_KB * ((1000 * mode_multiplier)/(Freq_Samples_Per_Sec * Bytes_in_sample))
        double remainingTime = (remainingSpaceInKiloBytes * (bytesInKiloByte * modeMultiplier) / (frequency * bytesInSample));
        // The formula uses double arithmetic, so no int overflow occurs, and the cast truncates
        // toward zero. Example: 1,440,000 KB in stereo (multiplier 0.5) at 48000 Hz gives
        // 1,440,000 × 500 / 144,000 = 5000 seconds.
        return (int) remainingTime;
    }

    //return mode multiplier (mono = 1, otherwise 0.5)
    private double getModeMultiplier(int recMode) {
        double modeMultiplier;
        // Compares with the raw mono byte, without signedByteToInt. Every other mode, including
        // codes that match no constant, uses 0.5, which halves the remaining time.
        if (recMode == CommandConstants.RecModeCommand.REC_MODE_DATA_MONO[0]) {
            modeMultiplier = 1;
        } else {
            modeMultiplier = 0.5;
        }
        return modeMultiplier;
    }

    //convert seconds to hh:mm:ss
    private String getTimeInHoursMinutesSeconds(int inputSeconds) {
        // Example: 5000 seconds gives 1 hour, 83 − 60 = 23 minutes and 5000 − 83 × 60 = 20
        // seconds, shown as "01:23:20". Hours are not capped, so 100 hours or more prints three
        // digits.
        long hours = TimeUnit.SECONDS.toHours(inputSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(inputSeconds) - (TimeUnit.SECONDS.toHours(inputSeconds) * 60);
        long seconds = TimeUnit.SECONDS.toSeconds(inputSeconds) - (TimeUnit.SECONDS.toMinutes(inputSeconds) * 60);
        String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        return time;
    }

    //CONNECTION STATE RECEIVER
    public class ConnectionStateReceiver extends io.lanretix.sdk.bluetooth_ble.receivers.ConnectionStateReceiver {
        //Called when device connection state changed
        @Override
        public void onConnectionState(String address, int state) {

            // The shared controller updates the device lists first, so the count read below
            // already reflects this change.
            BroadcastController.getInstance().handleDeviceStateChange(address, state, mService);

            // Warns only when the last device has gone; the bottom buttons are refreshed in every
            // case.
            if (BluetoothSingleton.getInstance().getConnectedDeviceNum() == 0) {
                Toast.makeText(SettingsActivity.this, R.string.all_devices_disconnected, Toast.LENGTH_SHORT).show();
            }

            setEnableStateOfBottomButtons(BluetoothSingleton.getInstance().getConnectedDeviceNum());
        }
    }

    public class CharacteristicChangedReceiver extends CharacteristicReceiver {
        //Called on characteristics change
        @Override
        public void onCharacteristic(String deviceAdress, BluetoothGattService service, BluetoothGattCharacteristic ch,
                                     byte[] chValue, int state) {
            // Only the address and the characteristic are used; chValue and state are ignored, and
            // the value is read again from the characteristic.
            getCharacteristicValue(deviceAdress, ch);
        }
    }

    //GET THE VALUE FROM THE CHARACTERISTIC
    public void getCharacteristicValue(String deviceAdress, BluetoothGattCharacteristic characteristic) {
        // The raw bytes are split into a command id and a data payload, which parseCommand
        // dispatches on.
        CommandModel commandModel = CommandBuilder.inputCommandParser(characteristic.getValue());
        parseCommand(deviceAdress, commandModel);
    }

    public void parseCommand(String address, CommandModel commandModel) {
        // Only the listed command ids are handled; any other reply falls into the default case and
        // is ignored. Button lock is matched on BUTTON_LOCK_CMD, not on a RESPONSE_ constant.
        switch (commandModel.getCmd()) {
            case CommandConstants.GetSettingsCommand.RESPONSE_GET_SETTINGS_FROM_DEVICE_CMD:
                Log.d(TAG, "GET_SETTINGS_FROM_DEVICE_CMD");
                byte[] dataBytes = commandModel.getData();
                setSettings(address, dataBytes);
                break;

            case CommandConstants.RemainingSpaceCommand.RESPONSE_REMAINING_SPACE_CMD:
                Log.d(TAG, "RESPONSE_REMAINING_SPACE_CMD");
                byte[] remainingSpaceData = commandModel.getData();
                setRemainingSpace(address, remainingSpaceData);
                break;

            case CommandConstants.BatteryLevelCommand.RESPONSE_BATTERY_LEVEL_CMD:
                Log.d(TAG, "RESPONSE_BATTERY_LEVEL_CMD");
                byte[] batteryLevelData = commandModel.getData();
                setBatteryLevel(address, batteryLevelData);
                break;

            case CommandConstants.RecordOnCommand.RESPONSE_START_RECORDING_CMD:
                Log.d(TAG, "RESPONSE_START_RECORDING_CMD");
                setStartRecording();
                break;

            case CommandConstants.RecordOffCommand.RESPONSE_STOP_RECORDING_CMD:
                Log.d(TAG, "RESPONSE_STOP_RECORDING_CMD");
                setStopRecording();
                break;

            case CommandConstants.ButtonLockCommand.BUTTON_LOCK_CMD:
                Log.d(TAG, "RESPONSE_BUTTON_LOCK_CMD");
                byte[] buttonLockData = commandModel.getData();
                setButtonLockOnOff(buttonLockData);
                break;

            default:
                break;
        }
    }

    private void setButtonLockOnOff(byte[] buttonLockData) {
        // Only one-byte payloads are handled; any other length leaves the lock state unchanged.
        // Any byte other than the ON value counts as unlocked.
        if (buttonLockData.length == 1) {
            if (buttonLockData[0] == CommandConstants.ButtonLockCommand.BUTTON_LOCK_ON[0]) { //button lock ON
                BluetoothSingleton.getInstance().getSingleConnectedDevice().getStatusDataModel().setIsButtonLocked(true);
            } else { //button lock OFF
                BluetoothSingleton.getInstance().getSingleConnectedDevice().getStatusDataModel().setIsButtonLocked(false);
            }
        }
    }

    public void setSettings(String deviceAdress, byte[] dataBytes) {
        // An empty payload is ignored. When parsing returns null, the stored model is left as it
        // was.
        if (dataBytes.length != 0) {

            SettingsDataModel settingsModel = CommandUtils.parseToSettingsDataModel(dataBytes);
            if (settingsModel != null) {
                // Clamps a manual gain above MAX_INPUT_GAIN_VALUE down to the maximum before it is
                // stored, so later conversions stay in range.
                if (settingsModel.getInputGainManualValue() > MathUtils.MAX_INPUT_GAIN_VALUE) {
                    settingsModel.setInputGainManualValue(MathUtils.MAX_INPUT_GAIN_VALUE);
                }
                // Must be stored before showValuesOnUI, because that method reads the model back
                // from BluetoothSingleton rather than taking it as an argument.
                BluetoothSingleton.getInstance().getSingleConnectedDevice().setSettingsDataModel(settingsModel);

                showValuesOnUI();
                // Publishes the clamped gain on the slider scale, so a slider shown elsewhere
                // starts from the device's value.
                BluetoothSingleton.getInstance().setSeekBarValue(MathUtils.reverseInputGainValue(settingsModel.getInputGainManualValue()));

            }
        }
    }

    public void setRemainingSpace(String deviceAdress, byte[] dataBytes) {
        // The conversion needs the recording mode and sample rate from the stored settings. A
        // remaining-space reply that arrives before any settings reply is therefore dropped.
        if (dataBytes.length != 0) {

            SettingsDataModel settingsModel = BluetoothSingleton.getInstance().getSingleConnectedDevice().getSettingsDataModel();
            if (settingsModel != null) {
                //Remaining Space is 3 bytes
                int remainingSpaceInKiloBytes = CommandUtils.threeBytesToInt(dataBytes[2], dataBytes[1], dataBytes[0]);
                double modeMultiplier = getModeMultiplier(settingsModel.getRecordingMode());
                // 48 kHz is kept when the stored sample rate matches neither constant.
                int frequency = 48000; //default value
                if (settingsModel.getSampleRate() == CommandUtils.signedByteToInt(CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_48KHZ[0])) {
                    frequency = 48000;
                } else if (settingsModel.getSampleRate() == CommandUtils.signedByteToInt(CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_96KHZ[0])) {
                    frequency = 96000;
                }

                //KBytes
                int remainingTimeInSeconds = convertRemainingSpaceToRemainingTime(remainingSpaceInKiloBytes, modeMultiplier, frequency);
                //hh:mm:ss
                tvTimeRemaining.setText(getTimeInHoursMinutesSeconds(remainingTimeInSeconds));

            }

        }
    }

    //This method stores and shows the battery level reported by the device
    public void setBatteryLevel(String addressField, byte[] dataBytes) {
        if (dataBytes.length != 0) {
            // The level comes from the first byte and is stored on the device found by this
            // address (or, missing from the found list, the connected one with it), not on the
            // single connected device.
            int batteryLevel = CommandUtils.signedByteToInt(dataBytes[0]);
            DeviceModel device = BluetoothSingleton.getInstance().getFoundOrConnectedDevice(addressField);
            StatusDataModel statusDataModel = device != null ? device.getStatusDataModel() : null;
            if (statusDataModel != null) {
                statusDataModel.setBatteryLevel(batteryLevel);
                // Shows the level followed by " %", for example "85 %".
                tvBatteryLevel.setText(String.valueOf(batteryLevel) + " %");
            }

        }
    }

    public void setStartRecording() {
        // The flag stored here is what onResume reads to decide whether the click blocker is
        // visible.
        BluetoothSingleton.getInstance().getRecordingStatusModel().setRecordOn(true);
        // elapsedRealtime goes on during deep sleep, so a duration measured from this start value
        // includes time the phone slept.
        BluetoothSingleton.getInstance().getRecordingStatusModel().setStartTime(SystemClock.elapsedRealtime());
    }

    public void setStopRecording() {
        // Only clears the flag; the start time set in setStartRecording is left as it was.
        BluetoothSingleton.getInstance().getRecordingStatusModel().setRecordOn(false);
    }

    public IDeviceCommand getService() {
        return mService;
    }

    private void setEnableStateOfBottomButtons(int numberOfConnectedDevices) {
        boolean disableButtons = true;
        if (disableButtons) {

            // With 0 devices both buttons are dimmed and disabled. With 1 device both are enabled.
            // With more than 1, only Record is enabled and Settings is disabled. A negative count
            // changes nothing.
            if (numberOfConnectedDevices == 0) {
                ivRecordButton.setEnabled(false);
                ivRecordButton.setAlpha(0.5f);
                ivSettingsButton.setEnabled(false);
                ivSettingsButton.setAlpha(0.5f);
            } else if (numberOfConnectedDevices == 1) {
                ivRecordButton.setEnabled(true);
                ivRecordButton.setAlpha(1.0f);
                ivSettingsButton.setEnabled(true);
                ivSettingsButton.setAlpha(1.0f);
            } else if (numberOfConnectedDevices > 1) {
                ivRecordButton.setEnabled(true);
                ivRecordButton.setAlpha(1.0f);
                ivSettingsButton.setEnabled(false);
                ivSettingsButton.setAlpha(0.5f);
            }
        }

    }

    /**
     * With hands-free enabled, the rec mode, sample rate and time remaining rows are hidden; with
     * it disabled, they are visible again.
     */
    private void handleHfpEnableChange(boolean isHandsFreeProfileEnabled) {

        handsFreeProfileSwitch.setChecked(isHandsFreeProfileEnabled);
        showHandsFreeProfileSwitchText(handsFreeProfileSwitch, isHandsFreeProfileEnabled);
        recModeLayout.setVisibility(isHandsFreeProfileEnabled ? View.GONE : View.VISIBLE);
        sampleRateLayout.setVisibility(isHandsFreeProfileEnabled ? View.GONE : View.VISIBLE);
        timeRemainingLayout.setVisibility(isHandsFreeProfileEnabled ? View.GONE : View.VISIBLE);

    }

    /**
     * The parameter shadows the field with the same name; the switch that is passed in is the one
     * relabelled.
     */
    private void showHandsFreeProfileSwitchText(Switch handsFreeProfileSwitch, boolean isHandsFreeProfileEnabled) {
        if (isHandsFreeProfileEnabled) {
            handsFreeProfileSwitch.setText(getResources().getString(R.string.on_settings_activity));
        } else {
            handsFreeProfileSwitch.setText(getResources().getString(R.string.off_settings_activity));
        }

    }

    private class DeviceServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the binder into the IDeviceCommand proxy that every command call in this
            // screen uses.
            mService = IDeviceCommand.Stub.asInterface(service);
            // Stops any running scan and drops devices that are no longer connected. If none
            // remains, the connection check on the next line redirects to search.
            BluetoothSingleton.getInstance().stopScanIfScanning(mService);
            BluetoothSingleton.getInstance().clearNotConnectedFromConnectedDevices(mService);
            Utils.startSearchActivityIfNotConnected(SettingsActivity.this);
            Log.d(TAG, "onServiceConnected() connected");

            //send initial commands
            sendInitialCommands();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later clicks then pass null to the helpers, and the guarded paths show a "please
            // connect" toast instead.
            mService = null;
            Log.d(TAG, "onServiceDisconnected() disconnected");
        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR so the sleeps stay off the main thread and do not wait behind
     * other AsyncTasks.
     */
    public void sendInitialCommands() {
        //do it in background thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String address = BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress();
                // Called on the background thread; setFirmwareVersion posts its view change to the
                // UI thread.
                setFirmwareVersion();
                if (mService != null) {
                    //GET BATTERY LEVEL
                    CommandController.sendBatteryLevelCommand(address, mService);
                    //GET SETTINGS FROM DEVICE
                    Utils.sleep(Utils.SLEEP_LONG);
                    CommandController.sendSettingsFromDeviceCommand(address, mService);
                    //GET REMAINING SPACE FROM DEVICE
                    Utils.sleep(Utils.SLEEP_LONG);
                    CommandController.sendRemainingSpaceCommand(address, mService);

                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setFirmwareVersion() {
        if (BluetoothSingleton.getInstance().getSingleConnectedDevice() != null) {
            final int[] firmwareVersion = BluetoothSingleton.getInstance().getSingleConnectedDevice().getFirmwareVersion();
            // Needs exactly four entries but shows only the first three. For example, {2, 1, 7, 0}
            // is shown as "2.1.7".
            if (firmwareVersion != null && firmwareVersion.length == 4) {
                final String firmwareVersionStr = String.valueOf(firmwareVersion[0]) + "." +
                        String.valueOf(firmwareVersion[1]) + "." +
                        String.valueOf(firmwareVersion[2]);
                //Set last Firmware version
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvFirmwareVersion.setText(firmwareVersionStr);
                    }
                });
            }
        }
    }

}
