/*
 * Static helpers that move data between the device's byte payloads and the SDK models. Parsing
 * methods read unsigned bytes and little-endian 16-bit fields at fixed offsets into
 * SettingsDataModel and StatusDataModel. Encoding methods build little- or big-endian int arrays
 * and the date, track-number and streaming payloads. Two checks read bytes 5 and 6 of a scan
 * record, and two fetch methods send request commands through CommandController on a background
 * thread. The class keeps no state, so its methods can be called in any order.
 */
package io.lanretix.sdk.commands;

import android.os.AsyncTask;

import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.model.DeviceModel;
import io.lanretix.sdk.model.SettingsDataModel;
import io.lanretix.sdk.model.StatusDataModel;
import io.lanretix.sdk.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class CommandUtils {

    private static final String TAG = CommandUtils.class.getSimpleName();

    /**
     * Despite the name, this masks to the unsigned value 0..255; for example (byte)0xC8, which
     * Java holds as -56, becomes 200.
     */
    public static int signedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * b1 is the high byte and b2 the low byte. The cast keeps a signed 16-bit result, so 0x01,0x2C
     * gives 300 but 0xFF,0x00 gives -256. b1 needs no mask because the cast cuts off its
     * sign-extended upper bits.
     */
    public static short twoBytesToShort(byte b1, byte b2) {
        return (short) ((b1 << 8) | (b2 & 0xFF));
    }

    /**
     * Big-endian 24-bit value with each byte masked, so the result is 0..16777215; for example
     * 0x01,0x00,0x10 gives 65552.
     */
    public static int threeBytesToInt(byte b1, byte b2, byte b3) {
        return ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    /**
     * Returns null when the array is null or shorter than 6 bytes. Bytes 0-5 are required, 8 or
     * more bytes add idle timeout and LED auto-off, and 10 or more add the track number; absent
     * fields stay 0.
     */
    public static SettingsDataModel parseToSettingsDataModel(byte[] command) {
        SettingsDataModel settingsDataModel = null;
        if (command != null && command.length >= 6) {
            settingsDataModel = new SettingsDataModel();
            settingsDataModel.setInputGainType(signedByteToInt(command[0]));
            settingsDataModel.setInputGainManualValue(signedByteToInt(command[1]));
            settingsDataModel.setRecordingMode(signedByteToInt(command[2]));
            settingsDataModel.setSampleRate(signedByteToInt(command[3]));
            settingsDataModel.setBuzzerOnOff(signedByteToInt(command[4]));
            settingsDataModel.setFilter(signedByteToInt(command[5]));
            if (command.length >= 8) {
                settingsDataModel.setIdleTimeout(signedByteToInt(command[6]));
                settingsDataModel.setLedsAutoOff(signedByteToInt(command[7]));
                if (command.length >= 10) {
                    // Byte 8 is the low byte and byte 9 the high byte, so 0x2C,0x01 gives 300; a
                    // high byte with its top bit set gives a negative value.
                    settingsDataModel.setTrackNumbering(twoBytesToShort(command[9], command[8]));
                }
            }
        }
        return settingsDataModel;
    }

    /**
     * Returns null for null or fewer than 5 bytes, and reads byte 5 (LEDs) and byte 6 (button
     * lock) only when present. Battery level is not filled here and stays 0.
     */
    public static StatusDataModel parseToStatusDataModel(byte[] command) {
        StatusDataModel statusDataModel = null;
        if (command != null && command.length >= 5) {
            statusDataModel = new StatusDataModel();
            statusDataModel.setRecordingOnOff(signedByteToInt(command[0]));
            statusDataModel.setInputGainType(signedByteToInt(command[1]));
            statusDataModel.setStreamEnabled(signedByteToInt(command[2]));
            // Same little-endian order as the track number: byte 3 is low and byte 4 is high.
            statusDataModel.setTime(twoBytesToShort(command[4], command[3]));
            if (command.length >= 6) {
                statusDataModel.setLedsOnOff(signedByteToInt(command[5]));
                if (command.length >= 7) {
                    statusDataModel.setButtonLocked(signedByteToInt(command[6]));
                }
            }
        }
        return statusDataModel;
    }

    /**
     * Returns at once. The selected requests run on the shared thread pool in a fixed order
     * (firmware, status, settings, battery), each followed by a Utils.SLEEP_LONG pause before the
     * next is sent. A flag left false skips both that request and its pause.
     */
    public static void fetchAllDeviceData(final String deviceAddress, final IDeviceCommand mService,
                                          final boolean isFirmwareVersion, final boolean isStatus,
                                          final boolean isSettings, final boolean isBatteryLevel) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (isFirmwareVersion) {
                    CommandController.sendFirmwareVersionCommand(deviceAddress, mService);
                    Utils.sleep(Utils.SLEEP_LONG);
                }
                if (isStatus) {
                    CommandController.sendStatusFromDeviceCommand(deviceAddress, mService);
                    Utils.sleep(Utils.SLEEP_LONG);
                }
                if (isSettings) {
                    CommandController.sendSettingsFromDeviceCommand(deviceAddress, mService);
                    Utils.sleep(Utils.SLEEP_LONG);
                }
                if (isBatteryLevel) {
                    CommandController.sendBatteryLevelCommand(deviceAddress, mService);
                    Utils.sleep(Utils.SLEEP_LONG);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For every entry, sends status, settings and battery requests to the entry's key with a
     * Utils.SLEEP_LONG pause after each, so n devices take 3n pauses. Only the keys are used, and
     * the background thread iterates the caller's map itself, not a copy.
     */
    public static void fetchAllDeviceDataForAllConnectedDevices(
            final Map<String, DeviceModel> connectedDevicesMap, final IDeviceCommand mService) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (Map.Entry<String, DeviceModel> searchListModelEntry : connectedDevicesMap.entrySet()) {
                    CommandController.sendStatusFromDeviceCommand(searchListModelEntry.getKey(), mService);
                    Utils.sleep(Utils.SLEEP_LONG);
                    CommandController.sendSettingsFromDeviceCommand(searchListModelEntry.getKey(), mService);
                    Utils.sleep(Utils.SLEEP_LONG);
                    CommandController.sendBatteryLevelCommand(searchListModelEntry.getKey(), mService);
                    Utils.sleep(Utils.SLEEP_LONG);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Formats the current time in the default time zone as ten digits: month, day, two-digit year,
     * 24-hour hour and minute. The first two digits are at most 12, so the number always fits in
     * an int for convertDateToByteArray.
     */
    public static String getCurrentDateTime() {
        DateFormat df = new SimpleDateFormat("MMddyyHHmm");
        Date date = Calendar.getInstance().getTime();
        return df.format(date);
    }

    /**
     * Parses the decimal string and returns its four little-endian bytes. A null or unparsable
     * string prints a stack trace and encodes 0. For example, "1000" is 0x3E8, giving E8 03 00 00.
     */
    public static byte[] convertDateToByteArray(String dateTime) {
        int codedDateTime = 0;
        try {
            codedDateTime = Integer.parseInt(dateTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return intToByteArrayLittleEndian(codedDateTime);
    }

    /**
     * Keeps the low two bytes, low byte first, and drops the second byte when it is zero: 300
     * gives 2C 01, 5 gives 05, and 256 keeps 00 01. Bits above 16 are discarded, so 65536 gives
     * 00.
     */
    public static byte[] getTrackNumberingBytes(int inputInt) {
        byte[] intBytes = intToByteArrayLittleEndian(inputInt);
        byte[] result = { intBytes[0], intBytes[1] };
        if (result[1] == 0) {
            result = new byte[]{ result[0] };
        }
        return result;
    }

    /**
     * For example, 0x01020304 gives 04 03 02 01; each cast keeps the low 8 bits of its shift.
     */
    public static byte[] intToByteArrayLittleEndian(int inputInt) {
        return new byte[] {
                (byte)inputInt, (byte)(inputInt >> 8), (byte)(inputInt >> 16), (byte)(inputInt >> 24)};
    }

    /**
     * For example, 0x01020304 gives 01 02 03 04.
     */
    public static byte[] intToByteArrayBigEndian(int inputInt) {
        return new byte[] {
                (byte)(inputInt >> 24), (byte)(inputInt >> 16), (byte)(inputInt >> 8), (byte)inputInt };
    }

    /**
     * Builds the first byte of streamingEnable followed by one byte per colon-separated hex group
     * of the address, so a six-group address gives seven bytes. Both arguments must be non-null,
     * and streamingEnable must not be empty.
     */
    public static byte[] getStreamingEnableBytes(byte[] streamingEnable, String deviceAddress) {
        String[] separated = deviceAddress.split(":");
        byte[] streamingEnableBytes = new byte[separated.length + 1];
        streamingEnableBytes[0] = streamingEnable[0];
        for (int i = 1; i < separated.length + 1; i++) {
            streamingEnableBytes[i] = stringToByte(separated[i - 1]);
        }
        return streamingEnableBytes;
    }

    /**
     * Reads the text as hex. Bad text prints a stack trace and yields 0, and the cast keeps only
     * the low 8 bits, so "C8" gives (byte)-56 and "1FF" gives (byte)0xFF.
     */
    private static byte stringToByte(String input) {
        int result = 0;
        try {
            result = Integer.decode("0x" + input);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return (byte) result;
    }

    /**
     * Needs a scan record of at least 7 bytes. Byte 6 must equal the second byte of
     * UUID_SHORT_PRO, and byte 5 may equal the first byte of either UUID_SHORT_PRO or
     * UUID_SHORT_GO.
     */
    public static boolean isThisLanretixDevice(byte[] scanRecord) {
        byte[] uuidShort = new byte[] { scanRecord[5], scanRecord[6] };
        return uuidShort[1] == CommandConstants.UUID_SHORT_PRO[1]
                && (uuidShort[0] == CommandConstants.UUID_SHORT_PRO[0]
                || uuidShort[0] == CommandConstants.UUID_SHORT_GO[0]);
    }

    /**
     * Compares only byte 5 with the first byte of UUID_SHORT_PRO and leaves byte 6 unchecked; pair
     * it with isThisLanretixDevice to test byte 6 as well.
     */
    public static boolean isThisProLanretixDevice(byte[] scanRecord) {
        byte[] uuidShort = new byte[] { scanRecord[5], scanRecord[6] };
        return uuidShort[0] == CommandConstants.UUID_SHORT_PRO[0];
    }

}
