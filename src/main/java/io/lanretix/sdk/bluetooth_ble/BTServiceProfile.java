/*
 * Carries a GATT service across a broadcast as a Parcelable holding only its UUID string and type,
 * and builds a new platform service from them on the other side.
 */
package io.lanretix.sdk.bluetooth_ble;

import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * What a broadcast carries of a GATT service, enough to rebuild the platform object.
 */
public class BTServiceProfile implements Parcelable {

    private final String uuid;
    private final int serviceType;

    public BTServiceProfile(BluetoothGattService service) {
        uuid = service.getUuid().toString();
        serviceType = service.getType();
    }

    /**
     * Reads the fields in the order writeToParcel writes them, string then int; changing one side
     * without the other scrambles the service.
     */
    protected BTServiceProfile(Parcel in) {
        uuid = in.readString();
        serviceType = in.readInt();
    }

    public BluetoothGattService getService() {
        // The rebuilt service is empty: no characteristics or included services travel with it.
        return new BluetoothGattService(UUID.fromString(uuid), serviceType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(serviceType);
    }

    public static final Creator<BTServiceProfile> CREATOR = new Creator<BTServiceProfile>() {
        @Override
        public BTServiceProfile createFromParcel(Parcel in) {
            return new BTServiceProfile(in);
        }

        @Override
        public BTServiceProfile[] newArray(int size) {
            return new BTServiceProfile[size];
        }
    };
}
