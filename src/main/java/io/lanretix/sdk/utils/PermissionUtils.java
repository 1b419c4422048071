package io.lanretix.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/**
 * Location permission and location service helpers.
 * Call requestLocationPermission() or turnOnLocation() manually where needed.
 */
public class PermissionUtils {
    /**
     * Passed as the request code so the caller can match the result to this request. The two codes
     * differ so their results can be told apart.
     */
    public static final int LOCATION_PERMISSION_REQUEST = 10001;
    public static final int LOCATION_TURN_ON_REQUEST = 10002;

    /**
     * Request Location Permission if SDK version is Marshmallow or greater and it is not granted yet
     */
    public static void requestLocationPermission(Activity activity) {
        // Runtime permissions and Activity.requestPermissions exist only from Marshmallow on, so
        // nothing is requested on older platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isLocationPermissionGranted(activity)) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_PERMISSION_REQUEST);
            }
        }
    }

    /**
     * Return true if SDK version is Marshmallow or greater & Location Permission granted
     */
    public static boolean isLocationPermissionGranted(Activity activity) {
        boolean isLocationPermissionGranted = false;
        // Below Marshmallow this always returns false, even though permissions there are granted
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                isLocationPermissionGranted = true;
            } else {
                isLocationPermissionGranted = false;
            }
        }

        return isLocationPermissionGranted;
    }

    public interface LocationCalling {
        void onLocationTurnOnCall();
    }

    /**
     * Invoke callback onLocationTurnOnCall() if SDK version is Marshmallow or greater & Location is not turned on
     */
    public static void turnOnLocation(Activity activity, LocationCalling locationCalling) {
        // The callback fires only on Marshmallow or later with GPS off. A null callback is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isLocationTurnedOn(activity)) {
                if (locationCalling != null) {
                    locationCalling.onLocationTurnOnCall();
                }
            }
        }
    }

    /**
     * Return true if the GPS location provider is enabled
     */
    public static boolean isLocationTurnedOn(Activity activity) {
        LocationManager locMgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts. If only network-based location is enabled, this still
        // reports off.
        return locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Return true if the app's target SDK version is Marshmallow or greater
     */
    public static boolean isTargetSdkVersionMarshmallowOrGreater(Activity activity) {
        boolean targetSdkVersionMarshmallowOrGreater = false;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (packageInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                targetSdkVersionMarshmallowOrGreater = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersionMarshmallowOrGreater;
    }
}
