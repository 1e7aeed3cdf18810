/*
 * Lists the kept meters as "name/address" rows, followed by one row for other paired meters. A tap
 * dismisses the dialog. It then either starts a manual import for that meter's lowercased address
 * or opens the full paired-meter chooser on MainActivity.
 */
package com.velveria.tdlink.glucorx_hct.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceKey;
import com.velveria.tdlink.glucorx_hct.fragment.MeterPreferenceDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The manual import chooser: the meters kept in the meter dialog, then an entry that opens the
 * list of all paired meters (ManualImportDialogFragment). Its content is set in onCreate, so the
 * caller can still request window features after constructing it.
 */
public class ListViewDialog extends Dialog {
	private final MainActivity mActivity;
	/**
	 * The kept meters' addresses, in row order, filled in onCreate. Any row at or past this size
	 * is the extra entry.
	 */
	private final List<String> mAddresses = new ArrayList<String>();

	public ListViewDialog(Context context) {
		super(context);
		// The context must be a MainActivity; any other context throws ClassCastException here.
		mActivity = (MainActivity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = (ListView) getLayoutInflater().inflate(R.layout.manual_import, null);
		List<String> entries = new ArrayList<String>();
		int count = MeterPreferenceDialog.getPairedDeviceCount(mActivity);
		for (int i = 0; i < count; i++) {
			mAddresses.add(MeterPreferenceDialog.getKeptValue(mActivity, PreferenceKey.BLE_PAIRED_METER_ADDR_ + i));
			entries.add(MeterPreferenceDialog.getKeptValue(mActivity, PreferenceKey.BLE_PAIRED_METER_NAME_ + i) + "/" + mAddresses.get(i));
		}
		entries.add(mActivity.getString(R.string.other_paired_meter));
		list.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.meter_list_item, entries));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// Rows below the address count are kept meters, and the one row after them opens
				// the other chooser.
				if (position < mAddresses.size()) {
					// Locale.US keeps the lowercasing the same whatever the device language.
					mActivity.OnManualImportClicked(mAddresses.get(position).toLowerCase(Locale.US));
				} else {
					mActivity.showManualImportDialog();
				}
			}
		});
		setContentView(list);
	}
}
