/*
 * Holds one reading of a measurement type other than blood glucose, on top of MedicalRecordVO's
 * fields. It keeps the value, a low and a high bound, and a value state as independent fields.
 */
package com.velveria.tdlink.glucorx_hct.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * A record of another measurement type (HCT, ketone, Hb, lactate, uric acid, cholesterol).
 */
public class ExtraBGRecordVO extends MedicalRecordVO {
	/**
	 * Unlike in BGRecordVO, measurementType has no default and stays null until set.
	 */
	private PCLinkLibraryEnum.MeasurementType measurementType;
	private double value;
	private PCLinkLibraryEnum.BloodGlucoseType type1;
	private double low;
	private double high;
	/**
	 * valueState is stored as given and is not derived here from value, low and high, so the
	 * caller must keep them in step.
	 */
	private PCLinkLibraryEnum.ValueState valueState;

	public PCLinkLibraryEnum.MeasurementType getMeasurementType() { return measurementType; }
	public void setMeasurementType(PCLinkLibraryEnum.MeasurementType measurementType) { this.measurementType = measurementType; }
	public double getValue() { return value; }
	public void setValue(double value) { this.value = value; }
	public PCLinkLibraryEnum.BloodGlucoseType getType1() { return type1; }
	public void setType1(PCLinkLibraryEnum.BloodGlucoseType type1) { this.type1 = type1; }
	public double getLow() { return low; }
	public void setLow(double low) { this.low = low; }
	public double getHigh() { return high; }
	public void setHigh(double high) { this.high = high; }
	public PCLinkLibraryEnum.ValueState getValueState() { return valueState; }
	public void setValueState(PCLinkLibraryEnum.ValueState valueState) { this.valueState = valueState; }
}
