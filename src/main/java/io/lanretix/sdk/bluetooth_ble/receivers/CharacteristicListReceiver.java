/*
 * Turns a broadcast about one GATT service into a typed callback for subclasses. onReceive reads
 * the device address, the serialised characteristic profiles and the parcelled service profile
 * from the intent extras. It converts them to platform objects before calling
 * onCharacteristicList.
 */
package io.lanretix.sdk.bluetooth_ble.receivers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.lanretix.sdk.bluetooth_ble.BTCharacteristicProfile;
import io.lanretix.sdk.bluetooth_ble.BTServiceProfile;
import io.lanretix.sdk.bluetooth_ble.DeviceService;

import java.util.ArrayList;
import java.util.List;

public abstract class CharacteristicListReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		
		String deviceAddress = intent.getStringExtra( DeviceService.EXTRA_DEVICE_ADDRESS );
		// Unchecked cast: the extra must hold an ArrayList of BTCharacteristicProfile or a
		// ClassCastException follows.
		ArrayList<BTCharacteristicProfile> charProfileList 
			= (ArrayList<BTCharacteristicProfile>)intent.getSerializableExtra( DeviceService.EXTRA_CHARACTERISTICS );
		List<BluetoothGattCharacteristic> charList = BTCharacteristicProfile.getCharacteristicList( charProfileList );
		// If the service extra is absent, serviceProfile is null and getService() throws
		// NullPointerException.
		BTServiceProfile serviceProfile = (BTServiceProfile)intent.getParcelableExtra( DeviceService.EXTRA_SERVICE );		
		onCharacteristicList(
				deviceAddress,
				serviceProfile.getService(),
				charList);

	}

	abstract public void onCharacteristicList( 
			String deviceAddress, 
			BluetoothGattService service,
			List<BluetoothGattCharacteristic> characteristicList);
	
}
