/*
 * Unpacks a device-discovery broadcast into a typed onDeviceDiscovered callback that subclasses
 * implement.
 */
package io.lanretix.sdk.bluetooth_ble.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.lanretix.sdk.bluetooth_ble.DeviceService;

public abstract class DeviceDiscoveredReceiver extends BroadcastReceiver {

	/**
	 * A new device has been discovered.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		BluetoothDevice device 
			= (BluetoothDevice)intent.getParcelableExtra( DeviceService.EXTRA_DEVICE );
		// A missing RSSI extra reads as 0 and a missing flag as false.
		int rssi = intent.getIntExtra( DeviceService.EXTRA_RSSI, 0 );
		boolean isProLanretix = intent.getBooleanExtra( 
				DeviceService.EXTRA_PRO_LANRETIX, false);
		// The whole intent is passed on so subclasses can read other extras.
		onDeviceDiscovered( device, rssi, isProLanretix, intent );
		
	}

	abstract public void onDeviceDiscovered( 
			BluetoothDevice device, 
			int rssi,
			boolean isProLanretix,
			Intent intent);
	
}
