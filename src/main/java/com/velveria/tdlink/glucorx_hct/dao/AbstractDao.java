/*
 * Builds the SQL pieces its subclasses need: a column list, a where clause of ? placeholders with
 * the matching argument list, and ContentValues from a field map. Each subclass names its table
 * once; insert, update and delete then act on that table. Raw queries bind a list of strings in
 * order.
 */
package com.velveria.tdlink.glucorx_hct.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the DAOs: one table of one database. Values always go in as ? arguments; several
 * where-entries are ANDed.
 */
public class AbstractDao {

	protected SQLiteDatabase mDb;
	protected String mTableName;

	public AbstractDao(SQLiteDatabase database, String tableName) {
		mDb = database;
		mTableName = tableName;
	}

	/**
	 * For example [a, b] gives " a, b ", with a space on each side so it fits between SELECT and
	 * FROM. An empty list gives a single space.
	 */
	protected String convertColumns(List<String> columns) {
		StringBuilder column = new StringBuilder();
		for (String name : columns) {
			column.append(column.length() == 0 ? " " : ", ").append(name);
		}
		return column.append(" ").toString();
	}

	protected Cursor findByRawQuery(String sql, List<String> selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
	}

	protected long insert(Map<String, Object> fieldDataMap) {
		// insertOrThrow throws SQLException when a constraint fails, instead of returning -1.
		return mDb.insertOrThrow(mTableName, null, toContentValues(fieldDataMap));
	}

	protected int update(Map<String, Object> updatedFieldMap, Map<String, String> whereConditionMap) {
		List<String> args = new ArrayList<>();
		// Java evaluates arguments left to right, so toWhere fills args before args.toArray copies
		// it.
		return mDb.update(mTableName, toContentValues(updatedFieldMap), toWhere(whereConditionMap, args),
				args.toArray(new String[args.size()]));
	}

	protected int delete(Map<String, String> whereConditionMap) {
		List<String> args = new ArrayList<>();
		// An empty condition map makes the where clause null, which deletes every row of the
		// table.
		return mDb.delete(mTableName, toWhere(whereConditionMap, args), args.toArray(new String[args.size()]));
	}

	/** "a = ? AND b = ?" with the values added to args in the same order; null for no condition. */
	private String toWhere(Map<String, String> whereConditionMap, List<String> args) {
		StringBuilder where = new StringBuilder();
		// args is filled in the map's iteration order, the same order the ? placeholders are
		// written, so each value binds to its own column.
		for (Map.Entry<String, String> entry : whereConditionMap.entrySet()) {
			where.append(where.length() == 0 ? "" : " AND ").append(entry.getKey()).append(" = ?");
			args.add(entry.getValue());
		}
		return where.length() == 0 ? null : where.toString();
	}

	private ContentValues toContentValues(Map<String, Object> fieldDataMap) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> entry : fieldDataMap.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				values.putNull(entry.getKey());
			} else if (value instanceof byte[]) {
				values.put(entry.getKey(), (byte[]) value);
			} else if (value instanceof Integer) {
				values.put(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				values.put(entry.getKey(), (Long) value);
			} else if (value instanceof Double) {
				values.put(entry.getKey(), (Double) value);
			} else if (value instanceof Float) {
				values.put(entry.getKey(), (Float) value);
			} else {
				// Any other type, such as Boolean, is stored as its toString text, for example
				// "true".
				values.put(entry.getKey(), value.toString());
			}
		}
		return values;
	}
}
