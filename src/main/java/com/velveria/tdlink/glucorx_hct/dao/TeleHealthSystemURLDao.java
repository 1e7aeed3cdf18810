/*
 * Loads every row of tele_health_system_url, in _id order, as TeleHealthSystemUrl objects holding
 * the site name, the URL, an encryption flag and the key bytes. An empty table gives an empty
 * list. The DAO has no write methods.
 */
package com.velveria.tdlink.glucorx_hct.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.glucorx_hct.model.TeleHealthSystemUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tele_health_system_url table.
 */
public class TeleHealthSystemURLDao extends AbstractDao {

	public TeleHealthSystemURLDao(SQLiteDatabase database) {
		super(database, "tele_health_system_url");
	}

	public List<TeleHealthSystemUrl> findTeleHealthInfo() {
		Cursor cursor = findByRawQuery("SELECT _id, site_name, url, encryption, encryption_key FROM tele_health_system_url ORDER BY _id", new ArrayList<String>());
		List<TeleHealthSystemUrl> urls = new ArrayList<>();
		while (cursor.moveToNext()) {
			TeleHealthSystemUrl url = new TeleHealthSystemUrl();
			url.setId(cursor.getInt(0));
			url.setSiteName(cursor.getString(1));
			url.setUrl(cursor.getString(2));
			url.setEncryption(cursor.getInt(3));
			url.setEncryptionKey(cursor.getBlob(4));
			urls.add(url);
		}
		cursor.close();
		return urls;
	}
}
