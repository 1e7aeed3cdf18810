/*
 * Reads medical_record rows through MedicalRecordDao and converts each to a view object. Glucose
 * rows become BGRecordVO with decoded slot and types, and every other type becomes ExtraBGRecordVO
 * with value, range and state. Both kinds then get the shared id, date, status and note fields.
 * Note and status writes go straight to the DAO.
 */
package com.velveria.tdlink.glucorx_hct.service;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The records as the screens show them: BG records become BGRecordVO, all others
 * ExtraBGRecordVO.
 */
public class DataService {

	/**
	 * The only state; the constructor's isDemo is not kept, so every method takes its own demo
	 * flag.
	 */
	private MedicalRecordDao mMedicalRecordDao;

	public static DataService newInstance(SQLiteDatabase db, boolean isDemo) {
		return new DataService(db, isDemo);
	}

	public DataService(SQLiteDatabase db, boolean isDemo) {
		mMedicalRecordDao = new MedicalRecordDao(db);
	}

	/** Records of one type, or of all types for null, newest first; QC readings are left out. */
	public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type, boolean isDemo) {
		// A type is passed as its number in text; null passes null, which asks for all types.
		String measureType = type == null ? null : String.valueOf(type.getValue());
		List<MedicalRecordVO> medicalRecordVOs = new ArrayList<>();
		// Order and the QC filter come from the DAO query; the rows are converted one by one in
		// that order.
		for (MedicalRecord medicalRecord : mMedicalRecordDao.findMedicalRecordByMeasureType(measureType, isDemo)) {
			medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
		}
		return medicalRecordVOs;
	}

	/** The record with this id, or null. */
	public MedicalRecord findMedicalRecordByMedicalRecordId(int id, boolean isDemo) {
		// The DAO takes the id as text.
		return mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(id), isDemo);
	}

	/** The record with this id as a VO, or null. */
	public MedicalRecordVO findMedicalRecordVOByMedicalRecordId(int id, boolean isDemo) {
		MedicalRecord medicalRecord = findMedicalRecordByMedicalRecordId(id, isDemo);
		return medicalRecord == null ? null : convertToMedicalRecordVO(medicalRecord);
	}

	public void updateNote(MedicalRecord medicalRecord, boolean isDemo) {
		mMedicalRecordDao.updateMedicalRecordContent(medicalRecord, isDemo);
	}

	public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord, boolean isDemo) {
		mMedicalRecordDao.updateMedicalRecordRecStatus(medicalRecord, isDemo);
	}

	public MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
		MedicalRecordVO medicalRecordVO;
		PCLinkLibraryEnum.MeasurementType type = MedicalRecordUtils.getMType(medicalRecord.getMeasurementType());
		// Only BG gets BGRecordVO; whatever getMType returns for any other number goes to the else
		// branch.
		if (type == PCLinkLibraryEnum.MeasurementType.BG) {
			BGRecordVO bgRecordVO = new BGRecordVO();
			bgRecordVO.setMeasurementType(type);
			bgRecordVO.setGlucose(medicalRecord.getValue1());
			// value4 holds the subtype number written by ImportService and is cast to int before
			// decoding.
			bgRecordVO.setSlot(MedicalRecordUtils.getBloodGlucoseType((int) medicalRecord.getValue4()));
			bgRecordVO.setType1(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType1()));
			bgRecordVO.setType2(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType2()));
			medicalRecordVO = bgRecordVO;
		} else {
			ExtraBGRecordVO extraBGRecordVO = new ExtraBGRecordVO();
			extraBGRecordVO.setMeasurementType(type);
			extraBGRecordVO.setValue(medicalRecord.getValue1());
			// Only type1 is carried over here; type2 is set just for glucose.
			extraBGRecordVO.setType1(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType1()));
			extraBGRecordVO.setLow(medicalRecord.getLow());
			extraBGRecordVO.setHigh(medicalRecord.getHigh());
			extraBGRecordVO.setValueState(medicalRecord.getValueState());
			medicalRecordVO = extraBGRecordVO;
		}
		// Fields shared by both VO kinds are set after the branch.
		medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
		// The stored time is epoch milliseconds.
		medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
		medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
		medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
		medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
		medicalRecordVO.setContent(medicalRecord.getContent());
		return medicalRecordVO;
	}
}
