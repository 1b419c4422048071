/*
 * Holds the device status decoded by CommandUtils.parseToStatusDataModel, plus a battery level
 * that parser does not set. The button lock state can be read and written either as the raw byte
 * value or as a boolean through the BUTTON_LOCK_ON and BUTTON_LOCK_OFF constants.
 */
package io.lanretix.sdk.model;

import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandUtils;

public class StatusDataModel {

    private int recordingOnOff; // 1 byte
    private int inputGainType; // 1 byte
    private int streamEnabled; // 1 byte
    /**
     * Comes from bytes 3 (low) and 4 (high) of the payload, read as a signed 16-bit value.
     */
    private int time; // 2 bytes
    private int batteryLevel;
    /**
     * Bytes 5 and 6 of the payload are optional; these fields stay 0 when those bytes are absent.
     */
    private int ledsOnOff; // 1 byte
    private int buttonLocked; // 1 byte

    public int getRecordingOnOff() {
        return recordingOnOff;
    }

    public void setRecordingOnOff(int recordingOnOff) {
        this.recordingOnOff = recordingOnOff;
    }

    public int getInputGainType() {
        return inputGainType;
    }

    public void setInputGainType(int inputGainType) {
        this.inputGainType = inputGainType;
    }

    public int getStreamEnabled() {
        return streamEnabled;
    }

    public void setStreamEnabled(int streamEnabled) {
        this.streamEnabled = streamEnabled;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * @return battery level
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * @param batteryLevel - battery level
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getLedsOnOff() {
        return ledsOnOff;
    }

    public void setLedsOnOff(int ledsOnOff) {
        this.ledsOnOff = ledsOnOff;
    }

    public int getButtonLocked() {
        return buttonLocked;
    }

    public void setButtonLocked(int buttonLocked) {
        this.buttonLocked = buttonLocked;
    }

    /**
     * True only when the stored value equals the unsigned first byte of BUTTON_LOCK_ON; any other
     * value reads as false.
     */
    public boolean isButtonLocked() {
        return this.buttonLocked == CommandUtils.signedByteToInt(CommandConstants.ButtonLockCommand.BUTTON_LOCK_ON[0]);
    }

    /**
     * Stores the unsigned first byte of the ON or OFF constant, the same form
     * parseToStatusDataModel produces, so isButtonLocked reads back the state set here.
     */
    public void setIsButtonLocked(boolean isButtonLocked) {
        if (isButtonLocked) {
            this.buttonLocked = CommandUtils.signedByteToInt(CommandConstants.ButtonLockCommand.BUTTON_LOCK_ON[0]);
        } else {
            this.buttonLocked = CommandUtils.signedByteToInt(CommandConstants.ButtonLockCommand.BUTTON_LOCK_OFF[0]);
        }
    }
}
