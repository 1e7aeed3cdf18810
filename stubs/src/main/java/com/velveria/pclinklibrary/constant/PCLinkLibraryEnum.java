package com.velveria.pclinklibrary.constant;

/**
 * Stand-in for the meter maker's library enums (PCLinkLibraryEnum), written from the app's own
 * callers. Values: MeasurementType.BG is 1 (AnalysisService switches on 1); the BG slot kept in
 * value_4 is 0..3 for General, AC, PC and QC.
 */
public class PCLinkLibraryEnum {

	public enum MeasurementType {
		BG(1), HEMATOCRIT(2), KT(3), HB(4), LACTATE(5), UA(6), CHOL(7);

		private final int mValue;

		MeasurementType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum BloodGlucoseType {
		General(0), AC(1), PC(2), QC(3), KETONE(4), LACTATE(5), UA(6), CHOL(7), HB(8), HEMATOCRIT(9);

		private final int mValue;

		BloodGlucoseType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum ValueState {
		Normal(0), Invalid(1);

		private final int mValue;

		ValueState(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum User {
		CurrentUser
	}
}
