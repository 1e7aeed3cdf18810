package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the meter maker's hematocrit record (%); measuring range 20..70.
 */
public class HCTRecord extends AbstractRecord {
	public HCTRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isCompletedRecord,
			float value, int codeNum, PCLinkLibraryEnum.BloodGlucoseType type, int temperature) {
		super(rawRxCmdList, measureTime, user, isCompletedRecord, value, codeNum, type,
				PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT, temperature, 20f, 70f);
	}
}
