/*
 * Plain holder of one record, with generic value slots whose meaning depends on the measurement
 * type, and two defaults: the value state starts as Normal and the extension id as 1.
 */
package com.velveria.tdlink.glucorx_hct.model;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * One row of the medical_record table. low, high and valueState are written to value_6, value_7
 * and value_8.
 */
public class MedicalRecord {
	private int id;
	private int measurementType;
	private long measureDateTime;
	/**
	 * value1 holds the reading itself; for a glucose record ImportService puts the subtype number
	 * in value4 and the time slot in value5, and other records leave them at 0.
	 */
	private double value1, value2, value3, value4, value5, value6, value7, value8;
	private double low, high;
	/**
	 * Normal until set, so a record whose stored state number matches no state still has one.
	 */
	private PCLinkLibraryEnum.ValueState valueState = PCLinkLibraryEnum.ValueState.Normal;
	/**
	 * type1 and type2 hold enum numbers of the reading's types; measureSlot is set only for
	 * glucose; meterProfileId is 0 when the reading had no profile.
	 */
	private int type1, type2, measureSlot, meterProfileId;
	private String rawData;
	private int recStatus, recStatus2;
	/**
	 * dataSysId is copied into the VO by DataService; gId and pId are only stored here.
	 */
	private String dataSysId, gId, pId;
	/**
	 * 1 for demo data, 0 otherwise, as ImportService writes it.
	 */
	private int isDemo;
	/**
	 * Stays 1 unless a caller sets another id.
	 */
	private int extensionId = 1;
	/**
	 * Holds the note: DataService.updateNote saves it through updateMedicalRecordContent.
	 */
	private String content;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getMeasurementType() { return measurementType; }
	public void setMeasurementType(int measurementType) { this.measurementType = measurementType; }
	public long getMeasureDateTime() { return measureDateTime; }
	public void setMeasureDateTime(long measureDateTime) { this.measureDateTime = measureDateTime; }
	public double getValue1() { return value1; }
	public void setValue1(double value1) { this.value1 = value1; }
	public double getValue2() { return value2; }
	public void setValue2(double value2) { this.value2 = value2; }
	public double getValue3() { return value3; }
	public void setValue3(double value3) { this.value3 = value3; }
	public double getValue4() { return value4; }
	public void setValue4(double value4) { this.value4 = value4; }
	public double getValue5() { return value5; }
	public void setValue5(double value5) { this.value5 = value5; }
	public double getValue6() { return value6; }
	public void setValue6(double value6) { this.value6 = value6; }
	public double getValue7() { return value7; }
	public void setValue7(double value7) { this.value7 = value7; }
	public double getValue8() { return value8; }
	public void setValue8(double value8) { this.value8 = value8; }
	public double getLow() { return low; }
	public void setLow(double low) { this.low = low; }
	public double getHigh() { return high; }
	public void setHigh(double high) { this.high = high; }
	public PCLinkLibraryEnum.ValueState getValueState() { return valueState; }
	public void setValueState(PCLinkLibraryEnum.ValueState valueState) { this.valueState = valueState; }

	/** Takes the stored value_8 number; a number that names no state leaves the state as it is. */
	public void setValueState(int valueState) {
		// Every state is checked with no early exit, and each match overwrites the field.
		for (PCLinkLibraryEnum.ValueState state : PCLinkLibraryEnum.ValueState.values()) {
			if (state.getValue() == valueState) {
				this.valueState = state;
			}
		}
	}

	public int getType1() { return type1; }
	public void setType1(int type1) { this.type1 = type1; }
	public int getType2() { return type2; }
	public void setType2(int type2) { this.type2 = type2; }
	public int getMeasureSlot() { return measureSlot; }
	public void setMeasureSlot(int measureSlot) { this.measureSlot = measureSlot; }
	public int getMeterProfileId() { return meterProfileId; }
	public void setMeterProfileId(int meterProfileId) { this.meterProfileId = meterProfileId; }
	public String getRawData() { return rawData; }
	public void setRawData(String rawData) { this.rawData = rawData; }
	public int getRecStatus() { return recStatus; }
	public void setRecStatus(int recStatus) { this.recStatus = recStatus; }
	public int getRecStatus2() { return recStatus2; }
	public void setRecStatus2(int recStatus2) { this.recStatus2 = recStatus2; }
	public String getDataSysId() { return dataSysId; }
	public void setDataSysId(String dataSysId) { this.dataSysId = dataSysId; }
	public String getGId() { return gId; }
	public void setGId(String gId) { this.gId = gId; }
	public String getPId() { return pId; }
	public void setPId(String pId) { this.pId = pId; }
	public int getIsDemo() { return isDemo; }
	public void setIsDemo(int isDemo) { this.isDemo = isDemo; }
	public int getExtensionId() { return extensionId; }
	public void setExtensionId(int extensionId) { this.extensionId = extensionId; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
}
