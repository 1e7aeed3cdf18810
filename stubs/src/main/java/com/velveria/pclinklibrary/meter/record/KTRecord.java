package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the meter maker's ketone (mg/dL) record; measuring range 1.04..83.2 as stored.
 */
public class KTRecord extends AbstractRecordForBGExtra {
	public KTRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isCompletedRecord,
			float value, int codeNum, PCLinkLibraryEnum.BloodGlucoseType type, int temperature) {
		super(rawRxCmdList, measureTime, user, isCompletedRecord, value, codeNum, type,
				PCLinkLibraryEnum.BloodGlucoseType.KETONE, temperature, 1.04f, 83.2f);
	}
}
