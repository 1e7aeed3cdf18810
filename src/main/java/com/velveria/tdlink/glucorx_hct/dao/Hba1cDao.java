/*
 * Maps Hba1c objects to rows of the hba1c table and back, keeping demo and real entries apart
 * through the isdemo column. Inserts and updates write the same three columns. _id is left to the
 * database on insert and is used only as the condition for update and delete.
 */
package com.velveria.tdlink.glucorx_hct.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.glucorx_hct.model.Hba1c;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads and writes the hba1c table.
 */
public class Hba1cDao extends AbstractDao {

	public Hba1cDao(SQLiteDatabase database) {
		super(database, "hba1c");
	}

	/** The entries of one mode, newest first. */
	public List<Hba1c> findHba1c(boolean isDemo) {
		// When two entries share an m_datetime, the one with the higher _id comes first. isdemo is
		// bound as the string "1" or "0".
		Cursor cursor = findByRawQuery("SELECT _id, m_datetime, value, isdemo FROM hba1c WHERE isdemo = ? ORDER BY m_datetime DESC, _id DESC", Arrays.asList(isDemo ? "1" : "0"));
		List<Hba1c> records = new ArrayList<>();
		while (cursor.moveToNext()) {
			Hba1c hba1c = new Hba1c();
			hba1c.setId(cursor.getInt(0));
			hba1c.setMeasureDateTime(cursor.getLong(1));
			hba1c.setValue(cursor.getDouble(2));
			hba1c.setIsDemo(cursor.getInt(3));
			records.add(hba1c);
		}
		cursor.close();
		return records;
	}

	public long insertHba1c(Hba1c hba1c) {
		return insert(toFieldMap(hba1c));
	}

	public void updateHba1c(Hba1c hba1c) {
		// An id that matches no row changes nothing and raises no error.
		update(toFieldMap(hba1c), idCondition(hba1c.getId()));
	}

	public void deleteHba1c(int id) {
		delete(idCondition(id));
	}

	public void deleteAll(boolean isDemo) {
		Map<String, String> whereConditionMap = new HashMap<>();
		// Removes only the rows of the given mode.
		whereConditionMap.put("isdemo", isDemo ? "1" : "0");
		delete(whereConditionMap);
	}

	private Map<String, Object> toFieldMap(Hba1c hba1c) {
		Map<String, Object> fieldDataMap = new HashMap<>();
		fieldDataMap.put("m_datetime", hba1c.getMeasureDateTime());
		fieldDataMap.put("value", hba1c.getValue());
		fieldDataMap.put("isdemo", hba1c.getIsDemo());
		return fieldDataMap;
	}

	private Map<String, String> idCondition(int id) {
		Map<String, String> whereConditionMap = new HashMap<>();
		whereConditionMap.put("_id", String.valueOf(id));
		return whereConditionMap;
	}
}
