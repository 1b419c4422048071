/*
 * Holds shared sleep durations, a thread priority value, fixed test device addresses and log-level
 * codes. It also routes log calls to android.util.Log with the class name as tag, and wraps
 * Thread.sleep.
 */
package io.lanretix.sdk.utils;

import android.util.Log;

public class Utils {
    public static final int SLEEP_SHORT = 200; //milliseconds
    public static final int SLEEP_LONG = 500; //milliseconds
    public static final int THREAD_PRIORITY_10 = 10;
    public static final String TESTING_BLE_ADDRESS = "02:00:00:00:00:01"; //BLE  address
    public static final String TESTING_BT_CLASSIC_ADDRESS = "02:00:00:00:00:02"; //BT classic address
    public static final int LOG_INFO = 1;
    public static final int LOG_DEBUG = 2;
    public static final int LOG_WARN = 3;
    public static final int LOG_ERROR = 4;

    public static void log(Class<?> classname, int logType, String content) {
        // Any level other than the four codes above matches no case, so nothing is logged.
        switch (logType) {
            case LOG_INFO:
                Log.i(classname.getName(), content);
                break;
            case LOG_DEBUG:
                Log.d(classname.getName(), content);
                break;
            case LOG_WARN:
                Log.w(classname.getName(), content);
                break;
            case LOG_ERROR:
                Log.e(classname.getName(), content);
                break;
        }
    }

    /**
     * If interrupted, this returns early, possibly before sleepTime has passed, after printing the
     * stack trace.
     */
    public static void sleep(int sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restored, so the caller still sees the request to stop.
            Thread.currentThread().interrupt();
        }
    }
}
