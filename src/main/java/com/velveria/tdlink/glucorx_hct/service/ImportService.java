/*
 * Turns each reading a meter reports into a MedicalRecord and inserts it, and passes meter profile
 * lookups, inserts and last-import updates to MeterProfileDao. The demo flag is fixed for the
 * profile DAO at construction, but each importMedicalRecord call marks its record with its own
 * flag. Glucose readings also get a measure slot and time slot, worked out from the subtype, the
 * measure time, the caller's time map and the stored eat time.
 */
package com.velveria.tdlink.glucorx_hct.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceKey;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.dao.MeterProfileDao;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.model.MeterProfile;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

import java.util.Map;

/**
 * Saves what a meter reports: its meter profile, and each reading as a medical_record row.
 */
public class ImportService {

	private MedicalRecordDao mMedicalRecordDao;
	private MeterProfileDao mMeterProfileDao;

	/**
	 * The context is not used here, and isDemo reaches only the meter profile DAO.
	 */
	public ImportService(SQLiteDatabase db, boolean isDemo, Context context) {
		mMedicalRecordDao = new MedicalRecordDao(db);
		mMeterProfileDao = new MeterProfileDao(db, isDemo);
	}

	public int findMeterProfileCount(String serialNo) {
		return mMeterProfileDao.findMeterProfileCount(serialNo);
	}

	public long insertMeterProfile(String deviceId, String deviceType, String deviceMac) {
		return mMeterProfileDao.insertMeterProfile(deviceId, deviceType, deviceMac);
	}

	/** The profile of the meter with this serial number (or mac), or null. */
	public MeterProfile findImportMeterProfile(String serialNo) {
		return mMeterProfileDao.findMeterProfile(serialNo);
	}

	/** Keeps in the meter's profile what was last imported from it (the newest reading's time). */
	public void updateLastImport(String deviceMac, byte[] lastImport) {
		mMeterProfileDao.updateLastImport(deviceMac, lastImport);
	}

	/**
	 * Saves one reading of the meter. A glucose reading keeps subType (General, AC or PC) as its
	 * slot in value_4, the measure slot of its time of day and, in value_5, the AC/PC/AM/PM time
	 * slot that follows from it.
	 */
	public void importMedicalRecord(Context context, AbstractRecord record, PCLinkLibraryEnum.BloodGlucoseType subType,
			MeterProfile meterProfile, Map<String, String> timeMap, boolean isDemo, int extensionId) {
		MedicalRecord medicalRecord = new MedicalRecord();
		// The meter's Date is stored as epoch milliseconds.
		medicalRecord.setMeasureDateTime(record.getMeasureTime().getTime());
		medicalRecord.setMeasurementType(getMeasurementType(record).getValue());
		// Both types are stored as their enum numbers.
		medicalRecord.setType1(record.getType().getValue());
		medicalRecord.setType2(record.getType2().getValue());
		medicalRecord.setValue1(record.getValue());
		medicalRecord.setLow(record.getLow());
		medicalRecord.setHigh(record.getHigh());
		medicalRecord.setValueState(record.getValueState());
		// With no profile the record is linked to id 0.
		medicalRecord.setMeterProfileId(meterProfile == null ? 0 : meterProfile.getId());
		medicalRecord.setIsDemo(isDemo ? 1 : 0);
		medicalRecord.setExtensionId(extensionId);
		// Only glucose readings fill value4, the measure slot and value5; other types leave them
		// at 0.
		if (record instanceof BloodGlucoseRecord) {
			// subType must not be null here, or getValue throws.
			medicalRecord.setValue4(subType.getValue());
			// The stored eat time is cast to Float, so it must have been saved as a float.
			TDLinkEnum.EatTime eatTime = MedicalRecordUtils.getEatTime((Float) SharePreferencesUtils
					.getValueFromSharedPreferences(context, PreferenceKey.EAT_TIME, PreferenceDefaultValue.EAT_TIME));
			int[] range = MedicalRecordUtils.calGlucoseTimeRange(subType, medicalRecord.getMeasureDateTime(), timeMap, eatTime);
			// Index 1 of the range becomes the measure slot, and the whole range decides the time
			// slot.
			medicalRecord.setMeasureSlot(range[1]);
			medicalRecord.setValue5(MedicalRecordUtils.getGlucoseTimeSlot(range));
		}
		// The new row's id is not put back on the record or returned.
		mMedicalRecordDao.insertMedicalRecord(medicalRecord);
	}

	/**
	 * Checked in this order; any record of a class not named here is stored as UA.
	 */
	private PCLinkLibraryEnum.MeasurementType getMeasurementType(AbstractRecord record) {
		if (record instanceof BloodGlucoseRecord) {
			return PCLinkLibraryEnum.MeasurementType.BG;
		} else if (record instanceof HCTRecord) {
			return PCLinkLibraryEnum.MeasurementType.HEMATOCRIT;
		} else if (record instanceof KTRecord) {
			return PCLinkLibraryEnum.MeasurementType.KT;
		} else if (record instanceof HBRecord) {
			return PCLinkLibraryEnum.MeasurementType.HB;
		} else if (record instanceof LACRecord) {
			return PCLinkLibraryEnum.MeasurementType.LACTATE;
		} else if (record instanceof CHOLRecord) {
			return PCLinkLibraryEnum.MeasurementType.CHOL;
		}
		return PCLinkLibraryEnum.MeasurementType.UA;
	}
}
