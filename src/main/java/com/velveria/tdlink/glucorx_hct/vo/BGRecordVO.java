/*
 * Holds one blood glucose reading and adds it to the id, date and status fields that
 * MedicalRecordVO supplies. The measurement type starts as BG and the slot as General. The glucose
 * value starts at 0.0, and type1 and type2 start as null until set.
 */
package com.velveria.tdlink.glucorx_hct.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * A blood glucose record; the glucose is in mg/dL and the slot is General, AC, PC or QC.
 */
public class BGRecordVO extends MedicalRecordVO {
	private PCLinkLibraryEnum.MeasurementType measurementType = PCLinkLibraryEnum.MeasurementType.BG;
	/**
	 * Starts at 0.0, so a record whose glucose was never set reads as zero rather than as missing.
	 */
	private double glucose;
	private PCLinkLibraryEnum.BloodGlucoseType slot = PCLinkLibraryEnum.BloodGlucoseType.General;
	/**
	 * Unlike slot, type1 and type2 have no default, so callers must allow for null here.
	 */
	private PCLinkLibraryEnum.BloodGlucoseType type1;
	private PCLinkLibraryEnum.BloodGlucoseType type2;

	public PCLinkLibraryEnum.MeasurementType getMeasurementType() { return measurementType; }
	public void setMeasurementType(PCLinkLibraryEnum.MeasurementType measurementType) { this.measurementType = measurementType; }
	public double getGlucose() { return glucose; }
	public void setGlucose(double glucose) { this.glucose = glucose; }
	public PCLinkLibraryEnum.BloodGlucoseType getSlot() { return slot; }
	public void setSlot(PCLinkLibraryEnum.BloodGlucoseType slot) { this.slot = slot; }
	public PCLinkLibraryEnum.BloodGlucoseType getType1() { return type1; }
	public void setType1(PCLinkLibraryEnum.BloodGlucoseType type1) { this.type1 = type1; }
	public PCLinkLibraryEnum.BloodGlucoseType getType2() { return type2; }
	public void setType2(PCLinkLibraryEnum.BloodGlucoseType type2) { this.type2 = type2; }
}
