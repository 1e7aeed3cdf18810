/*
 * Groups the enums used for units, time slots, note kinds, upload results and view ranges. Enums
 * that carry a value expose it through getValue, which is independent of the ordinal. The rest can
 * only be told apart by name or ordinal, so reordering or renaming their constants changes those.
 */
package com.velveria.tdlink.glucorx_hct.constant;

public class TDLinkEnum {
	public enum EatTime {
	    /**
	     * getValue returns hours as a float, so HalfHour gives 0.5.
	     */
	    HalfHour(0.5F),
	    OneHour(1.0F),
	    TwoHours(2.0F);

		private final float mValue;

		private EatTime(float mValue) {
			this.mValue = mValue;

		}

		public float getValue() {
			return mValue;
		}
	}

	public enum GlucoseUnit {
		mgdL,
		mmolL
	}

	public enum Hba1cUnit {
		percent,
		mmolL
	}
	public enum UaUnit {
		mgdL,
		/**
		 * This identifier contains the non-ASCII µ, so the source must be compiled with an
		 * encoding that keeps it, and name() returns it with that character.
		 */
		µmolL
	}
	public enum NoteCategory {
		/**
		 * Values start at 1 while ordinals start at 0, so Diet has ordinal 0 but getValue 1, and
		 * code must not swap one for the other.
		 */
		Diet(1),Exercise(2),InsulinAndPill(3),Medication(4),Other(5);

		private final int mValue;

		private NoteCategory(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum TargetSettingType {
		BG;
	}

	public enum SlotType {
	    All,
	    Gen,
	    AC,
	    PC;
	}

	public enum GlucoseTimeSlot {
		AC(1), PC(2), AM(3), PM(4),ALL(5);

			private final int mValue;

		GlucoseTimeSlot(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}
	public enum MeasureSlot {
		Morning(1), BeforeBreakfast(2), AfterBreakfast(3), BeforeLaunch(4), AfterLaunch(5), BeforeDinner(
				6), AfterDinner(7), BedTime(8), Midnight(9);

		private final int mValue;

		MeasureSlot(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}



	public enum ImportStatus {
		ImportSuccess, NoNeedImport, ImportFail;
	}

	public enum UploadParamErrorCode {
		UnknownURL, InvalidURL, NoError, NoInternet, NoUploadRecord,
	}

	public enum AlertDialogResult {
		Success, Fail;
	}

	public enum Alignment {
		Left, Center, Right;
	}

	public enum UploadStatusEnum {
		/**
		 * Codes are strings and no reverse lookup exists here, so mapping a response code to a
		 * constant means comparing it against each value's getValue; for example, "2003" matches
		 * AlreadyExistRecord.
		 */
		Successful("200"), DiarySuccessful("2000"), NoMappingAccount("2002"), AlreadyExistRecord(
				"2003"), MeasureDateFormatInvaild("2004"), RecordContentFormatError("400"), RecordContentFail(
						"4001"), DataTypeInvaild("4004"), ParsingContentFail(
								"4005"), ParamsEmpty("4006"), NeedParams("4007"), DecryptionFail(
										"4008"), OtherError("4010"), ServerFail("500");

		private final String mValue;

		private UploadStatusEnum(String value) {
			this.mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	public static enum LeavePageState {
		Back, Tab, Register
	}

    public static enum HctDay {
	    Day7, Day30, Month6, Year
    }

	public static enum ScaleDay {
		Seven(7), Foruteen(14), Thirdty(30);

		private final int mValue;

		private ScaleDay(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}
}
