package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the meter maker's glucose record (mg/dL); measuring range 20..600. type is the
 * reading's slot as the meter gives it, type2 the strip type.
 */
public class BloodGlucoseRecord extends AbstractRecord {
	public BloodGlucoseRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isCompletedRecord,
			int value, int codeNum, PCLinkLibraryEnum.BloodGlucoseType type, PCLinkLibraryEnum.BloodGlucoseType stripType,
			int temperature) {
		super(rawRxCmdList, measureTime, user, isCompletedRecord, value, codeNum, type, stripType, temperature, 20f, 600f);
	}

	public int getGlucoseValue() {
		return (int) getValue();
	}
}
