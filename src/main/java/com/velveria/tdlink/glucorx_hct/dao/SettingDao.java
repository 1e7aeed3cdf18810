/*
 * Loads every setting row in _id order and writes settings back by name. Each row keeps its value
 * in one of four typed columns, chosen by conf_value_type. findAllSetting reads all four columns;
 * updateSetting writes only the type and the one column that type names.
 */
package com.velveria.tdlink.glucorx_hct.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.glucorx_hct.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the setting table, one row per conf_name.
 */
public class SettingDao extends AbstractDao {

	public SettingDao(SQLiteDatabase database) {
		super(database, "setting");
	}

	public List<Setting> findAllSetting() {
		// All four value columns are read whatever the type is; the caller uses the one that
		// conf_value_type names.
		Cursor cursor = findByRawQuery("SELECT conf_name, conf_value_type, conf_int_value, conf_str_value, conf_ft_value, conf_byte_value FROM setting ORDER BY _id", new ArrayList<String>());
		List<Setting> settings = new ArrayList<>();
		while (cursor.moveToNext()) {
			Setting setting = new Setting();
			setting.setConfName(cursor.getString(0));
			setting.setConfValueType(cursor.getInt(1));
			setting.setConfIntValue(cursor.getInt(2));
			setting.setConfStrValue(cursor.getString(3));
			setting.setConfFtValue(cursor.getFloat(4));
			setting.setConfByteValue(cursor.getBlob(5));
			settings.add(setting);
		}
		cursor.close();
		return settings;
	}

	/** Writes each setting's value, in the column its type names, to the row of its conf_name. */
	public void updateSetting(List<Setting> settings) {
		for (Setting setting : settings) {
			Map<String, Object> updatedFieldMap = new HashMap<>();
			updatedFieldMap.put("conf_value_type", setting.getConfValueType());
			// Type 1 is a string, 2 a float and 3 bytes; any other type, such as 0 or 7, writes
			// conf_int_value. The value columns not written keep their old contents.
			switch (setting.getConfValueType()) {
				case 1:
					updatedFieldMap.put("conf_str_value", setting.getConfStrValue());
					break;
				case 2:
					updatedFieldMap.put("conf_ft_value", setting.getConfFtValue());
					break;
				case 3:
					updatedFieldMap.put("conf_byte_value", setting.getConfByteValue());
					break;
				default:
					updatedFieldMap.put("conf_int_value", setting.getConfIntValue());
					break;
			}
			Map<String, String> whereConditionMap = new HashMap<>();
			whereConditionMap.put("conf_name", setting.getConfName());
			// A name that no row has updates nothing; no row is inserted.
			update(updatedFieldMap, whereConditionMap);
		}
	}
}
