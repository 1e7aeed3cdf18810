/*
 * Reads and writes rows of the SQLite table medical_record, either as MedicalRecord objects or as
 * fixed-layout Object arrays for uploading. Every query is built as text with a WHERE 1 = 1 base
 * and an isdemo filter, plus optional type and date clauses whose values go into a selection list
 * in the same order as their placeholders. Read methods copy each row into a MedicalRecord, and
 * also set low, high and valueState from value_6, value_7 and value_8. insertMedicalRecord writes
 * those three back into the same columns. The upload queries join the matching meter profile
 * table, then fold each hematocrit row into the blood glucose row just before it.
 */
package com.velveria.tdlink.glucorx_hct.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each query opens its own Cursor and closes it before returning, so no cursor outlives a call.
 * The database handle mDb comes from the superclass.
 */
public class MedicalRecordDao extends AbstractDao {

	/**
	 * Passes the table name medical_record to AbstractDao; the raw SQL below names the same table
	 * directly.
	 */
	public MedicalRecordDao(SQLiteDatabase database) {
		super(database, "medical_record");
	}

	/* =============================== Select ================================ */

    public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String measureType, boolean isDemo) {
        // Passes null for both dates. TextUtils.isEmpty(null) is true, so no m_datetime bounds are
        // added and the result covers every date.
        return findLastestMedicalRecordByMeasureType(measureType, null, null, isDemo);
    }

	/**
	 * Returns every matching row, newest first. The list is empty when nothing matches; it is
	 * never null.
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String measureType, String measureStartDate, String measureEndDate, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<>();
		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		// The always-true 1 = 1 lets every later clause, fixed or optional, begin with AND
		// whatever combination of filters is present.
		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		// The flag becomes the text "1" or "0", since selection arguments are strings. A demo call
		// never sees real rows, and a real call never sees demo rows.
		selectionArgs.add(isDemo ? "1" : "0");

		// A null or empty measureType drops the type filter. For example,
		// findLastestMedicalRecordByMeasureType(null, false) returns non-demo rows of all types.
		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}
		// Both date bounds are inclusive and independent. With only a start date, every row from
		// that moment onward is returned.
		if (!TextUtils.isEmpty(measureStartDate)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(measureStartDate);
		}
		if (!TextUtils.isEmpty(measureEndDate)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(measureEndDate);
		}
		// The _id tie-break orders rows that share a timestamp, newest insert first, so repeated
		// calls list them in the same order.
		sql.append(" ORDER BY m_datetime DESC, _id DESC ");

		// The selectionArgs list must keep one entry per ? in the order the clauses were appended,
		// or values bind to the wrong columns.
		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

        List<MedicalRecord> medicalRecords = new ArrayList<>();
		// Columns are looked up by name, so the order of the select list does not matter here. A
		// name missing from the select list throws IllegalArgumentException.
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			// low and high are not stored separately; they always equal value_6 and value_7 as
			// read. insertMedicalRecord writes them back to the same columns.
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			// value_8 is read as an int and also becomes valueState. Any fraction stored in that
			// column is lost here.
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			medicalRecord.setValueState((int) medicalRecord.getValue8());
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));

            medicalRecords.add(medicalRecord);
		}
        // Not reached if a column lookup throws inside the loop, so the cursor is then left
        // unclosed.
        cursor.close();
		return medicalRecords;
	}

	/**
	 * Same mapping as above, with no date range and with rows whose value_4 is 3 excluded.
	 */
	public List<MedicalRecord> findMedicalRecordByMeasureType(String measureType, boolean isDemo) {
        List<String> selectionArgs = new ArrayList<>();
		List<String> columns = setAllMedicalRecordColumns();
        String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
            selectionArgs.add(measureType);
        }
		// In SQL a NULL value_4 makes this comparison NULL, not true, so rows with a NULL value_4
		// are excluded as well as those equal to 3.
		sql.append(" AND value_4 != 3 ");
        sql.append(" ORDER BY m_datetime DESC, _id DESC ");

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		List<MedicalRecord> medicalRecords = new ArrayList<>();
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			medicalRecord.setValueState((int) medicalRecord.getValue8());
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));

			medicalRecords.add(medicalRecord);
		}
		cursor.close();
		return medicalRecords;
	}

	/**
	 * Returns the first matching row, or null when the cursor is empty.
	 */
	public MedicalRecord findMedicalRecordByMedicalRecordId(String id, boolean isDemo) {
        List<String> selectionArgs = new ArrayList<>();
		List<String> columns = setAllMedicalRecordColumns();
        String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");
		// With a null or empty id there is no _id filter and no ORDER BY. The result is then
		// whichever row of that demo flag SQLite returns first.
		if (!TextUtils.isEmpty(id)) {
			sql.append(" AND _id = ? ");
            selectionArgs.add(id);
        }
        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
        MedicalRecord medicalRecord = null;
		// The zero-row case leaves medicalRecord null, which callers must handle.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

            medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			medicalRecord.setValueState((int) medicalRecord.getValue8());
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
		}
        cursor.close();
        return medicalRecord;
	}

	/** 过滤HI数据 */
    public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(String measureType, String measureStartDate, String measureEndDate, boolean isDemo) {
        // Combines the type and inclusive date filters with the value_4 != 3 exclusion, newest
        // first.
        List<String> selectionArgs = new ArrayList<>();
		List<String> columns = setAllMedicalRecordColumns();
        String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
            selectionArgs.add(measureType);
        }
		if (!TextUtils.isEmpty(measureStartDate)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(measureStartDate);
		}
		if (!TextUtils.isEmpty(measureEndDate)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(measureEndDate);
		}
		sql.append(" AND value_4 != 3 ");
		// Unlike the other list queries there is no _id tie-break, so rows sharing a timestamp
		// come back in an order SQLite does not fix.
		sql.append(" ORDER BY m_datetime DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		List<MedicalRecord> medicalRecords = new ArrayList<>();
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			medicalRecord.setValueState((int) medicalRecord.getValue8());
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));

			medicalRecords.add(medicalRecord);
		}
        cursor.close();
		return medicalRecords;
	}

    /**
     * Builds the same SQL as the four-argument findLastestMedicalRecordByMeasureType: no value_4
     * exclusion, ordered by m_datetime then _id, both descending.
     */
    public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDateOrderByDate(String measureType, String measureStartDate, String measureEndDate, boolean isDemo) {
        List<String> selectionArgs = new ArrayList<>();
		List<String> columns = setAllMedicalRecordColumns();
        String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
            selectionArgs.add(measureType);
        }
		if (!TextUtils.isEmpty(measureStartDate)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(measureStartDate);
		}
		if (!TextUtils.isEmpty(measureEndDate)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(measureEndDate);
		}
        sql.append(" ORDER BY m_datetime DESC ,_id DESC ");

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		List<MedicalRecord> medicalRecords = new ArrayList<>();
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
			medicalRecord.setLow(medicalRecord.getValue6());
			medicalRecord.setValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
			medicalRecord.setHigh(medicalRecord.getValue7());
			medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
			medicalRecord.setValueState((int) medicalRecord.getValue8());
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
			medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
			medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
			medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			medicalRecord.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
			medicalRecord.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));

			medicalRecords.add(medicalRecord);
		}
        cursor.close();
		return medicalRecords;
	}

	/**
	 * Counts rows under the same filters as the date-range finders, without the value_4 exclusion.
	 */
	public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(String measureType, String startDate, String endDate, boolean isDemo) {
        List<String> selectionArgs = new ArrayList<>();

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) AS _count");
		sql.append(" FROM medical_record");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
            selectionArgs.add(measureType);
        }
        if (!TextUtils.isEmpty(startDate)) {
			sql.append(" AND m_datetime >= ? ");
            selectionArgs.add(startDate);
        }
        if (!TextUtils.isEmpty(endDate)) {
            sql.append(" AND m_datetime <= ? ");
            selectionArgs.add(endDate);
        }

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
        // An aggregate COUNT with no GROUP BY always yields exactly one row, so moveToFirst
        // succeeds. The count is 0 when nothing matches.
        cursor.moveToFirst();
        int totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();
        return totalCount;
    }

	/**
	 * 查询上传数据
	 */
	public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {
        // Selects rows whose rec_status is not 1, newest id first, and hands the cursor to
        // setUploadRecords, which both closes it and merges the rows.
        List<String> selectionArgs = new ArrayList<>();
		List<String> columns = setUploadRecordColumns(isDemo);
        String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		// Table names cannot be bound as parameters, so the profile table is picked by
		// concatenation from two fixed literals. The LEFT JOIN keeps records with no matching
		// profile; their device_type and device_id come back null.
		sql.append(" LEFT JOIN " + (isDemo ? "demo_meter_profile" : "meter_profile"));
		sql.append(" ON medical_record.meter_profile_id = " + (isDemo ? "demo_meter_profile" : "meter_profile") + "._id");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");
		// A NULL rec_status fails this test, so such rows are never picked for upload.
		// updateMedicalRecordRecStatus(int, …) sets this column to 1 once a row is sent.
		sql.append(" AND medical_record.rec_status != 1 ");
        // Descending _id order puts a glucose row directly before the hematocrit row whose id is
        // one lower. This is the adjacency that setUploadRecords tests before merging.
        sql.append(" ORDER BY medical_record._id DESC ");

        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
        List<Object[]> medicalRecords = setUploadRecords(cursor);
		return medicalRecords;
	}

    public List<Object[]> findNotUploadedSHealthMedicalRecord(boolean isDemo) {
        // Selects by rec_status2 instead of rec_status. updateSHealthMedicalRecordRecStatus sets
        // that column to 1.
        List<String> selectionArgs = new ArrayList<>();
        List<String> columns = setUploadRecordColumns(isDemo);
        String column = convertColumns(columns);

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT " + column);
        sql.append(" FROM medical_record");
        sql.append(" LEFT JOIN " + (isDemo ? "demo_meter_profile" : "meter_profile"));
        sql.append(" ON medical_record.meter_profile_id = " + (isDemo ? "demo_meter_profile" : "meter_profile") + "._id");
        sql.append(" WHERE 1 = 1 ");
        sql.append(" AND isdemo = ? ");
        selectionArgs.add(isDemo ? "1" : "0");
        sql.append(" AND medical_record.rec_status2 != 1 ");

        // There is no ORDER BY here, so the order the merge step sees is whatever SQLite returns.
        // A hematocrit row merges only if its glucose row happens to precede it with an id one
        // higher.
        Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);
        List<Object[]> medicalRecords = setUploadRecords(cursor);
        return medicalRecords;
    }

	public void insertMedicalRecord(MedicalRecord medicalRecord) {
        // Every column except _id is written. _id is left for the database to assign.
        HashMap<String, Object> fieldDataMap = new HashMap<>();
		fieldDataMap.put("m_type", medicalRecord.getMeasurementType());
		fieldDataMap.put("m_datetime", medicalRecord.getMeasureDateTime());
		fieldDataMap.put("value_1", medicalRecord.getValue1());
		fieldDataMap.put("value_2", medicalRecord.getValue2());
		fieldDataMap.put("value_3", medicalRecord.getValue3());
		fieldDataMap.put("value_4", medicalRecord.getValue4());
		fieldDataMap.put("value_5", medicalRecord.getValue5());
		// low, high and the numeric valueState are stored in value_6, value_7 and value_8, the
		// columns the read methods copy them back from.
		fieldDataMap.put("value_6", medicalRecord.getLow());
		fieldDataMap.put("value_7", medicalRecord.getHigh());
		fieldDataMap.put("value_8", medicalRecord.getValueState().getValue());
		fieldDataMap.put("measure_slot", medicalRecord.getMeasureSlot());
		fieldDataMap.put("meter_profile_id", medicalRecord.getMeterProfileId());
		fieldDataMap.put("raw_data", medicalRecord.getRawData());
		fieldDataMap.put("rec_status", medicalRecord.getRecStatus());
		fieldDataMap.put("rec_status2", medicalRecord.getRecStatus2());
		fieldDataMap.put("data_sys_id", medicalRecord.getDataSysId());
		fieldDataMap.put("gid", medicalRecord.getGId());
		fieldDataMap.put("pid", medicalRecord.getPId());
		fieldDataMap.put("isdemo", medicalRecord.getIsDemo());
		fieldDataMap.put("extension_id", medicalRecord.getExtensionId());
		fieldDataMap.put("content", medicalRecord.getContent());
		fieldDataMap.put("type1", medicalRecord.getType1());
		fieldDataMap.put("type2", medicalRecord.getType2());
        insert(fieldDataMap);
	}

	public void insertMedicalRecords(List<MedicalRecord> medicalRecords) {
		// Wraps the whole batch in one transaction. If any insert throws, setTransactionSuccessful
		// is skipped and endTransaction rolls back every row from this call.
		try {
			mDb.beginTransaction();
			for (MedicalRecord medicalRecord : medicalRecords) {
				insertMedicalRecord(medicalRecord);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public void updateMedicalRecordRecStatus(int id, String dataSysId, String gId, String pId, int hctId) {
        // The same field map, with rec_status forced to 1 and the server identifiers, is applied
        // to both ids.
        HashMap<String, Object> updatedFieldMap = new HashMap<>();
		updatedFieldMap.put("rec_status", 1);
		updatedFieldMap.put("data_sys_id", dataSysId);
		updatedFieldMap.put("gid", gId);
		updatedFieldMap.put("pid", pId);

        // The first pass updates id and the second updates hctId. A glucose row and the hematocrit
        // row merged into it (whose id setUploadRecords places at index 22) can be marked
        // together.
        for (int i = 0; i < 2; i++) {
            int updateId = i == 0 ? id : hctId;
            // An id of 0 or below skips that row. For example, hctId 0, the default at index 22
            // for unmerged rows, updates only id.
            if (updateId > 0) {
                HashMap<String, String> whereConditionMap = new HashMap<>();
                whereConditionMap.put("_id", String.valueOf(updateId));
                update(updatedFieldMap, whereConditionMap);
            }
        }
	}

	public void updateSHealthMedicalRecordRecStatus(int id) {
        // Sets rec_status2 alone. rec_status and the server identifiers are left untouched.
        HashMap<String, Object> updatedFieldMap = new HashMap<>();
		updatedFieldMap.put("rec_status2", 1);

        HashMap<String, String> whereConditionMap = new HashMap<>();
		whereConditionMap.put("_id", String.valueOf(id));
        update(updatedFieldMap, whereConditionMap);
	}

	public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord, boolean isDemo) {
        // Copies both status columns from the object as they are, so callers set the values they
        // want before calling.
        Map<String, Object> updatedFieldMap = new HashMap<>();
		updatedFieldMap.put("rec_status", medicalRecord.getRecStatus());
		updatedFieldMap.put("rec_status2", medicalRecord.getRecStatus2());

		Map<String, String> whereConditionMap = new HashMap<>();
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));
		// Matching on isdemo as well as _id means a record passed with the wrong flag updates
		// nothing.
		whereConditionMap.put("isdemo", isDemo ? "1" : "0");
        update(updatedFieldMap, whereConditionMap);
	}

	public void updateMedicalRecordContent(MedicalRecord medicalRecord, boolean isDemo) {
        // Only content is rewritten, with the same _id plus isdemo match as above.
        Map<String, Object> updatedFieldMap = new HashMap<>();
        updatedFieldMap.put("content", medicalRecord.getContent());

        Map<String, String> whereConditionMap = new HashMap<>();
        whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));
		whereConditionMap.put("isdemo", isDemo ? "1" : "0");
        update(updatedFieldMap, whereConditionMap);
	}

	public void updateMedicalRecordValue3(MedicalRecord medicalRecord) {
        // Writes value_3 and both status flags. Unlike the two methods above, it matches on _id
        // alone with no isdemo condition.
        HashMap<String, Object> updatedFieldMap = new HashMap<>();
		updatedFieldMap.put("value_3", medicalRecord.getValue3());
        updatedFieldMap.put("rec_status", medicalRecord.getRecStatus());
        updatedFieldMap.put("rec_status2", medicalRecord.getRecStatus2());

        HashMap<String, String> whereConditionMap = new HashMap<>();
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));
        update(updatedFieldMap, whereConditionMap);
	}


    /* ================================= Other ================================ */


	private List<String> setUploadRecordColumns(boolean isDemo) {
        // The positions here line up with array indexes 0 to 21 built in setUploadRecords. Columns
        // are qualified because both joined tables are in scope.
        List<String> columns = new ArrayList<>();
		columns.add("medical_record._id"); // 0
		columns.add("medical_record.m_type"); // 1
		columns.add("medical_record.m_datetime"); // 2
        columns.add("medical_record.value_1"); // 3
		columns.add("medical_record.value_2"); // 4
		columns.add("medical_record.value_3"); // 5
		columns.add("medical_record.value_4"); // 6
		columns.add("medical_record.value_5"); // 7
		columns.add("medical_record.measure_slot"); // 8
		// Device fields come from whichever profile table the query joined. Its table name must
		// match the one chosen in the LEFT JOIN, or the query fails.
		columns.add((isDemo ? "demo_meter_profile" : "meter_profile") + ".device_type"); // 9
		columns.add((isDemo ? "demo_meter_profile" : "meter_profile") + ".device_id"); // 10
        columns.add("medical_record.rec_status"); // 11
		columns.add("medical_record.rec_status2"); // 12
		columns.add("medical_record.data_sys_id"); // 13
		columns.add("medical_record.gid"); // 14
		columns.add("medical_record.pid"); // 15
		columns.add("medical_record.extension_id"); // 16
		columns.add("medical_record.content"); // 17
        // value_6 to value_8 and type2 were placed after content. Array consumers rely on their
        // indexes 18 to 21, so new columns belong at the end.
        columns.add("medical_record.value_6"); // 18
		columns.add("medical_record.value_7"); // 19
		columns.add("medical_record.value_8"); // 20
		columns.add("medical_record.type2"); // 21
		return columns;
	}

	private List<String> setAllMedicalRecordColumns() {
        // The indexes noted here are informational only: the MedicalRecord mapping looks every
        // column up by name.
        List<String> columns = new ArrayList<>();
		columns.add("_id"); // 0
		columns.add("m_type"); // 1
		columns.add("m_datetime"); // 2
		columns.add("value_1"); // 3
		columns.add("value_2"); // 4
		columns.add("value_3"); // 5
		columns.add("value_4"); // 6
		columns.add("value_5"); // 7
		columns.add("value_6"); // 8
		columns.add("value_7"); // 9
        columns.add("value_8"); // 10
		columns.add("measure_slot"); // 11
		columns.add("meter_profile_id"); // 12
		columns.add("raw_data"); // 13
		columns.add("rec_status"); // 14
		columns.add("rec_status2"); // 15
		columns.add("data_sys_id"); // 16
		columns.add("gid"); // 17
		columns.add("pid"); // 18
		columns.add("isdemo"); // 19
		columns.add("extension_id"); // 20
		columns.add("content"); // 21
		columns.add("type1"); // 22
		columns.add("type2"); // 23
        return columns;
    }

    private List<Object[]> setUploadRecords(Cursor cursor) {
        // Values are read by bare column name. Adding a profile column that shares a name with a
        // medical_record column (such as _id) would make that lookup ambiguous.
        List<Object[]> medicalRecords = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Element types differ from the MedicalRecord mapping: value_4 and value_5 are read as
            // ints here. Slot 22 starts at 0 and later holds the id of a merged hematocrit row.
            Object[] objects = new Object[]{
                    /** 0 */ cursor.getInt(cursor.getColumnIndexOrThrow("_id")), // MED_ID
                    /** 1 */ cursor.getInt(cursor.getColumnIndexOrThrow("m_type")), // MED_M_TYPE
                    /** 2 */ cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")), // MED_M_DATETIME
                    /** 3 */ cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")), // MED_VALUE_1
                    /** 4 */ cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")), // MED_VALUE_2
                    /** 5 */ cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")), // MED_VALUE_3
                    /** 6 */ cursor.getInt(cursor.getColumnIndexOrThrow("value_4")), // MED_VALUE_4
                    /** 7 */ cursor.getInt(cursor.getColumnIndexOrThrow("value_5")), // MED_VALUE_5
                    /** 8 */ cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")), // MED_MEASURE_SLOT
                    /** 9 */ cursor.getString(cursor.getColumnIndexOrThrow("device_type")), // DEVICE_TYPE
                    /** 10 */ cursor.getString(cursor.getColumnIndexOrThrow("device_id")), // DEVICE_ID
                    /** 11 */ cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")), // MED_REC_STATUS
                    /** 12 */ cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")), // MED_REC_STATUS2
                    /** 13 */ cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")), // DATA_SYS_ID
                    /** 14 */ cursor.getString(cursor.getColumnIndexOrThrow("gid")), // GID
                    /** 15 */ cursor.getString(cursor.getColumnIndexOrThrow("pid")), // PID
			        /** 16 */ cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")), // EXTENSION_ID
		            /** 17 */ cursor.getString(cursor.getColumnIndexOrThrow("content")), // CONTENT
			        /** 18 */ cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")), // MED_VALUE_6
		            /** 19 */ cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")), // MED_VALUE_7
		            /** 20 */ cursor.getInt(cursor.getColumnIndexOrThrow("value_8")), // MED_VALUE_8
			        /** 21 */ cursor.getInt(cursor.getColumnIndexOrThrow("type2")), // MED_TYPE
		            /** 22 **/ 0
            };
            medicalRecords.add(objects);
        }
        // All rows are copied into arrays before merging because the merge looks back at the
        // previous raw row. The cursor is no longer needed at that point.
        cursor.close();

		// Merge each valid HCT record into the BG record right before it
		final int MED_INDEX = 0;
		final int MED_M_TYPE = 1;
		final int MED_VALUE_1 = 3;
		final int MED_VALUE_8 = 20;
		final int HEMATOCRIT = 65535;
		// Output list. Glucose rows and rows of other types are appended; hematocrit rows are
		// never appended themselves.
		List<Object[]> medicalRecords2 = new ArrayList<>();
		for (int i = 0; i < medicalRecords.size(); i++) {
            Object[] objects = medicalRecords.get(i);
            // The type is parsed back from text so the comparison works whatever boxed number type
            // the array holds.
            int type = Integer.valueOf(objects[MED_M_TYPE].toString());
			if (type == PCLinkLibraryEnum.MeasurementType.BG.getValue()) {
				// For glucose rows, slot 7 (value_5) is cleared to 0 and reused to carry the
				// hematocrit reading. A glucose row with no merged reading therefore reports 0
				// there.
				objects[7] = 0;
				medicalRecords2.add(objects);
			} else if (type == PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue()) {
				// A hematocrit row at index 0 has no predecessor and is simply dropped.
				if (i - 1 >= 0) {
					// An HCT row is merged only into the row whose id is one higher, the glucose
					// reading it was saved with. An HCT row whose value_1, truncated to int, equals
					// HEMATOCRIT is dropped without merging. Parsing the Double's text as a Float
					// truncates, so 42.7 gives 42.
					if ((Float.valueOf(objects[MED_VALUE_1].toString()).intValue() != HEMATOCRIT) && (Integer) medicalRecords.get(i - 1)[MED_INDEX] == (Integer) objects[MED_INDEX] + 1) {
						Object[] prevObjects = medicalRecords.get(i - 1);
						int prevType = Integer.valueOf(prevObjects[MED_M_TYPE].toString());
						// The previous row must be glucose, and the hematocrit row's value_8 must
						// not be ValueState.Invalid. For example, a row with value_1 40.0 and a
						// valid state, after glucose id 11 with its own id 10, sets slot 7 to 40
						// and slot 22 to 10.
						if (prevType == PCLinkLibraryEnum.MeasurementType.BG.getValue() && Float.valueOf(objects[MED_VALUE_8].toString()).intValue() != PCLinkLibraryEnum.ValueState.Invalid.getValue()) {
							prevObjects[7] = Float.valueOf(objects[MED_VALUE_1].toString()).intValue(); // HCT数据
							prevObjects[22] = Integer.valueOf(objects[MED_INDEX].toString()); // HCT record id
							// The glucose row was the last one appended, and prevObjects is that
							// same array, so this set replaces it with itself. The changes made
							// just above are already in place.
							medicalRecords2.set(medicalRecords2.size() - 1, prevObjects);
						}
					}
				}
			} else medicalRecords2.add(objects);
		}
        // Hematocrit rows appear only through slot 22 of their glucose row. Unmerged ones are
        // missing entirely, and the result can be shorter than the row count.
        return medicalRecords2;
    }

    public void deleteAllDemoRecord() {
        // Has the same effect as deleteAllRecord(true).
        Map<String, String> whereConditionMap = new HashMap<>();
        whereConditionMap.put("isdemo", "1");
        delete(whereConditionMap);
    }

	public void deleteAllRecord(boolean isDemo) {
		// Removes every row for one demo flag, with no type or date filter. The other flag's rows
		// are left intact.
		Map<String, String> whereConditionMap = new HashMap<>();
		whereConditionMap.put("isdemo", isDemo ? "1" : "0");
		delete(whereConditionMap);
	}
}
