/*
 * Lets the user choose one Bluetooth meter among the phone's paired devices and stores its name
 * and address in the preferences. onCreateDialog builds an empty single-choice list whose click
 * handler saves the choice and closes the dialog. afterOnStart runs from onStart or from the
 * caller. On newer systems it asks for the connect permission, otherwise it fills the list at
 * once, and requestedPermission fills it after the answer. The static helpers count stored meters
 * and supported paired meters without any dialog.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceKey;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the meters paired with the phone and keeps the chosen one in the preferences under
 * BLE_PAIRED_METER_NAME_0 and BLE_PAIRED_METER_ADDR_0. From the BLE button the list is filled in
 * onStart; on the first-run path it waits for afterOnStart, once the help screen is closed.
 */
public class MeterPreferenceDialog extends DialogFragment {
	/**
	 * Request code sent with the BLUETOOTH_CONNECT request from afterOnStart.
	 */
	public static final int REQUEST_BLUETOOTH_PERMISSION = 9;

	private ListView mMeterList;
	private final List<BluetoothDevice> mMeters = new ArrayList<BluetoothDevice>();

	public static MeterPreferenceDialog newInstance(Fragment owner, boolean fromBleButton, String barcodeData) {
		MeterPreferenceDialog dialog = new MeterPreferenceDialog();
		Bundle args = new Bundle();
		// onStart reads this flag to decide whether to list the meters at once.
		args.putBoolean("FROM_BLE_BUTTON", fromBleButton);
		dialog.setArguments(args);
		return dialog;
	}

	/** Number of meters kept by this dialog. */
	public static int getPairedDeviceCount(Context context) {
		int count = 0;
		// Counts consecutive address keys from suffix 0 and stops at the first empty one:
		// addresses under 0 and 1 with 2 empty give 2, and a gap hides every key after it.
		while (getKeptValue(context, PreferenceKey.BLE_PAIRED_METER_ADDR_ + count).length() > 0) {
			count++;
		}
		return count;
	}

	/** Number of meters of the supported series that the system keeps paired. */
	public static int getV3DeviceCount() {
		try {
			return getPairedMeters().size();
		} catch (NotSupportBluetoothException | SecurityException e) {
			return 0;
		}
	}

	private static List<BluetoothDevice> getPairedMeters() throws NotSupportBluetoothException {
		List<BluetoothDevice> meters = new ArrayList<BluetoothDevice>();
		for (BluetoothDevice device : BluetoothUtil.getPairedDevices()) {
			// Unnamed devices are skipped; names are lower-cased with Locale.US so the series
			// check does not depend on the phone's language.
			if (device.getName() != null && BluetoothUtil.checkMeterSeries(device.getName().toLowerCase(Locale.US))) {
				meters.add(device);
			}
		}
		return meters;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mMeterList = (ListView) getActivity().getLayoutInflater().inflate(R.layout.manual_import, null);
		mMeterList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mMeterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mMeters because listMeters builds the adapter rows from it in
				// the same order.
				BluetoothDevice meter = mMeters.get(position);
				// Only slot 0 is written, so a new choice replaces the previous meter.
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.BLE_PAIRED_METER_NAME_ + 0, meter.getName());
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.BLE_PAIRED_METER_ADDR_ + 0, meter.getAddress());
				dismiss();
			}
		});
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.select_meter).setView(mMeterList)
				.setNegativeButton(R.string.cancel, null).create();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getArguments().getBoolean("FROM_BLE_BUTTON")) {
			afterOnStart();
		}
	}

	/** Asks for the Bluetooth permission if it is missing, else lists the paired meters. */
	public void afterOnStart() {
		// The runtime BLUETOOTH_CONNECT permission applies from API level S on; older systems list
		// the meters straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getActivity().checkSelfPermission(
				Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			getActivity().requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT },
					REQUEST_BLUETOOTH_PERMISSION);
		} else {
			listMeters();
		}
	}

	/** Goes on once the permission has been answered. */
	public void requestedPermission() {
		// listMeters needs the activity, which a detached dialog no longer has.
		if (isAdded()) {
			listMeters();
		}
	}

	private void listMeters() {
		mMeters.clear();
		int message = 0;
		try {
			mMeters.addAll(getPairedMeters());
		} catch (NotSupportBluetoothException e) {
			message = R.string.android_device_not_support_bluetooth;
		} catch (SecurityException e) {
			message = R.string.bluetooth_permission_needed;
		}
		// A successful query with no meters still gets a hint toast, and the list is set below in
		// every case, even when empty.
		if (message == 0 && mMeters.isEmpty()) {
			message = R.string.confirm_pairing_and_selected_list;
		}
		if (message != 0) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
		String keptAddress = getKeptValue(getActivity(), PreferenceKey.BLE_PAIRED_METER_ADDR_ + 0);
		List<String> entries = new ArrayList<String>();
		for (BluetoothDevice meter : mMeters) {
			entries.add(meter.getName() + "/" + meter.getAddress());
		}
		mMeterList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, entries));
		for (int i = 0; i < mMeters.size(); i++) {
			// Marks the row whose address matches the kept one, ignoring case; with no kept
			// address, no row is checked.
			mMeterList.setItemChecked(i, mMeters.get(i).getAddress().equalsIgnoreCase(keptAddress));
		}
	}

	public static String getKeptValue(Context context, String key) {
		// A missing key yields the empty-string default, which the count loop treats as the end.
		return SharePreferencesUtils.getValueFromSharedPreferences(context, key, "").toString();
	}
}
