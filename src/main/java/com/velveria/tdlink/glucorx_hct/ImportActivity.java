package com.velveria.tdlink.glucorx_hct;

import android.support.v4.app.FragmentActivity;

/**
 * Imports the records of one paired meter over Bluetooth.
 */
public class ImportActivity extends FragmentActivity {
	public static final String METER_MAC_ADDRESS = "METER_MAC_ADDRESS";
	/** True while an import runs; screens that may show a leave prompt close it then. */
	public static boolean sStartImport;
}
