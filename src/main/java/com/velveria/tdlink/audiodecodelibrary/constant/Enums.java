package com.velveria.tdlink.audiodecodelibrary.constant;

public class Enums {
	/**
	 * Meal type (General, AC, PC, QC) or strip kind of a reading. The names are those of
	 * PCLinkLibraryEnum.BloodGlucoseType, which the app maps them to by name. A strip-type frame
	 * gives the kind by its position here.
	 */
	public enum BloodGlucoseType {
		General, AC, PC, QC, HEMATOCRIT, KETONE, HB, UA, CHOL, LACTATE
	}
}
