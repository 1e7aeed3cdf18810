package com.velveria.tdlink.glucorx_hct.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

/**
 * Implemented by the activity that hosts ImportFragment.
 */
public interface OnImportListener {
	void onImportStarted();

	AndroidBluetoothConnection getMeterConnection();

	void onShowAlertDialog();

	void onImportFinished();
}
