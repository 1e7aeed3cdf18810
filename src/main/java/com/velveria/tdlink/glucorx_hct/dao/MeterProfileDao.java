/*
 * Keeps one profile per meter, keyed by device_mac, in the real or the demo table chosen at
 * construction. A profile holds the meter's type, its id and the last_import bytes. Callers can
 * count or fetch a meter's row, add one, and replace its last_import.
 */
package com.velveria.tdlink.glucorx_hct.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.glucorx_hct.model.MeterProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes meter_profile, or demo_meter_profile in demo mode.
 */
public class MeterProfileDao extends AbstractDao {

	public MeterProfileDao(SQLiteDatabase database, boolean isDemo) {
		super(database, isDemo ? "demo_meter_profile" : "meter_profile");
	}

	public int findMeterProfileCount(String deviceMac) {
		// COUNT(*) always returns exactly one row, so moveToFirst needs no check here.
		Cursor cursor = findByRawQuery("SELECT COUNT(*) FROM " + mTableName + " WHERE device_mac = ?", Arrays.asList(deviceMac));
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/** The profile of the meter with this mac (or serial number), or null. */
	public MeterProfile findMeterProfile(String deviceMac) {
		Cursor cursor = findByRawQuery("SELECT _id, device_type, device_id, device_mac, last_import FROM " + mTableName + " WHERE device_mac = ?", Arrays.asList(deviceMac));
		MeterProfile meterProfile = null;
		// If several rows share the mac, only the first one the query returns is used.
		if (cursor.moveToFirst()) {
			meterProfile = new MeterProfile();
			meterProfile.setId(cursor.getInt(0));
			meterProfile.setDeviceType(cursor.getString(1));
			meterProfile.setDeviceId(cursor.getString(2));
			meterProfile.setDeviceMac(cursor.getString(3));
			meterProfile.setLastImport(cursor.getBlob(4));
		}
		cursor.close();
		return meterProfile;
	}

	public long insertMeterProfile(String deviceId, String deviceType, String deviceMac) {
		Map<String, Object> fieldDataMap = new HashMap<>();
		fieldDataMap.put("device_id", deviceId);
		fieldDataMap.put("device_type", deviceType);
		// last_import is not written here; updateLastImport sets it later.
		fieldDataMap.put("device_mac", deviceMac);
		return insert(fieldDataMap);
	}

	public void updateLastImport(String deviceMac, byte[] lastImport) {
		// Updates every row with this mac. A mac with no row changes nothing, and no row is added.
		update(Collections.<String, Object>singletonMap("last_import", lastImport), Collections.singletonMap("device_mac", deviceMac));
	}

	public void deleteAll(boolean isDemo) {
		// Picks the table from this argument, not from the mode given to the constructor, and
		// removes all of its rows.
		mDb.delete(isDemo ? "demo_meter_profile" : "meter_profile", null, null);
	}
}
