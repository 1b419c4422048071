/*
 * Turns high-level recorder requests (start or stop recording, status and settings queries,
 * feature switches) into command byte arrays and writes each one to a device's command
 * characteristic through an IDeviceCommand service. Every public send method follows the same
 * path. It picks a command-name string and a payload and passes them to outputCommandChooser. The
 * chooser's switch routes the name to a private helper, which pairs one CommandConstants command
 * constant with the payload through CommandBuilder.buildCommand. sendCommand then writes the
 * result. The class has no fields, so nothing is shared between calls apart from the constant
 * arrays it passes along.
 */
package io.lanretix.sdk.commands;

import android.os.RemoteException;
import android.util.Log;

import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;

public class CommandController {

    /**
     * Every public send method ends here. The address picks the device, and the payload always
     * goes to the same service and characteristic UUID pair, so a new command type needs only a
     * new byte layout, not a new characteristic.
     */
    private static void sendCommand(IDeviceCommand service, String address, byte[] commandToSend) {
        try {
            // Control service UUID, then its command characteristic UUID
            service.writeCharacteristicByteArray(
                    address,
                    CommandConstants.LANRETIX_SERVICE_UUID,
                    CommandConstants.LANRETIX_CHARACTERISTIC_UUID,
                    commandToSend);
        } catch (RemoteException e) {
            // A failed remote write is only printed. The caller receives no error, and the array
            // variants below go on to the next address.
            e.printStackTrace();
        }

    }

    /********************************************************************************************************************
     * HIGH LEVEL START/STOP RECORDING COMMANDS
     ********************************************************************************************************************/
    public static void sendRecOFFCommand (String device, IDeviceCommand service) {

        // Stop-recording ignores the attribute and value arguments in the chooser, so the empty
        // string and null here only fill the parameter slots.
        byte[] getSendCommand =
                outputCommandChooser("RECORD_REC_OFF", "", null);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendRecOFFCommand (String[] device, IDeviceCommand service) {

        // The command is built once and the same array is written to every address. An empty
        // address array sends nothing, and a null one throws NullPointerException before any
        // write.
        byte[] getSendCommand =
                outputCommandChooser("RECORD_REC_OFF", "", null);

        for (int i = 0; i < device.length; i++) {
            sendCommand(service, device[i], getSendCommand);
        }

    }

    public static void sendRecONCommand (String device, IDeviceCommand service) {
        // The device receives the phone's clock at the moment of the call, converted by
        // CommandUtils into the payload of the start command.
        String currentDateTime = CommandUtils.getCurrentDateTime();
        byte[] dateTime = CommandUtils.convertDateToByteArray(currentDateTime);

        byte[] getSendCommand =
                outputCommandChooser("RECORD_REC_ON", "", dateTime);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendRecONCommand (String[] device, IDeviceCommand service) {
        // The timestamp is read once before the loop, so every device in the array gets the same
        // start time even if the writes take a while.
        String currentDateTime = CommandUtils.getCurrentDateTime();
        byte[] dateTime = CommandUtils.convertDateToByteArray(currentDateTime);

        byte[] getSendCommand =
                outputCommandChooser("RECORD_REC_ON", "", dateTime);

        for (int i = 0; i < device.length; i++) {
            sendCommand(service, device[i], getSendCommand);
        }
    }

    /********************************************************************************************************************
     * HIGH LEVEL GET COMMANDS
     ********************************************************************************************************************/
    public static void sendFirmwareVersionCommand (String device, IDeviceCommand service) {

        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_FIRMWARE_VERSION", "", null);

        // Concatenating a byte array calls Object.toString, so the log shows the array's type and
        // identity hash rather than the command bytes.
        Log.d("Command", "SET FIRMWARE VERSION COMMAND:" + getSendCommand.toString());

        sendCommand(service, device, getSendCommand);

    }

    public static void sendBatteryLevelCommand (String device, IDeviceCommand service) {

        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_BATTERY_LEVEL", "", null);

        Log.d("Command", "SEND BATTERY LEVEL");

        sendCommand(service, device, getSendCommand);
    }

    public static void sendRemainingSpaceCommand (String device, IDeviceCommand service) {

        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_REMAINING_SPACE", "", null);

        Log.d("Command", "SEND REMAINING SPACE COMMAND");

        sendCommand(service, device, getSendCommand);
    }

    /**
     * Requests the full settings block. The overload below reuses the name to send any chooser
     * command with a string attribute.
     */
    public static void sendSettingsFromDeviceCommand (String device, IDeviceCommand service) {

        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_GET_SETTINGS", "", null);

        Log.d("Command", "SEND SETTINGS COMMAND:" + getSendCommand.toString());

        sendCommand(service, device, getSendCommand);
    }

    public static void sendSettingsFromDeviceCommand (String device, IDeviceCommand service,
                                                      String command, String settingsElement) {

        // This overload reaches the attribute-driven chooser cases (rec mode, input gain type,
        // sample rate, filter) that no other method in this class uses. An unmatched command or
        // attribute leaves the result null, and the toString call in the log line then throws
        // NullPointerException before anything is written.
        byte[] getSendCommand =
                outputCommandChooser(command, settingsElement, null);

        Log.d("Command", "SET SETTINGS COMMAND:" + getSendCommand.toString());

        sendCommand(service, device, getSendCommand);
    }

    public static void sendStatusFromDeviceCommand (String device, IDeviceCommand service) {

        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_GET_STATUS", "", null);

        Log.d("Command", "SET STATUS COMMAND:" + getSendCommand.toString());

        sendCommand(service, device, getSendCommand);
    }

    /********************************************************************************************************************
     * HIGH LEVEL SET COMMANDS
     ********************************************************************************************************************/
    public static void sendEnableVUMeterCommand(String device, IDeviceCommand service) {

        // Only the enable payload is sent from this class, and no method here sends a VU-meter off
        // payload.
        byte[] getSendCommand =
                outputCommandChooser("RECORD_VU_METER", "", CommandConstants.VuMeterCommand.REQUEST_ENABLE_VU_METER_DATA_ON);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendInputGainManualValueCommand (String device, byte[] value, IDeviceCommand service) {

        // The caller's bytes become the payload unchanged, so range and length checks are left to
        // the caller.
        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_INPUT_GAIN_MANUAL_VALUE", "", value);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendInputGainTypeCommand (String device, String value, IDeviceCommand service) {

        // The string must be "0" (automatic gain off) or "1" (automatic gain on). Any other value
        // makes the chooser return null, and null is then handed to sendCommand.
        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_INPUT_GAIN_TYPE", value, null);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendChangeDeviceNameCommand(String device, byte[] settingsBytes, IDeviceCommand service) {

        // The caller supplies the already-encoded name bytes, which go into the payload without a
        // length check here.
        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_CHANGE_DEVICE_NAME", "", settingsBytes);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendTurnOffDeviceCommand(String device, IDeviceCommand service) {

        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_TURN_OFF_DEVICE", "", null);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendStreamingEnableCommand(String device, IDeviceCommand service, boolean toSetup) {

        byte[] getSendCommand;

        // The on and off payloads are built differently. Only enabling passes the device address
        // into CommandUtils.getStreamingEnableBytes, so the on payload depends on the target
        // address.
        if (toSetup) {
            byte[] streamingEnableOn = CommandUtils.getStreamingEnableBytes(CommandConstants.StreamingEnableCommand.REQUEST_ENABLE_STREAMING_DATA_ON, device);

            getSendCommand =
                    outputCommandChooser("SETTINGS_STREAMING_ENABLE", "", streamingEnableOn);
        } else {
            // Disabling sends a fixed constant that is the same for every device.
            getSendCommand =
                    outputCommandChooser("SETTINGS_STREAMING_ENABLE", "", CommandConstants.StreamingEnableCommand.REQUEST_ENABLE_STREAMING_DATA_OFF);
        }

        sendCommand(service, device, getSendCommand);


    }

    public static void sendOpusEncodeSwitchCommand (String device, IDeviceCommand service, boolean toTurnOnOpusEncode) {

        byte[] getSendCommand;

        // As in the hands-free, LED and button-lock methods below, the boolean only picks one of
        // two constant payloads for the same command name.
        if (toTurnOnOpusEncode) {
            getSendCommand =
                    outputCommandChooser("SETTINGS_OPUS_ENCODE_SWITCH", "", CommandConstants.OpusEncodeSwitchCommand.OPUS_ENCODE_SWITCH_DATA_ON);
        } else {
            getSendCommand =
                    outputCommandChooser("SETTINGS_OPUS_ENCODE_SWITCH", "", CommandConstants.OpusEncodeSwitchCommand.OPUS_ENCODE_SWITCH_DATA_OFF);
        }


        sendCommand(service, device, getSendCommand);
    }

    public static void sendHandsFreeProfileSwitchCommand (String device, IDeviceCommand service, boolean toTurnOnHandsFreeProfile) {

        byte[] getSendCommand;

        if (toTurnOnHandsFreeProfile) {
            getSendCommand =
                    outputCommandChooser("SETTINGS_HANDS_FREE_PROFILE_SWITCH", "", CommandConstants.HandsFreeProfileCommand.HANDS_FREE_PROFILE_ON);
        } else {
            getSendCommand =
                    outputCommandChooser("SETTINGS_HANDS_FREE_PROFILE_SWITCH", "", CommandConstants.HandsFreeProfileCommand.HANDS_FREE_PROFILE_OFF);
        }


        sendCommand(service, device, getSendCommand);
    }

    public static void sendLedsOnOffCommand (String device, boolean toTurnOnLeds, IDeviceCommand service) {

        byte[] getSendCommand;

        if (toTurnOnLeds) {
            getSendCommand =
                    outputCommandChooser("RECORD_LEDS_ON_OFF", "", CommandConstants.LedsOnOffCommand.LEDS_ON);
        } else {
            getSendCommand =
                    outputCommandChooser("RECORD_LEDS_ON_OFF", "", CommandConstants.LedsOnOffCommand.LEDS_OFF);
        }


        sendCommand(service, device, getSendCommand);
    }

    public static void sendLedsAutoOffCommand (String device, boolean toTurnLedsAutoOff, IDeviceCommand service) {

        byte[] getSendCommand;

        // True selects the auto-off payload and false the always-on payload, so false keeps the
        // LEDs lit rather than switching them off.
        if (toTurnLedsAutoOff) {
            getSendCommand =
                    outputCommandChooser("SETTINGS_LEDS_AUTO_OFF", "", CommandConstants.LedsAutoOffCommand.LEDS_AUTO_OFF);
        } else {
            getSendCommand =
                    outputCommandChooser("SETTINGS_LEDS_AUTO_OFF", "", CommandConstants.LedsAutoOffCommand.LEDS_ALWAYS_ON);
        }

        sendCommand(service, device, getSendCommand);
    }

    public static void sendSetIdleTimeoutCommand (String device, int timeout, IDeviceCommand service) {

        byte[] value = new byte[1];
        // The cast keeps only the low 8 bits. For example, 300 is sent as 44 (300 - 256), and 200
        // is sent as the bit pattern 0xC8, which Java shows as -56.
        value[0] = (byte) timeout;

        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_SET_IDLE_TIMEOUT", "", value);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendTrackNumberingCommand (String device, boolean toResetNumbering, int startingNumber, IDeviceCommand service) {

        byte[] value;

        // A reset sends a fixed payload and ignores startingNumber, whatever its value.
        if (toResetNumbering) {
            value = CommandConstants.TrackNumberingCommand.TRACK_NUMBERING_RESET;
        } else {
           // The starting number is encoded by CommandUtils, so any range limit is set there.
           value = CommandUtils.getTrackNumberingBytes(startingNumber);
        }

        byte[] getSendCommand =
                outputCommandChooser("SETTINGS_TRACK_NUMBERING", "", value);

        sendCommand(service, device, getSendCommand);
    }

    public static void sendButtonLockCommand (String device, boolean toLockButton, IDeviceCommand service) {

        byte[] value;

        if (toLockButton) {
            value = CommandConstants.ButtonLockCommand.BUTTON_LOCK_ON;
        } else {
            value = CommandConstants.ButtonLockCommand.BUTTON_LOCK_OFF;
        }

        byte[] getSendCommand =
                outputCommandChooser("BUTTON_LOCK", "", value);

        sendCommand(service, device, getSendCommand);
    }



    /****************************************************************************************************
     * COMMAND CHOOSER RULE TABLE
     ****************************************************************************************************/
    public static byte[] outputCommandChooser(String commandType, String attribute, byte[] valueBytes) {
        // Stays null when no case matches. Callers then pass null onward, and only the
        // four-argument sendSettingsFromDeviceCommand touches the result itself, through its log
        // line.
        byte[] bytes = null;
        // A Java switch on a null String throws NullPointerException, so commandType must not be
        // null, while an unknown name simply falls through.
        switch (commandType) {

            // The rec mode, input gain type, sample rate and filter cases read only the attribute
            // string. Every other case reads only valueBytes or neither argument.
            case "SETTINGS_REC_MODE":
                bytes = recModeCommand(attribute);
                break;

            case "SETTINGS_INPUT_GAIN_TYPE":
                bytes = inputGainTypeCommand(attribute);
                break;

            case "SETTINGS_INPUT_GAIN_MANUAL_VALUE":
                bytes = inputGainManualValueCommand(valueBytes);
                break;

            case "SETTINGS_SAMPLE_RATE":
                bytes = sampleRateCommand(attribute);
                break;

            case "SETTINGS_FILTER":
                bytes = filterCommand(attribute);
                break;

            case "SETTINGS_REMAINING_SPACE":
                bytes = getRemainingSpace();
                break;

            case "SETTINGS_BATTERY_LEVEL":
                bytes = getBatteryLevel();
                break;

            case "SETTINGS_FIRMWARE_VERSION":
                bytes = firmwareVersionCommand();
                break;

            case "SETTINGS_CHANGE_DEVICE_NAME":
                bytes = changeDeviceNameCommand(valueBytes);
                break;

            case "SETTINGS_TURN_OFF_DEVICE":
                bytes = turnOffDeviceCommand();
                break;

            // The payload is the date bytes prepared by sendRecONCommand. A caller of this public
            // method that passes null here gets whatever CommandBuilder does with a null payload.
            case "RECORD_REC_ON":
                bytes = startRecordingCommand(valueBytes);
                break;

            case "RECORD_REC_OFF":
                bytes = stopRecordingCommand();
                break;

            case "RECORD_VU_METER":
                bytes = enableVUMeterCommand(valueBytes);
                break;

            case "SETTINGS_STREAMING_ENABLE":
                bytes = enableStreamingCommand(valueBytes);
                break;

            // Stream connect has no send method in this class and is reachable only by calling the
            // chooser directly or through the four-argument settings method.
            case "SETTINGS_STREAM_CONNECT":
                bytes = streamConnectCommand(valueBytes);
                break;

            case "SETTINGS_GET_SETTINGS":
                bytes = getSettingsFromDeviceCommand();
                break;

            case "SETTINGS_GET_STATUS":
                bytes = getStatusFromDeviceCommand();
                break;

            case "SETTINGS_OPUS_ENCODE_SWITCH":
                bytes = getOpusEncodeSwitchCommand(valueBytes);
                break;

            case "SETTINGS_HANDS_FREE_PROFILE_SWITCH":
                bytes = getHandsFreeProfileSwitchCommand(valueBytes);
                break;

            case "RECORD_LEDS_ON_OFF":
                bytes = getLedsOnOffCommand(valueBytes);
                break;

            case "SETTINGS_LEDS_AUTO_OFF":
                bytes = getLedsAutoOffCommand(valueBytes);
                break;

            case "SETTINGS_SET_IDLE_TIMEOUT":
                bytes = getSetIdleTimeoutCommand(valueBytes);
                break;

            case "SETTINGS_TRACK_NUMBERING":
                bytes = getTrackNumberingCommand(valueBytes);
                break;

            case "BUTTON_LOCK":
                bytes = getButtonLockCommand(valueBytes);
                break;
        }
        // The result is returned without a null check, so callers of this public method must
        // handle null for unknown names or attributes.
        return bytes;
    }

    /****************************************************************************************************
     * HELPER METHODS TO BUILD COMMANDS
     ****************************************************************************************************/
    private static byte[] recModeCommand(String attribute) {
        byte[] bytes = null;
        // The attribute is a decimal index string. Each of "0" to "5" selects one rec-mode payload
        // constant, and anything else, such as "6" or "01", returns null. A null attribute throws
        // NullPointerException in the switch.
        switch (attribute) {
            case "0":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.RecModeCommand.REC_MODE_CMD,
                        CommandConstants.RecModeCommand.REC_MODE_DATA_MONO);
                break;

            case "1":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.RecModeCommand.REC_MODE_CMD,
                        CommandConstants.RecModeCommand.REC_MODE_DATA_STEREO);
                break;

            case "2":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.RecModeCommand.REC_MODE_CMD,
                        CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_6DB);
                break;

            case "3":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.RecModeCommand.REC_MODE_CMD,
                        CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_9DB);
                break;

            case "4":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.RecModeCommand.REC_MODE_CMD,
                        CommandConstants.RecModeCommand.REC_MODE_DATA_DUAL_MONO_12DB);
                break;

            case "5":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.RecModeCommand.REC_MODE_CMD,
                        CommandConstants.RecModeCommand.REC_MODE_DATA_MS);
                break;
        }
        return bytes;
    }

    /**
     * Unlike the other choosers, the gain-type constants are single bytes, so each is wrapped in a
     * new one-element array to form the payload.
     */
    private static byte[] inputGainTypeCommand(String attribute) {
        byte[] bytes = null;

        switch (attribute) {
            case "0":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.AutoGainCommand.INPUT_GAIN_TYPE_CMD,
                        new byte[] {CommandConstants.AutoGainCommand.INPUT_GAIN_AUTO_VALUE_OFF});
                break;

            case "1":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.AutoGainCommand.INPUT_GAIN_TYPE_CMD,
                        new byte[] {CommandConstants.AutoGainCommand.INPUT_GAIN_AUTO_VALUE_ON});
                break;
        }
        return bytes;
    }

    /**
     * Passes the caller's bytes straight through as the payload of the manual gain command.
     */
    private static byte[] inputGainManualValueCommand(byte[] value) {
        return CommandBuilder.buildCommand(
                CommandConstants.GainCommand.INPUT_GAIN_MANUAL_VALUE_CMD,
                value);
    }

    /**
     * Only "0" and "1" map to sample-rate payloads. Any other index returns null.
     */
    private static byte[] sampleRateCommand(String attribute) {
        byte[] bytes = null;

        switch (attribute) {
            case "0":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.SampleRateCommand.SAMPLE_RATE_CMD,
                        CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_48KHZ);
                break;

            case "1":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.SampleRateCommand.SAMPLE_RATE_CMD,
                        CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_96KHZ);
                break;
        }
        return bytes;
    }

    /**
     * Maps "0" to "3" to the four filter payload constants and returns null for anything else,
     * including a null attribute, which throws in the switch.
     */
    private static byte[] filterCommand(String attribute) {
        byte[] bytes = null;

        switch (attribute) {

            case "0":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.FilterCommand.FILTER_CMD,
                        CommandConstants.FilterCommand.SAMPLE_FILTER_0);
                break;

            case "1":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.FilterCommand.FILTER_CMD,
                        CommandConstants.FilterCommand.SAMPLE_FILTER_1);
                break;

            case "2":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.FilterCommand.FILTER_CMD,
                        CommandConstants.FilterCommand.SAMPLE_FILTER_2);
                break;

            case "3":
                bytes = CommandBuilder.buildCommand(
                        CommandConstants.FilterCommand.FILTER_CMD,
                        CommandConstants.FilterCommand.SAMPLE_FILTER_3);
                break;
        }
        return bytes;
    }

    /**
     * Query and action commands with no arguments pass a fresh zero-length array rather than null,
     * so the builder always gets a non-null payload for them.
     */
    private static byte[] firmwareVersionCommand() {
        return CommandBuilder.buildCommand(
                CommandConstants.FirmwareVersionCommand.FIRMWARE_VERSION_CMD,
                new byte[0]);
    }

    private static byte[] changeDeviceNameCommand(byte[] value) {
        return CommandBuilder.buildCommand(
                CommandConstants.ChangeDeviceNameCommand.CHANGE_DEVICE_NAME_CMD,
                value);
    }

    /**
     * Power-off takes no argument. Like the other zero-payload commands it differs from the rest
     * only in its command constant.
     */
    private static byte[] turnOffDeviceCommand() {
        return CommandBuilder.buildCommand(
                CommandConstants.TurnOffDeviceCommand.TURN_OFF_CMD,
                new byte[0]);
    }

    private static byte[] getRemainingSpace() {
        return CommandBuilder.buildCommand(
                CommandConstants.RemainingSpaceCommand.REQUEST_REMAINING_SPACE_CMD,
                new byte[0]);
    }

    private static byte[] getBatteryLevel() {
        return CommandBuilder.buildCommand(
                CommandConstants.BatteryLevelCommand.REQUEST_BATTERY_LEVEL_CMD,
                new byte[0]);
    }

    /**
     * The date bytes from CommandUtils.convertDateToByteArray become the whole payload of the
     * start command.
     */
    private static byte[] startRecordingCommand (byte[] dateAndTime) {
        return CommandBuilder.buildCommand(
                CommandConstants.RecordOnCommand.START_RECORDING_CMD,
                dateAndTime);
    }

    private static byte[] stopRecordingCommand () {
        return CommandBuilder.buildCommand(
                CommandConstants.RecordOffCommand.STOP_RECORDING_CMD,
                new byte[0]);
    }
    private static byte[] getSettingsFromDeviceCommand () {
        return CommandBuilder.buildCommand(
                CommandConstants.GetSettingsCommand.GET_SETTINGS_FROM_DEVICE_CMD,
                new byte[0]);
    }

    private static byte[] getStatusFromDeviceCommand () {
        return CommandBuilder.buildCommand(
                CommandConstants.GetStatusCommand.GET_STATUS_FROM_DEVICE_CMD,
                new byte[0]);
    }

    /**
     * The payload comes from the caller, and sendEnableVUMeterCommand always supplies the enable
     * constant.
     */
    private static  byte[] enableVUMeterCommand(byte[] dataVuMeter) {
        return CommandBuilder.buildCommand(
                CommandConstants.VuMeterCommand.REQUEST_ENABLE_VU_METER_CMD,
                dataVuMeter);
    }

    /**
     * The payload is either the address-dependent on bytes or the fixed off constant, as chosen in
     * sendStreamingEnableCommand.
     */
    private static  byte[] enableStreamingCommand(byte[] dataStream) {
        return CommandBuilder.buildCommand(
                CommandConstants.StreamingEnableCommand.REQUEST_ENABLE_STREAMING_CMD,
                dataStream);
    }

    /**
     * Its payload comes only from whoever calls the chooser with "SETTINGS_STREAM_CONNECT", and no
     * method in this class builds one.
     */
    private static  byte[] streamConnectCommand(byte[] dataStream) {
        return CommandBuilder.buildCommand(
                CommandConstants.StreamConnectCommand.REQUEST_STREAM_CONNECT_CMD,
                dataStream);
    }

    /**
     * The same command byte carries both switch states, and only the payload constant tells them
     * apart.
     */
    private static  byte[] getOpusEncodeSwitchCommand(byte[] dataOpusEncodeSwitch) {
        return CommandBuilder.buildCommand(
                CommandConstants.OpusEncodeSwitchCommand.REQUEST_OPUS_ENCODE_CMD,
                dataOpusEncodeSwitch);
    }

    private static  byte[] getHandsFreeProfileSwitchCommand(byte[] dataHandsFreeProfileSwitch) {
        return CommandBuilder.buildCommand(
                CommandConstants.HandsFreeProfileCommand.HANDS_FREE_PROFILE_CMD,
                dataHandsFreeProfileSwitch);
    }

    private static  byte[] getLedsOnOffCommand(byte[] dataLedOn) {
        return CommandBuilder.buildCommand(
                CommandConstants.LedsOnOffCommand.LEDS_ON_OFF_CMD,
                dataLedOn);
    }

    private static  byte[] getLedsAutoOffCommand(byte[] dataLedAutoOff) {
        return CommandBuilder.buildCommand(
                CommandConstants.LedsAutoOffCommand.LEDS_AUTO_OFF_CMD,
                dataLedAutoOff);
    }

    /**
     * The payload is the one-byte array from sendSetIdleTimeoutCommand, so the device receives the
     * truncated low 8 bits of the timeout.
     */
    private static  byte[] getSetIdleTimeoutCommand(byte[] dataIdleTimeout) {
        return CommandBuilder.buildCommand(
                CommandConstants.SetIdleTimeoutCommand.SET_IDLE_TIMEOUT_CMD,
                dataIdleTimeout);
    }

    /**
     * Carries either the reset constant or the CommandUtils-encoded starting number under the same
     * command constant.
     */
    private static  byte[] getTrackNumberingCommand(byte[] dataTrackNumbering) {
        return CommandBuilder.buildCommand(
                CommandConstants.TrackNumberingCommand.TRACK_NUMBERING_CMD,
                dataTrackNumbering);
    }

    /**
     * The same command constant carries both the lock and unlock payloads chosen by
     * sendButtonLockCommand.
     */
    private static  byte[] getButtonLockCommand(byte[] dataButtonLock) {
        return CommandBuilder.buildCommand(
                CommandConstants.ButtonLockCommand.BUTTON_LOCK_CMD,
                dataButtonLock);
    }
}
