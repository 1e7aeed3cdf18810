package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the meter maker's base of the non-glucose readings (ketone, Hb, uric acid,
 * cholesterol, lactate) of a glucose meter's strip.
 */
public abstract class AbstractRecordForBGExtra extends AbstractRecord {
	protected AbstractRecordForBGExtra(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isCompletedRecord,
			float value, int codeNum, PCLinkLibraryEnum.BloodGlucoseType type, PCLinkLibraryEnum.BloodGlucoseType type2,
			int temperature, float low, float high) {
		super(rawRxCmdList, measureTime, user, isCompletedRecord, value, codeNum, type, type2, temperature, low, high);
	}
}
