package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the meter maker's lactate (mg/dL) record; measuring range 2.7..207.2 as stored.
 */
public class LACRecord extends AbstractRecordForBGExtra {
	public LACRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isCompletedRecord,
			float value, int codeNum, PCLinkLibraryEnum.BloodGlucoseType type, int temperature) {
		super(rawRxCmdList, measureTime, user, isCompletedRecord, value, codeNum, type,
				PCLinkLibraryEnum.BloodGlucoseType.LACTATE, temperature, 2.7f, 207.2f);
	}
}
