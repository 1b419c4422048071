/*
 * Checked exception carrying only a message, serialised under version zero.
 */
package io.lanretix.sdk.bluetooth_ble.exceptions;

public class DeviceNameNotFoundException extends Exception {

	static final long serialVersionUID = 0;

	public DeviceNameNotFoundException(String msg) {
		super(msg);
	}
	
}
