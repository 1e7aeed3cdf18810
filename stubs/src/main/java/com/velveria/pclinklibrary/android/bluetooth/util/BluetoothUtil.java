package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the meter maker's BluetoothUtil (pclinklibrary): it reads the system's Bluetooth
 * adapter and the devices bonded with it, and tells meters of the supported series by name.
 */
public class BluetoothUtil {
	/** Names of the supported meter series begin with one of these (compared in lower case). */
	private static final String[] METER_SERIES = { "td", "glucorx" };

	/** The system's adapter, or null when the device has no Bluetooth. */
	public static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public static List<BluetoothDevice> getPairedDevices() throws NotSupportBluetoothException {
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter == null) {
			throw new NotSupportBluetoothException();
		}
		return new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
	}

	public static boolean checkMeterSeries(String lowerCaseName) {
		for (String series : METER_SERIES) {
			if (lowerCaseName.startsWith(series)) {
				return true;
			}
		}
		return false;
	}
}
