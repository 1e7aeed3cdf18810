package com.velveria.tdlink.glucorx_hct.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.glucorx_hct.dao.Hba1cDao;
import com.velveria.tdlink.glucorx_hct.model.Hba1c;

import java.util.List;

/**
 * The measured HbA1c entries of the hba1c table.
 */
public class Hba1cService {

	private Hba1cDao mHba1cDao;
	private boolean mIsDemo;

	public static Hba1cService newInstance(SQLiteDatabase db, boolean isDemo) {
		return new Hba1cService(db, isDemo);
	}

	public Hba1cService(SQLiteDatabase db, boolean isDemo) {
		mHba1cDao = new Hba1cDao(db);
		mIsDemo = isDemo;
	}

	/** The entries of one mode, newest first. */
	public List<Hba1c> findRecord(boolean isDemo) {
		return mHba1cDao.findHba1c(isDemo);
	}

	/** Saves a new entry and gives it its id. */
	public void insertRecord(Hba1c hba1c) {
		hba1c.setId((int) mHba1cDao.insertHba1c(hba1c));
	}

	/** Saves the date, value and demo flag of the entry with hba1c's id. */
	public void updateRecordContent(Hba1c hba1c) {
		mHba1cDao.updateHba1c(hba1c);
	}

	public void deleteRecord(int id) {
		mHba1cDao.deleteHba1c(id);
	}

	/** Deletes every entry of this service's mode (demo or real). */
	public void deleteAll() {
		mHba1cDao.deleteAll(mIsDemo);
	}
}
