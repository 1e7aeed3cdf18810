package com.velveria.pclinklibrary.exceptions;

/**
 * Stand-in for the meter maker's NotSupportBluetoothException (pclinklibrary): thrown when the
 * device has no Bluetooth adapter.
 */
public class NotSupportBluetoothException extends Exception {
	public NotSupportBluetoothException() {
		super("Bluetooth is not supported on this device");
	}
}
