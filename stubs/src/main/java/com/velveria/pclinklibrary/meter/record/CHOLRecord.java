package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the meter maker's cholesterol (mg/dL) record; measuring range 100..500 as stored.
 */
public class CHOLRecord extends AbstractRecordForBGExtra {
	public CHOLRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isCompletedRecord,
			float value, int codeNum, PCLinkLibraryEnum.BloodGlucoseType type, int temperature) {
		super(rawRxCmdList, measureTime, user, isCompletedRecord, value, codeNum, type,
				PCLinkLibraryEnum.BloodGlucoseType.CHOL, temperature, 100f, 500f);
	}
}
