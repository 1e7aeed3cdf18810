/*
 * Keeps one SQLiteOpenHelper per application context and hands it out through getDbHelper. openDb
 * opens the writable database. Opening it runs onCreate on a fresh install, which builds the
 * tables and seeds the default settings and the tele-health site rows. On an older install it runs
 * onUpgrade instead. execStatements cuts multi-statement scripts on semicolons so that each
 * execSQL call gets one statement.
 */
package com.velveria.tdlink.glucorx_hct.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveria.tdlink.glucorx_hct.constant.DbConst;

/**
 * Opens the app database, creating and seeding it from DbConst on first use and upgrading it
 * from older versions.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * The cached helper, replaced when getDbHelper is called with a different application context.
	 */
	private static DbHelper sDbHelper;

	private final Context mContext;

	/** One helper for the application; a new application context gets a new one. */
	public static synchronized DbHelper getDbHelper(Context context) {
		Context appContext = context.getApplicationContext();
		// The check compares identity with the application context, so any activity context of the
		// same app reuses the cached helper.
		if (sDbHelper == null || sDbHelper.mContext != appContext) {
			sDbHelper = new DbHelper(appContext);
		}
		return sDbHelper;
	}

	private DbHelper(Context context) {
		super(context, DbConst.DATABASE_NAME, null, DbConst.DATABASE_VERSION);
		mContext = context;
	}

	public SQLiteDatabase openDb() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : DbConst.CREATE_TABLES_SQL) {
			db.execSQL(sql);
		}
		// execSQL runs one statement only, and the default settings are one string of many.
		execStatements(db, DbConst.DEFAULT_SETTING_SQL);
		// The four tele-health arrays are read at the same index, so each must be at least as long
		// as the site names. insertOrThrow makes a failed insert throw out of onCreate.
		for (int i = 0; i < DbConst.TELE_HEALTH_SITE_NAMES.length; i++) {
			ContentValues values = new ContentValues();
			values.put("site_name", DbConst.TELE_HEALTH_SITE_NAMES[i]);
			values.put("url", DbConst.TELE_HEALTH_URLS[i]);
			values.put("encryption", DbConst.TELE_HEALTH_ENCRYPTIONS[i]);
			values.put("encryption_key", DbConst.TELE_HEALTH_ENCRYPTION_KEYS.get(i));
			db.insertOrThrow("tele_health_system_url", null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The upgrade steps add up: from version 1 the v2 scripts run and then the v3 ones, and
		// from version 2 only the v3 ones run. newVersion is not read.
		if (oldVersion < 2) {
			execStatements(db, DbConst.UPGRADE_V2_SQL_SCRIPTS, DbConst.UPGRADE_V2_SQL_SCRIPTS2, DbConst.UPGRADE_V2_SQL_SCRIPTS3,
					DbConst.UPGRADE_V2_SQL_SCRIPTS4, DbConst.UPGRADE_V2_SQL_SCRIPTS5, DbConst.UPGRADE_V2_SQL_SCRIPTS6);
		}
		if (oldVersion < 3) {
			execStatements(db, DbConst.UPGRADE_V3_SQL_SCRIPTS, DbConst.UPGRADE_V3_SQL_SCRIPTS2, DbConst.UPGRADE_V3_SQL_SCRIPTS3,
					DbConst.UPGRADE_V3_SQL_SCRIPTS4, DbConst.UPGRADE_V3_SQL_SCRIPTS5, DbConst.UPGRADE_V3_SQL_SCRIPTS6,
					DbConst.UPGRADE_V3_SQL_SCRIPTS7, DbConst.UPGRADE_V3_SQL_SCRIPTS8);
		}
	}

	/**
	 * Every ';' ends a piece, so scripts may hold semicolons only as statement separators. Blank
	 * pieces, such as the one after a trailing ';', are skipped.
	 */
	private static void execStatements(SQLiteDatabase db, String... scripts) {
		for (String script : scripts) {
			for (String statement : script.split(";")) {
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
		}
	}
}
