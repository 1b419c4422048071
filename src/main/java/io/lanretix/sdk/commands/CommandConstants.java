/*
 * Holds the constants shared by the device protocol and its Bluetooth links: the sizes of the
 * frame fields that CommandBuilder lays out and encodes, UUIDs, and message, state and request
 * codes. One nested interface per device command pairs a command byte with settings key strings,
 * position strings and ready-made payload arrays for CommandBuilder.buildCommand. Every command
 * byte here is below 0x80, so the byte and int copies of one value compare equal after widening.
 */
package io.lanretix.sdk.commands;

import java.util.UUID;

public interface CommandConstants {
    /**
     * Size of the little-endian length field; CommandBuilder also uses it as the COBS prefix size
     * (delimiter plus overhead byte), so changing it changes both.
     */
    int LEN_LENGTH = 2;
    byte STX_CODE = 2;
    /**
     * Index of the high length byte in an unencoded frame, as read by getInputBytes.
     */
    int STX_LENGTH = 1;
    /**
     * The command byte is counted by the length field, so an empty payload gives length 1.
     */
    int CMD_LENGTH = 1;
    /**
     * The trailing checksum is not counted by the length field.
     */
    int CHECKSUM_LENGTH = 1;
    /**
     * Written at index 0 of each encoded frame, and back into each overhead slot during decoding.
     */
    byte COBS_DELIMITER_VALUE = 0;
    /**
     * Together with the overhead length below, this makes getLenValue pick input indices 1, 2 and
     * 3.
     */
    byte COBS_DELIMITER_LENGTH = 1;
    byte COBS_OVERHEAD_LENGTH = 1;
    String DEVICE_NAME = "device_name";
    String TOAST = "toast";
    /**
     * Both strings sit on the Bluetooth base UUID, carrying the 16-bit values 0xFF10 and 0xFF11.
     */
    String LANRETIX_SERVICE_UUID = "0000ff10-0000-1000-8000-00805f9b34fb";
    String LANRETIX_CHARACTERISTIC_UUID = "0000ff11-0000-1000-8000-00805f9b34fb";
    /**
     * The 16-bit values 0xFF10 and 0xFF11 in little-endian byte order, matching the service and
     * characteristic UUIDs above.
     */
    byte[] UUID_SHORT_GO = new byte[]{0x10, (byte) 0xFF};
    byte[] UUID_SHORT_PRO = new byte[]{0x11, (byte) 0xFF};

    // RFComm Bluetooth Service
    UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_FAILED_TO_CONNECT = 6;

    // Connection states
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request codes share the values 1 to 4 with the message and state codes, so each int only has
     * meaning within its own group.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_SETTINGS_BT = 3;
    public static final int REQUEST_PAIRING_BT = 4;

    public interface RecModeCommand {

        /**
         * Position strings are not the payload values: position "1" is stereo with payload 0x03,
         * while mono is position "0" with payload 0x01.
         */
        byte REC_MODE_CMD = 0x2A;

        String SETTINGS_REC_MODE = "SETTINGS_REC_MODE";

        String SETTINGS_REC_MODE_EXTENDED = "SETTINGS_REC_MODE_EXTENDED";
        String SETTINGS_REC_MODE_MONO_POSITION = "0";
        String SETTINGS_REC_MODE_STEREO_POSITION = "1";
        String SETTINGS_REC_MODE_DUAL_MONO_6DB_POSITION = "2";
        String SETTINGS_REC_MODE_DUAL_MONO_9DB_POSITION = "3";
        String SETTINGS_REC_MODE_DUAL_MONO_12DB_POSITION = "4";
        String SETTINGS_REC_MODE_MS_POSITION = "5";

        /**
         * Each payload is one shared array. buildCommand only reads from its data argument, but
         * any other writer would change the value for every user.
         */
        public static final byte[] REC_MODE_DATA_MONO = new byte[]{0x01};

        public static final byte[] REC_MODE_DATA_DUAL_MONO = new byte[]{0x02};

        public static final byte[] REC_MODE_DATA_STEREO = new byte[]{0x03};

        public static final byte[] REC_MODE_DATA_MS = new byte[]{0x04};

        /**
         * The three dual-mono level variants share the low nibble 2 of REC_MODE_DATA_DUAL_MONO and
         * differ only in the high nibble.
         */
        public static final byte[] REC_MODE_DATA_DUAL_MONO_6DB = new byte[]{0x12};

        public static final byte[] REC_MODE_DATA_DUAL_MONO_9DB = new byte[]{0x22};

        public static final byte[] REC_MODE_DATA_DUAL_MONO_12DB = new byte[]{0x32};

    }

    public interface GainCommand {
        byte INPUT_GAIN_MANUAL_VALUE_CMD = 0x29;

        String SETTINGS_INPUT_GAIN_MANUAL_VALUE = "SETTINGS_INPUT_GAIN_MANUAL_VALUE";

    }

    public interface AutoGainCommand {

        byte INPUT_GAIN_TYPE_CMD = 0x28;
        /**
         * Payload 0xFF selects automatic gain and 0x00 manual; in the position strings, "1" is
         * automatic.
         */
        byte INPUT_GAIN_AUTO_VALUE_ON = (byte) 0xFF;
        byte INPUT_GAIN_AUTO_VALUE_OFF = (byte) 0x00;

        String SETTINGS_INPUT_GAIN_AUTOMATIC_POSITION = "1";
        String SETTINGS_INPUT_GAIN_MANUAL_POSITION = "0";
        String SETTINGS_INPUT_GAIN_TYPE = "SETTINGS_INPUT_GAIN_TYPE";
    }

    public interface SampleRateCommand {
        byte SAMPLE_RATE_CMD = 0x2B;

        String SETTINGS_SAMPLE_RATE = "SETTINGS_SAMPLE_RATE";

        String SETTINGS_SAMPLE_RATE_48_POSITION = "0";

        String SETTINGS_SAMPLE_RATE_96_POSITION = "1";

        /**
         * One-byte payloads: 0x00 for position "0" and 0xFF for position "1".
         */
        public static final byte[] SAMPLE_RATE_DATA_48KHZ = new byte[]{(byte) 0x00};

        public static final byte[] SAMPLE_RATE_DATA_96KHZ = new byte[]{(byte) 0xFF};
    }

    public interface RemainingSpaceCommand {
        byte REQUEST_REMAINING_SPACE_CMD = 0x2D;
        /**
         * Request and response use the same value, 0x2D; the byte and int forms stay equal because
         * the value is below 0x80.
         */
        int RESPONSE_REMAINING_SPACE_CMD = 0x2D;

        String SETTINGS_REMAINING_SPACE = "SETTINGS_REMAINING_SPACE";
    }

    public interface BatteryLevelCommand {
        byte REQUEST_BATTERY_LEVEL_CMD = 0x38;
        int RESPONSE_BATTERY_LEVEL_CMD = 0x38;

        String SETTINGS_BATTERY_LEVEL = "SETTINGS_BATTERY_LEVEL";
    }

    public interface FilterCommand {
        byte FILTER_CMD = 0x39;

        String SETTINGS_FILTER = "SETTINGS_FILTER";
        String SETTINGS_SAMPLE_FILTER_0_POSITION = "0";
        String SETTINGS_SAMPLE_FILTER_1_POSITION = "1";
        String SETTINGS_SAMPLE_FILTER_2_POSITION = "2";
        String SETTINGS_SAMPLE_FILTER_3_POSITION = "3";

        /**
         * Each filter payload equals its position number, from 0 to 3.
         */
        public static final byte[] SAMPLE_FILTER_0 = new byte[]{(byte) 0x00};
        public static final byte[] SAMPLE_FILTER_1 = new byte[]{(byte) 0x01};
        public static final byte[] SAMPLE_FILTER_2 = new byte[]{(byte) 0x02};
        public static final byte[] SAMPLE_FILTER_3 = new byte[]{(byte) 0x03};
    }

    public interface FirmwareVersionCommand {
        byte FIRMWARE_VERSION_CMD = 0x3B;

        /**
         * These are plain int values. As a signed byte 0xFF reads -1, so a raw byte must be masked
         * with 0xFF before it is compared to FIRMWARE_VERSION_PRO.
         */
        int FIRMWARE_VERSION_PRO = 0xFF;
        int FIRMWARE_VERSION_NORMAL = 0x00;

        String SETTINGS_FIRMWARE_VERSION = "SETTINGS_FIRMWARE_VERSION";

    }

    public interface ChangeDeviceNameCommand {
        byte CHANGE_DEVICE_NAME_CMD = 0x3D;

        String SETTINGS_CHANGE_DEVICE_NAME = "SETTINGS_CHANGE_DEVICE_NAME";
    }

    public interface TurnOffDeviceCommand {
        byte TURN_OFF_CMD = 0x3E;

        String SETTINGS_TURN_OFF_DEVICE = "SETTINGS_TURN_OFF_DEVICE";
    }

    public interface StreamingEnableCommand {

        byte REQUEST_ENABLE_STREAMING_CMD = 0x3F;

        String SETTINGS_STREAMING_ENABLE = "SETTINGS_STREAMING_ENABLE";

        /**
         * As in most switch commands here, 0xFF means on and 0x00 means off.
         */
        public static final byte[] REQUEST_ENABLE_STREAMING_DATA_ON = new byte[]{(byte) 0xFF};
        public static final byte[] REQUEST_ENABLE_STREAMING_DATA_OFF = new byte[]{(byte) 0x00};
    }

    public interface StreamConnectCommand {

        byte REQUEST_STREAM_CONNECT_CMD = 0x40;

        String SETTINGS_STREAM_CONNECT = "SETTINGS_STREAM_CONNECT";

        /**
         * Unlike the other switches, connect is 0x01 rather than 0xFF.
         */
        public static final byte[] REQUEST_STREAM_CONNECT_DATA_CONNECT = new byte[]{0x01};

        public static final byte[] REQUEST_STREAM_CONNECT_DATA_DISCONNECT = new byte[]{0x00};
    }

    public interface OpusEncodeSwitchCommand {

        byte REQUEST_OPUS_ENCODE_CMD = 0x41;

        String SETTINGS_OPUS_ENCODE_SWITCH = "SETTINGS_OPUS_ENCODE_SWITCH";

        public static final byte[] OPUS_ENCODE_SWITCH_DATA_ON = new byte[]{(byte) 0xFF};
        public static final byte[] OPUS_ENCODE_SWITCH_DATA_OFF = new byte[]{(byte) 0x00};
    }

    public interface SetIdleTimeoutCommand {
        byte SET_IDLE_TIMEOUT_CMD = 0x42;

        String SETTINGS_SET_IDLE_TIMEOUT = "SETTINGS_SET_IDLE_TIMEOUT";

        public static final byte[] SET_IDLE_TIMEOUT_OFF = new byte[]{(byte) 0x00};
    }

    public interface LedsAutoOffCommand {
        byte LEDS_AUTO_OFF_CMD = 0x43;

        String SETTINGS_LEDS_AUTO_OFF = "SETTINGS_LEDS_AUTO_OFF";

        /**
         * Here 0x00 keeps the LEDs always on and 0xFF enables auto-off.
         */
        public static final byte[] LEDS_ALWAYS_ON = new byte[]{(byte) 0x00};
        public static final byte[] LEDS_AUTO_OFF = new byte[]{(byte) 0xFF};
    }


    public interface LedsOnOffCommand {

        byte LEDS_ON_OFF_CMD = 0x44;

        String RECORD_LEDS_ON_OFF = "RECORD_LEDS_ON_OFF";

        public static final byte[] LEDS_ON = new byte[]{(byte) 0xFF};

        /**
         * encodeCOBS rewrites a zero payload: buildCommand(0x44, LEDS_OFF) builds {02,00,44,00,B9}
         * and returns {00,02,02,02,44,02,B9}.
         */
        public static final byte[] LEDS_OFF = new byte[]{(byte) 0x00};
    }
    public interface HandsFreeProfileCommand {
        byte HANDS_FREE_PROFILE_CMD = 0x2F;

        String SETTINGS_HANDS_FREE_PROFILE_SWITCH = "SETTINGS_HANDS_FREE_PROFILE_SWITCH";

        public static final byte[] HANDS_FREE_PROFILE_ON = new byte[]{(byte) 0xFF};

        public static final byte[] HANDS_FREE_PROFILE_OFF = new byte[]{(byte) 0x00};
    }

    public interface ButtonLockCommand {

        byte BUTTON_LOCK_CMD = 0x46;

        String BUTTON_LOCK = "BUTTON_LOCK";

        public static final byte[] BUTTON_LOCK_ON = new byte[]{(byte) 0xFF};

        public static final byte[] BUTTON_LOCK_OFF = new byte[]{(byte) 0x00};

    }

    public interface TrackNumberingCommand {

        byte TRACK_NUMBERING_CMD = 0x45;

        String SETTINGS_TRACK_NUMBERING = "SETTINGS_TRACK_NUMBERING";

        /**
         * The range 1 to 999 does not fit in one byte.
         */
        int MAX_TRACK_NUMBERING_VALUE = 999;
        int MIN_TRACK_NUMBERING_VALUE = 1;

        /**
         * An empty payload: buildCommand(0x45, {}) makes the frame {01,00,45,B9} with length 1,
         * encoded as {00,02,01,03,45,B9}.
         */
        public static final byte[] TRACK_NUMBERING_RESET = new byte[]{};

    }

    public interface GetSettingsCommand {

        byte GET_SETTINGS_FROM_DEVICE_CMD = 0x37;

        byte RESPONSE_GET_SETTINGS_FROM_DEVICE_CMD = 0x37;

        String SETTINGS_GET_SETTINGS = "SETTINGS_GET_SETTINGS";

        /**
         * Known payload sizes; adding the command byte, the length field reads 7, 9 or 11.
         */
        int GET_SETTINGS_FROM_DEVICE_DATA_LENGTH_6 = 6;

        int GET_SETTINGS_FROM_DEVICE_DATA_LENGTH_8 = 8;

        int GET_SETTINGS_FROM_DEVICE_DATA_LENGTH_10 = 10;

    }

    public interface GetStatusCommand {

        byte GET_STATUS_FROM_DEVICE_CMD = 0x3C;

        String SETTINGS_GET_STATUS = "SETTINGS_GET_STATUS";

        /**
         * Known payload sizes of 5 to 7, so the length field reads 6 to 8.
         */
        int GET_STATUS_FROM_DEVICE_DATA_LENGTH_5 = 5;

        int GET_STATUS_FROM_DEVICE_DATA_LENGTH_6 = 6;

        int GET_STATUS_FROM_DEVICE_DATA_LENGTH_7 = 7;

        /**
         * (byte) 0x000 is plain zero; the on value 0xFF reads -1 as a signed byte.
         */
        byte GET_STATUS_FROM_DEVICE_RECORD_OFF_VALUE = (byte) 0x000;

        byte GET_STATUS_FROM_DEVICE_RECORD_ON_VALUE = (byte) 0xFF;
    }

    public interface VuMeterCommand {

        byte REQUEST_ENABLE_VU_METER_CMD = 0x2E;// 46

        int RESPONSE_VU_METER_CMD = 0x2E;// 46

        public static final byte[] REQUEST_ENABLE_VU_METER_DATA_ON = new byte[]{(byte) 0xFF};

        public static final byte[] REQUEST_ENABLE_VU_METER_DATA_OFF = new byte[]{(byte) 0x00};

        String RECORD_VU_METER = "RECORD_VU_METER";

    }

    public interface ErrorCommand {

        /**
         * A response-only code with no request counterpart in this interface; like 0x26 below, it
         * is under 0x80, so a received command byte widens to the same int.
         */
        int RESPONSE_ERROR_CMD = 0x27;

    }

    public interface ConfirmCommand {

        int RESPONSE_CONFIRM_CMD = 0x26;

    }

    public interface RecordOnCommand {

        /**
         * Request and response share 0x35; stopping uses the next code, 0x36.
         */
        byte START_RECORDING_CMD = 0x35;// 53

        int RESPONSE_START_RECORDING_CMD = 0x35;// 53

        String RECORD_REC_ON = "RECORD_REC_ON";

    }

    public interface RecordOffCommand {

        byte STOP_RECORDING_CMD = 0x36;// 54

        int RESPONSE_STOP_RECORDING_CMD = 0x36;// 54

        String RECORD_REC_OFF = "RECORD_REC_OFF";
    }

    public interface StartSamplingCommand {

        /**
         * Only a response code is defined here, with payloads 0xFF and 0x00.
         */
        byte RESPONSE_START_SAMPLING_CMD = 0x3A;

        public static final byte[] RESPONSE_START_SAMPLING_ON = new byte[]{(byte) 0xFF};

        public static final byte[] RESPONSE_START_SAMPLING_OFF = new byte[]{(byte) 0x00};
    }

}
