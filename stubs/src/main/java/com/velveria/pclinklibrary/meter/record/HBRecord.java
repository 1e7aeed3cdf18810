package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the meter maker's hemoglobin (g/dL) record; measuring range 4..26 as stored.
 */
public class HBRecord extends AbstractRecordForBGExtra {
	public HBRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isCompletedRecord,
			float value, int codeNum, PCLinkLibraryEnum.BloodGlucoseType type, int temperature) {
		super(rawRxCmdList, measureTime, user, isCompletedRecord, value, codeNum, type,
				PCLinkLibraryEnum.BloodGlucoseType.HB, temperature, 4f, 26f);
	}
}
