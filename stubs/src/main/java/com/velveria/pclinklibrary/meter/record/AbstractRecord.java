package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the meter maker's record base class: one reading as a meter reports it, with the
 * raw frames it came in. The user, completion flag, code number and temperature are not kept.
 * A value outside the record's measuring range [low, high] is Invalid.
 */
public abstract class AbstractRecord {
	private final List<int[]> rawRxCmdList;
	private final Date measureTime;
	private final float value;
	private final PCLinkLibraryEnum.BloodGlucoseType type;
	private final PCLinkLibraryEnum.BloodGlucoseType type2;
	private final float low;
	private final float high;

	protected AbstractRecord(List<int[]> rawRxCmdList, Date measureTime, PCLinkLibraryEnum.User user, boolean isCompletedRecord,
			float value, int codeNum, PCLinkLibraryEnum.BloodGlucoseType type, PCLinkLibraryEnum.BloodGlucoseType type2,
			int temperature, float low, float high) {
		this.rawRxCmdList = rawRxCmdList;
		this.measureTime = measureTime;
		this.value = value;
		this.type = type;
		this.type2 = type2;
		this.low = low;
		this.high = high;
	}

	public List<int[]> getRawRxCmdList() { return rawRxCmdList; }

	/** The frames without their bus header (first byte) and tail (0xA5 and the checksum), in hex. */
	public String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
		StringBuilder sb = new StringBuilder();
		for (int[] cmd : rawRxCmdList) {
			for (int i = 1; i < cmd.length - 2; i++) {
				sb.append(String.format("%02X", cmd[i] & 0xFF));
			}
		}
		return sb.toString();
	}
	public Date getMeasureTime() { return measureTime; }
	public PCLinkLibraryEnum.BloodGlucoseType getType() { return type; }
	public PCLinkLibraryEnum.BloodGlucoseType getType2() { return type2; }
	public float getValue() { return value; }
	public float getLow() { return low; }
	public float getHigh() { return high; }

	public PCLinkLibraryEnum.ValueState getValueState() {
		return value < low || value > high ? PCLinkLibraryEnum.ValueState.Invalid : PCLinkLibraryEnum.ValueState.Normal;
	}
}
