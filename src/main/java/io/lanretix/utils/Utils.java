package io.lanretix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import io.lanretix.R;
import io.lanretix.activities.SearchActivity;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.sdk.bluetooth_ble.IDeviceCommand;
import io.lanretix.sdk.commands.CommandConstants;
import io.lanretix.sdk.commands.CommandController;
import io.lanretix.sdk.utils.MathUtils;

/**
 * This class provides utility methods for Lanretix App
 */
public class Utils {

    /*====================================================
     * ======================CONSTANT====================
     * ==================================================*/
    public static final boolean IS_DEBUG_MODE = false;

    public static final int LOG_INFO = 1;
    public static final int LOG_DEBUG = 2;
    public static final int LOG_WARN = 3;
    public static final int LOG_ERROR = 4;

    public static final int SLEEP_SHORT = 200;
    public static final int SLEEP_LONG = 500;

    /** Duration of a vibration */
    public static int VIBRATION_DURATION = 50;

    /** Maximum time of showing progress bar */
    public static int MAX_PROGRESS_BAR_SEARCH_TIME = 4;

    /** Minimum RSSI valued */
    public static int RSSI_MIN = -100;

    /** Maximum RSSI valued */
    public static int RSSI_MAX = -30;

    /** URL of Privacy Policy Page */
    public static String URL_PRIVACY_POLICY = "https://micmaker.example/pages/terms-legal-privacy-policy";

    /*====================================================
     * =========================BODY=====================
     * ==================================================*/
    /**
     * Log MESSAGE with TYPE for INFORMATION (I), DEBUG (D), WARNING (W) or ERROR (E)
     * @param aClass Class which executes this command
     * @param type int LOG_INFO | LOG_DEBUG | LOG_WARN | LOG_ERROR
     * @param message String
     */
    public static void log(Class<?> aClass, int type, String message) {
        // An unknown type matches no case and logs nothing. The tag is the fully qualified class
        // name.
        switch (type) {
            case LOG_INFO:
                Log.i(aClass.getName(), message);
                break;
            case LOG_ERROR:
                Log.e(aClass.getName(), message);
                break;
            case LOG_DEBUG:
                Log.d(aClass.getName(), message);
                break;
            case LOG_WARN:
                Log.w(aClass.getName(), message);
        }
    }



    /**
     * Split text by space and return first word
     * @param text String
     * @return first word
     */
    public static String getFirstWord(String text) {
        String[] splitText;
        String firstWord = "Lanretix";

        if (text != null) {
            // An empty text or one starting with a space yields an empty first word, e.g. " Pro"
            // gives "". A null text gives "Lanretix".
            splitText = text.split(" ");
            firstWord = splitText[0];
        }
        return firstWord;
    }

    /**
     * Sleep current Thread in to milliseconds
     * @param milliseconds int
     */
    public static void sleep(int milliseconds) {
        try {
            // An interrupt ends the sleep early and is only printed, so the caller cannot tell it
            // happened.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Show a message on context
     * @param context Context
     * @param message String
     */
    public static void toast(Context context, String message) {
        // IS_DEBUG_MODE is false, so this method never shows anything in this build.
        if (Utils.IS_DEBUG_MODE) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check if a Bluetooth device is an Lanretix device
     * @param scanRecord byte[]
     * @return boolean
     */
    public static boolean isThisLanretixDevice(byte[] scanRecord) {
        // Reads bytes 5 and 6 of the record, so a record shorter than 7 bytes throws
        // ArrayIndexOutOfBoundsException instead of returning false.
        byte[] deviceUUID = new byte[]{scanRecord[5], scanRecord[6]};

        // Byte 6 is compared only with the PRO value, for both kinds; byte 5 may match either the
        // PRO or the GO value.
        if (deviceUUID[1] == CommandConstants.UUID_SHORT_PRO[1] && (deviceUUID[0] == CommandConstants.UUID_SHORT_PRO[0] || deviceUUID[0] == CommandConstants.UUID_SHORT_GO[0])) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Bluetooth device is an PRO Lanretix device
     * @param scanRecord byte[]
     * @return boolean
     */
    public static boolean isThisProLanretixDevice(byte[] scanRecord) {
        byte[] deviceUUID = new byte[]{scanRecord[5], scanRecord[6]};

        // Only byte 5 decides the result here; byte 6 is read but not compared.
        if (deviceUUID[0] == CommandConstants.UUID_SHORT_PRO[0]) {
            return true;
        }

        return false;
    }

    /**
     * Set Current Enable State of 2 bottom buttons: Record and Setting
     * @param mImageViewRecord ImageView
     * @param mImageViewSetting ImageView
     */
    public static void setEnableStateOfBottomButtons(ImageView mImageViewRecord, ImageView mImageViewSetting) {
        int connectedDeviceNum = BluetoothSingleton.getInstance().getConnectedDeviceNum();

        float alphaUnableState = 0.5f;
        float alphaEnableState = 1f;

        // A negative count matches no branch, so both buttons keep their current state.
        if (connectedDeviceNum == 0) {
            mImageViewRecord.setEnabled(false);
            mImageViewRecord.setAlpha(alphaUnableState);
            mImageViewSetting.setEnabled(false);
            mImageViewSetting.setAlpha(alphaUnableState);

        } else if (connectedDeviceNum == 1) {
            mImageViewRecord.setEnabled(true);
            mImageViewRecord.setAlpha(alphaEnableState);
            mImageViewSetting.setEnabled(true);
            mImageViewSetting.setAlpha(alphaEnableState);

        } else if (connectedDeviceNum > 1) {
            mImageViewRecord.setEnabled(true);
            mImageViewRecord.setAlpha(alphaEnableState);
            mImageViewSetting.setEnabled(false);
            mImageViewSetting.setAlpha(alphaUnableState);
        }
    }

    /**
     * Start SearchActivity if no device is connected
     * @param activity Activity
     */
    public static void startSearchActivityIfNotConnected(Activity activity) {
        if (BluetoothSingleton.getInstance().getConnectedDeviceNum() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.all_devices_disconnected), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(activity, SearchActivity.class);
            activity.startActivity(intent);
            // Finishing after starting the search screen removes this activity, so Back does not
            // return to it.
            activity.finish();
        }
    }

    /**
     * Convert a normal value in input bar into value to send to device and send it
     * @param seekBarProgress int
     */
    public static void sendInputGainValueToDevice(Activity activity, int seekBarProgress, IDeviceCommand iCommand) {

        int reversedProgress = MathUtils.reverseInputGainValue(seekBarProgress);
        // The cast keeps only the low 8 bits, e.g. 200 is sent as the bit pattern 0xC8 (-56 as a
        // Java byte).
        byte dataByte = (byte) reversedProgress;
        byte[] data = new byte[]{dataByte};

        // The null check on iCommand comes first, so the device lookup is skipped when there is no
        // command callback.
        if (iCommand != null && BluetoothSingleton.getInstance().getSingleConnectedDevice().isConnected()) {
            String singleConnectedDeviceAddress = BluetoothSingleton.getInstance().getSingleConnectedDeviceAddress();
            CommandController.sendInputGainManualValueCommand(singleConnectedDeviceAddress, data, iCommand);
        } else {
            // This message only appears when IS_DEBUG_MODE is true, because Utils.toast shows
            // nothing otherwise.
            Utils.toast(activity, activity.getResources().getString(R.string.please_connect_first));
        }
    }

    /**
     * Formatting track number.
     *        e.g: 001, 010, 099
     * @param trackNumChoosing track number
     * @return formatted track number
     */
    public static String getFormattedTrackNumberingText(int trackNumChoosing) {
        String textTrackNum;
        // Zero and negative numbers are shown as "001". Examples: 7 gives "007", 42 gives "042",
        // and 1234 gives "1234" without truncation.
        if (trackNumChoosing < 1){
            textTrackNum = "001";
        } else if (trackNumChoosing < 10){
            textTrackNum = "00"+trackNumChoosing;
        } else if (trackNumChoosing < 100){
            textTrackNum = "0"+trackNumChoosing;
        } else {
            textTrackNum = String.valueOf(trackNumChoosing);
        }

        return textTrackNum;
    }

}
