/*
 * Runs one Bluetooth import for a caller that has bound the service: through ImportBinder the
 * caller gets the service, sets the meter connection, the address and the ServiceConnection it
 * bound with, then calls startImport, which works on a new thread. That thread checks that the
 * address is among the paired devices, connects, reads all records, disconnects, and saves only
 * the records newer than the meter profile's last import time. Each step goes out through report,
 * and each outcome through end. ImportActivity resets sLastState and sLastMessage before a new
 * import.
 */
package com.velveria.tdlink.glucorx_hct;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceKey;
import com.velveria.tdlink.glucorx_hct.fragment.ImportFragment;
import com.velveria.tdlink.glucorx_hct.model.MeterProfile;
import com.velveria.tdlink.glucorx_hct.service.ImportService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the records of one paired meter and saves the new ones, off the UI thread. Each step is
 * broadcast with ImportFragment's INTENT_* actions and the text in IMPORT_MESSAGE, and kept in
 * sLastState and sLastMessage; state 16 means the import has ended.
 */
public class ImportMeterRecordService extends Service {
	private static final String TAG = ImportMeterRecordService.class.getSimpleName();
	/**
	 * Set by startImport before the thread starts, so a screen that checks at once sees the import
	 * running.
	 */
	private static final int STATE_RUNNING = 1;
	public static final int STATE_ENDED = 16;

	public static boolean sBound;
	/**
	 * The last state and message outlive the broadcasts, so a screen that comes back later can
	 * show where the import stands.
	 */
	public static int sLastState;
	public static String sLastMessage;

	private final IBinder mBinder = new ImportBinder();
	/**
	 * unbindService needs the same connection object the binding was made with, so release uses
	 * this one.
	 */
	private ServiceConnection mImportMeterRecordServiceConnection;
	/**
	 * Must be set before startImport; the worker thread uses it without a null check.
	 */
	private AndroidBluetoothConnection mMeterConnection;
	private String mMeterMACAddress;

	public class ImportBinder extends Binder {
		public ImportMeterRecordService getService() {
			return ImportMeterRecordService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setImportMeterRecordServiceConnection(ServiceConnection connection) {
		mImportMeterRecordServiceConnection = connection;
	}

	public void setMeterConnection(AndroidBluetoothConnection meterConnection) {
		mMeterConnection = meterConnection;
	}

	public void setMeterMACAddress(String meterMACAddress) {
		mMeterMACAddress = meterMACAddress;
	}

	/** The import reads every record of the meter at the chosen address, whatever the mode. */
	public void setStartByListenMode(boolean startByListenMode) {
	}

	public void setBLEMode(boolean BLEMode) {
	}

	/**
	 * Returns at once. Each call starts another thread, so one call is expected per import.
	 */
	public void startImport() {
		sLastState = STATE_RUNNING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				importRecords();
			}
		}).start();
	}

	private void importRecords() {
		report(ImportFragment.INTENT_READY_START_IMPORT, getString(R.string.import_message_ready));
		try {
			// An unpaired address ends the import with the pairing prompt before any connection is
			// tried.
			if (!isPairedMeter(mMeterMACAddress)) {
				end(ImportFragment.INTENT_NEED_TO_PAIR_DEVICE, getString(R.string.confirm_pairing_and_selected_list));
				release();
				return;
			}
			report(ImportFragment.INTENT_CONNECTING_METER, getString(R.string.import_message_connecting));
			mMeterConnection.connect(mMeterMACAddress);
			report(ImportFragment.INTENT_CONNECT_METER_SUCCESS, getString(R.string.import_message_connected));
			report(ImportFragment.INTENT_IMPORTING, getString(R.string.import_message_importing));
			List<AbstractRecord> records;
			try {
				records = mMeterConnection.getAllRecords();
			} finally {
				// The disconnect in finally closes the link even when reading fails; the exception
				// then goes on to the catches below.
				mMeterConnection.disconnect();
			}
			int saved = saveRecords(records);
			if (saved > 0) {
				end(ImportFragment.INTENT_IMPORT_SUCCESSFUL, getString(R.string.import_message_successful, saved));
			} else {
				end(ImportFragment.INTENT_NO_RECORD_TO_IMPORT, getString(R.string.import_message_no_record));
			}
			// FINISH_IMPORT follows the outcome broadcast and repeats its text, read back from
			// sLastMessage, which end has just set.
			report(ImportFragment.INTENT_FINISH_IMPORT, sLastMessage);
		} catch (NotSupportBluetoothException e) {
			end(ImportFragment.INTENT_NOT_SUPPORT_BLUETOOTH, getString(R.string.android_device_not_support_bluetooth));
			release();
		} catch (IOException e) {
			Log.e(TAG, "meter does not answer", e);
			end(ImportFragment.INTENT_COMMUICATION_TIMEOUT, getString(R.string.import_message_no_answer));
		} catch (RuntimeException e) {
			Log.e(TAG, "import failed", e);
			end(ImportFragment.INTENT_UNKNOWN_EXCEPTION, getString(R.string.import_message_failed));
		}
	}

	/**
	 * Addresses are compared ignoring case. NotSupportBluetoothException from the paired-device
	 * lookup passes up to importRecords.
	 */
	private boolean isPairedMeter(String address) throws NotSupportBluetoothException {
		for (BluetoothDevice device : BluetoothUtil.getPairedDevices()) {
			if (device.getAddress().equalsIgnoreCase(address)) {
				return true;
			}
		}
		return false;
	}

	/** Saves the records through ImportService, as the Measure tab does, and counts the new ones. */
	private int saveRecords(List<AbstractRecord> records) {
		SQLiteDatabase db = DbHelper.getDbHelper(this).openDb();
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, PreferenceKey.DEMO_MODE, false).toString());
		ImportService importService = new ImportService(db, isDemo, this);
		// A meter with no profile yet gets one, built from its address and the stored project
		// code, so that the lookup below finds it.
		if (importService.findMeterProfileCount(mMeterMACAddress) == 0) {
			String projCode = SharePreferencesUtils.getValueFromSharedPreferences(this, PreferenceKey.PROJ_CODE, PreferenceDefaultValue.PROJ_CODE).toString();
			importService.insertMeterProfile(mMeterMACAddress, projCode, mMeterMACAddress);
		}
		MeterProfile meterProfile = importService.findImportMeterProfile(mMeterMACAddress);
		// The meal times come from preferences, with defaults where they are unset, and go to
		// every imported record.
		Map<String, String> timeMap = new HashMap<String, String>();
		String[][] times = { { PreferenceKey.GET_UP_TIME, PreferenceDefaultValue.GET_UP_TIME },
				{ PreferenceKey.BREAKFAST_TIME, PreferenceDefaultValue.BREAKFAST_TIME }, { PreferenceKey.LUNCH_TIME, PreferenceDefaultValue.LUNCH_TIME },
				{ PreferenceKey.DINNER_TIME, PreferenceDefaultValue.DINNER_TIME }, { PreferenceKey.SLEEP_TIME, PreferenceDefaultValue.SLEEP_TIME } };
		for (String[] time : times) {
			timeMap.put(time[0], String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, time[0], time[1])));
		}
		// Only readings newer than the last import from this meter are new.
		long lastImport = meterProfile.getLastImport() == null ? 0 : Long.parseLong(new String(meterProfile.getLastImport()));
		// With no stored time the start is 0, so every record counts. Example: stored 1000 and
		// records at 900, 1500 and 1200 save two, and newest becomes 1500.
		long newest = lastImport;
		int saved = 0;
		for (AbstractRecord record : records) {
			long measureTime = record.getMeasureTime().getTime();
			// The comparison is strict, so a record at exactly the stored time is not saved again.
			if (measureTime > lastImport) {
				importService.importMedicalRecord(this, record, record.getType(), meterProfile, timeMap, isDemo, 1);
				newest = Math.max(newest, measureTime);
				saved++;
			}
		}
		if (saved > 0) {
			// The time moves only when something was saved, and is stored as the bytes of its
			// decimal text, the form parsed above.
			importService.updateLastImport(mMeterMACAddress, String.valueOf(newest).getBytes());
		}
		return saved;
	}

	private void report(String action, String message) {
		sLastMessage = message;
		// setPackage keeps the broadcast within this app's receivers.
		sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra("IMPORT_MESSAGE", message));
	}

	private void end(String action, String message) {
		// The state is set before the broadcast, so a receiver that reads sLastState sees the
		// import as ended.
		sLastState = STATE_ENDED;
		report(action, message);
	}

	/** ImportFragment keeps the binding on these two alerts, so the service lets it go itself. */
	private void release() {
		sBound = false;
		getApplicationContext().unbindService(mImportMeterRecordServiceConnection);
	}
}
