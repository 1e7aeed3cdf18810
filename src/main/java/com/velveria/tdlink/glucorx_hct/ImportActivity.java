package com.velveria.tdlink.glucorx_hct;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.glucorx_hct.fragment.ImportFragment;
import com.velveria.tdlink.glucorx_hct.interfaces.OnImportListener;

import java.util.Locale;

/**
 * Imports the records of the meter whose address comes in METER_MAC_ADDRESS, through ImportFragment
 * and ImportMeterRecordService, and closes when the import ends.
 */
public class ImportActivity extends FragmentActivity implements OnImportListener {
	public static final String METER_MAC_ADDRESS = "METER_MAC_ADDRESS";
	/** True while an import runs; screens that may show a leave prompt close it then. */
	public static boolean sStartImport;

	private final AndroidBluetoothConnection mMeterConnection = new AndroidBluetoothConnection();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sStartImport = true;
		if (savedInstanceState == null) {
			// A new import: what an earlier one left in the service no longer counts.
			ImportMeterRecordService.sLastState = 0;
			ImportMeterRecordService.sLastMessage = null;
			BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
			String address = getIntent().getStringExtra(METER_MAC_ADDRESS).toUpperCase(Locale.US);
			ImportFragment.newInstance(address, false, false, adapter != null && !adapter.isEnabled())
					.show(getSupportFragmentManager(), "FRAGMENT_IMPORT");
		}
	}

	@Override
	public void onImportStarted() {
	}

	@Override
	public AndroidBluetoothConnection getMeterConnection() {
		return mMeterConnection;
	}

	@Override
	public void onShowAlertDialog() {
	}

	@Override
	public void onImportFinished() {
		sStartImport = false;
		finish();
	}
}
