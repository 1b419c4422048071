/*
 * Converts between a 0 to 255 input-gain slider position and a displayed gain value in half-unit
 * steps, and estimates the recording time left from a three-byte remaining-space reply.
 * getRemainingTime reads the recording mode and sample rate from the connected device's settings
 * model through BluetoothSingleton. It turns them into a mode multiplier and a rate in Hz, then
 * passes them to convertRemainingSpaceToRemainingTime. getTimeInHoursMinutesSeconds formats such a
 * count of seconds for display.
 */
package io.lanretix.sdk.utils;

import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandUtils;
import io.lanretix.sdk.model.SettingsDataModel;

import java.util.concurrent.TimeUnit;

public class MathUtils {
    public static final int MAX_INPUT_GAIN_VALUE = 255;

    /**
     * Maps 0..255 onto -79.5..48.0 in steps of 0.5: 255 gives 48.0, 200 gives 20.5 and 0 gives
     * -79.5.
     */
    public static double convertInputGainValueToShowingValue (int seekBarProgress) {
        /*
        ((x * -1 + 255) / -2.0) + 48
         */
        return ((((seekBarProgress * -1) + MAX_INPUT_GAIN_VALUE) / -2.0) + 48.0);
    }

    /*
    (x - 48) * 2 + 255
     */
    public static int convertShowingValueToInputGainValue (double fetchedValue) {
        // Inverse of the mapping above, rounded and then clamped to 0..255: 20.5 gives (20.5 - 48)
        // * 2 + 255 = 200, while 60.0 gives 279, which is cut to 255.
        int inputGain = (int) Math.round((fetchedValue - 48.0) * 2 + 255.0);
        if (inputGain > MAX_INPUT_GAIN_VALUE) {
            inputGain = MAX_INPUT_GAIN_VALUE;
        } else if (inputGain < 0) {
            inputGain = 0;
        }
        return inputGain;
    }

    /*
    y * -1 + 255
     */
    public static int reverseInputGainValue (int seekBarProgress) {
        // Mirrors a position within 0..255, so 0 becomes 255 and 55 becomes 200; applying it twice
        // returns the input.
        return (seekBarProgress * -1 + MAX_INPUT_GAIN_VALUE);
    }


    /*
    Approximate remaining recording time in seconds.
    Remaining Time = RemainingSpace × 1000 × ModeMultiplier / (SampleRate × 3)
    RemainingSpace – in kilobytes
    ModeMultiplier – 1 for mono recording mode, 0.5 otherwise
    SampleRate – in Hz
    3 is 3 bytes that is used per sample
     */
    public static int convertRemainingSpaceToRemainingTime (int remainingSpace, double recModeMultiplier, int desiredSampleRate) {
        int numOfBytesPerSample = 3;
        int kiloByte = 1000;
        // Casting to double before multiplying keeps remainingSpace * 1000 from int overflow. For
        // example, 1440 KB in mono at 48000 Hz gives 1440000 / 144000 = 10 seconds.
        double remainingTime = ((double) remainingSpace * kiloByte * recModeMultiplier) / (desiredSampleRate * numOfBytesPerSample);
        // The cast drops any fractional second.
        return (int)remainingTime;
    }

    public static double getModeMultiplier(int recordingMode) {
        double modeMultiplier;
        // Only the first byte of the mono command data is compared, so every other mode value
        // counts as 0.5.
        if (recordingMode == CommandConstants.RecModeCommand.REC_MODE_DATA_MONO[0]) {
            modeMultiplier = 1.0;
        } else {
            modeMultiplier = 0.5;

        }
        return modeMultiplier;
    }

    public static int getRemainingTime(byte[] remainingSpace) {
        int remainingTime = 0;
        // An empty reply returns 0 without reading the device; otherwise indexes 0 to 2 are read.
        if (remainingSpace.length != 0) {
            SettingsDataModel settingsDataModel = BluetoothSingleton.getInstance().getSingleConnectedDevice()
                    .getSettingsDataModel();
            // Without a settings model the estimate stays 0.
            if (settingsDataModel != null) {
                // The bytes are passed in reverse index order, index 2 first.
                int remainingSpaceValue = CommandUtils
                        .threeBytesToInt(remainingSpace[2],
                                remainingSpace[1], remainingSpace[0]);

                double modeMultiplier = MathUtils.getModeMultiplier(settingsDataModel.getRecordingMode());
                int desiredSampleRate;
                // Stored rates are matched against the first command byte read as an int; an
                // unrecognised rate falls back to 48000.
                if (settingsDataModel.getSampleRate() == CommandUtils.signedByteToInt(CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_48KHZ[0])) {
                    desiredSampleRate = 48000;
                } else if (settingsDataModel.getSampleRate() == CommandUtils.signedByteToInt(CommandConstants.SampleRateCommand.SAMPLE_RATE_DATA_96KHZ[0])) {
                    desiredSampleRate = 96000;
                } else {
                    desiredSampleRate = 48000;
                }

                remainingTime = MathUtils.convertRemainingSpaceToRemainingTime(remainingSpaceValue, modeMultiplier, desiredSampleRate);
            }
        }
        return remainingTime;
    }

    public static String getTimeInHoursMinutesSeconds (int durationSeconds) {
        long hours = TimeUnit.SECONDS.toHours(durationSeconds);
        // Whole hours and whole minutes are subtracted out: 3725 s gives 1 h, 62 - 60 = 2 min and
        // 3725 - 3720 = 5 s, so "01:02:05".
        long minute = TimeUnit.SECONDS.toMinutes(durationSeconds) - (TimeUnit.SECONDS.toHours(durationSeconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(durationSeconds) - (TimeUnit.SECONDS.toMinutes(durationSeconds) * 60);
        return String.format("%02d:%02d:%02d", hours, minute, second);
    }
}
