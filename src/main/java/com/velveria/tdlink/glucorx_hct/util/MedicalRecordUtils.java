package com.velveria.tdlink.glucorx_hct.util;

import android.content.Context;
import android.content.res.Resources;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceKey;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;

import java.util.Calendar;
import java.util.Map;

/**
 * Units, conversions and value texts of the records. Values are stored in mg/dL (HbA1c in %).
 */
public class MedicalRecordUtils {

	private static final double GLUCOSE_MGDL_PER_MMOL = 18.0;
	private static final double KETONE_MGDL_PER_MMOL = 10.4;
	private static final double LACTATE_MGDL_PER_MMOL = 9.008;
	private static final double UA_UMOL_PER_MGDL = 59.48;

	public static TDLinkEnum.GlucoseUnit getGlucoseUnitSetting(Context context) {
		return "0".equals(getSetting(context, PreferenceKey.GLUCOSE_UNIT, PreferenceDefaultValue.GLUCOSE_UNIT)) ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
	}

	public static TDLinkEnum.GlucoseUnit getCholUnitSetting(Context context) {
		return "0".equals(getSetting(context, PreferenceKey.CHOL_UNIT, PreferenceDefaultValue.CHOL_UNIT)) ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
	}

	public static TDLinkEnum.UaUnit getUaUnitSetting(Context context) {
		return "0".equals(getSetting(context, PreferenceKey.UA_UNIT, PreferenceDefaultValue.UA_UNIT)) ? TDLinkEnum.UaUnit.mgdL : TDLinkEnum.UaUnit.µmolL;
	}

	public static TDLinkEnum.Hba1cUnit getHba1cUnitSetting(Context context) {
		return "0".equals(getSetting(context, PreferenceKey.HBA1C_UNIT, PreferenceDefaultValue.HBA1C_UNIT)) ? TDLinkEnum.Hba1cUnit.percent : TDLinkEnum.Hba1cUnit.mmolL;
	}

	private static String getSetting(Context context, String key, String defaultValue) {
		return SharePreferencesUtils.getValueFromSharedPreferences(context, key, defaultValue).toString();
	}

	public static double convertMgdlToMmol(double value) {
		return value / GLUCOSE_MGDL_PER_MMOL;
	}

	public static double convertKetoneMgdlToMmol(double value) {
		return value / KETONE_MGDL_PER_MMOL;
	}

	public static double convertLacMgdlToMmol(double value) {
		return value / LACTATE_MGDL_PER_MMOL;
	}

	/** A stored (mg/dL) glucose in the given unit: whole mg/dL, or mmol/L to one decimal. */
	public static String getGlucoseValue(double value, TDLinkEnum.GlucoseUnit unit, Resources res) {
		if (unit == TDLinkEnum.GlucoseUnit.mgdL) {
			return MathUtils.convertValueToString(value, MathUtils.PATTERN_1);
		}
		return MathUtils.convertValueToString(convertMgdlToMmol(value), MathUtils.PATTERN_2);
	}

	public static String getKetoneValue(double value, Resources res) {
		return MathUtils.convertValueToString(convertKetoneMgdlToMmol(value), MathUtils.PATTERN_2);
	}

	public static String getLacValue(double value, Resources res) {
		return MathUtils.convertValueToString(convertLacMgdlToMmol(value), MathUtils.PATTERN_2);
	}

	public static String getUaValue(double value, TDLinkEnum.UaUnit unit, Resources res) {
		if (unit == TDLinkEnum.UaUnit.mgdL) {
			return MathUtils.convertValueToString(value, MathUtils.PATTERN_2);
		}
		return MathUtils.convertValueToString(value * UA_UMOL_PER_MGDL, MathUtils.PATTERN_1);
	}

	/** A HbA1c in %, as a plain number in % or in mmol/mol (IFCC). */
	public static String getHba1cValue(double value, TDLinkEnum.Hba1cUnit unit, Resources res) {
		if (unit == TDLinkEnum.Hba1cUnit.percent) {
			return MathUtils.convertValueToString(value, MathUtils.PATTERN_2);
		}
		return MathUtils.convertValueToString((value - 2.15) * 10.929, MathUtils.PATTERN_1);
	}

	/** The type with this value; an unknown value gives General. */
	public static PCLinkLibraryEnum.BloodGlucoseType getBloodGlucoseType(int value) {
		for (PCLinkLibraryEnum.BloodGlucoseType type : PCLinkLibraryEnum.BloodGlucoseType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return PCLinkLibraryEnum.BloodGlucoseType.General;
	}

	/** The measurement type with this value, or null. */
	public static PCLinkLibraryEnum.MeasurementType getMType(int value) {
		for (PCLinkLibraryEnum.MeasurementType type : PCLinkLibraryEnum.MeasurementType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return null;
	}

	/** The eat time of this many hours; one hour when none matches. */
	public static TDLinkEnum.EatTime getEatTime(Float hours) {
		for (TDLinkEnum.EatTime eatTime : TDLinkEnum.EatTime.values()) {
			if (hours != null && eatTime.getValue() == hours) {
				return eatTime;
			}
		}
		return TDLinkEnum.EatTime.OneHour;
	}

	/**
	 * The time slots of a glucose reading: [0] the GlucoseTimeSlot of the chosen type (AC, PC, or
	 * ALL otherwise), [1] the MeasureSlot of its time of day. From a meal until twice the eat
	 * time after it is "after" that meal; the rest of the time up to a meal is "before" it. From the
	 * sleep time to the wake-up time is Midnight, from wake-up until the eat time before breakfast
	 * Morning, and from dinner's "after" window to the sleep time BedTime.
	 */
	public static int[] calGlucoseTimeRange(PCLinkLibraryEnum.BloodGlucoseType type, long measureDateTime,
			Map<String, String> timeMap, TDLinkEnum.EatTime eatTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(measureDateTime);
		int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		int eat = Math.round(eatTime.getValue() * 60);
		int getUp = toMinutes(timeMap.get("GET_UP_TIME"));
		int breakfast = toMinutes(timeMap.get("BREAKFAST_TIME"));
		int lunch = toMinutes(timeMap.get("LUNCH_TIME"));
		int dinner = toMinutes(timeMap.get("DINNER_TIME"));
		int sleep = toMinutes(timeMap.get("SLEEP_TIME"));

		TDLinkEnum.MeasureSlot slot;
		if (minute < getUp || minute >= sleep) {
			slot = TDLinkEnum.MeasureSlot.Midnight;
		} else if (minute < breakfast - eat) {
			slot = TDLinkEnum.MeasureSlot.Morning;
		} else if (minute < breakfast) {
			slot = TDLinkEnum.MeasureSlot.BeforeBreakfast;
		} else if (minute < breakfast + 2 * eat) {
			slot = TDLinkEnum.MeasureSlot.AfterBreakfast;
		} else if (minute < lunch) {
			slot = TDLinkEnum.MeasureSlot.BeforeLaunch;
		} else if (minute < lunch + 2 * eat) {
			slot = TDLinkEnum.MeasureSlot.AfterLaunch;
		} else if (minute < dinner) {
			slot = TDLinkEnum.MeasureSlot.BeforeDinner;
		} else if (minute < dinner + 2 * eat) {
			slot = TDLinkEnum.MeasureSlot.AfterDinner;
		} else {
			slot = TDLinkEnum.MeasureSlot.BedTime;
		}
		TDLinkEnum.GlucoseTimeSlot timeSlot = type == PCLinkLibraryEnum.BloodGlucoseType.AC ? TDLinkEnum.GlucoseTimeSlot.AC
				: type == PCLinkLibraryEnum.BloodGlucoseType.PC ? TDLinkEnum.GlucoseTimeSlot.PC : TDLinkEnum.GlucoseTimeSlot.ALL;
		return new int[]{timeSlot.getValue(), slot.getValue()};
	}

	/**
	 * The GlucoseTimeSlot of a calGlucoseTimeRange result. The measure slot is taken as an offset
	 * from BeforeBreakfast: offsets 0, 2 and 4 become AC, 1, 3 and 5 become PC, 6 becomes AM and 7
	 * becomes PM. For example, BeforeBreakfast + 3 gives PC. Other slots keep range[0].
	 */
	public static int getGlucoseTimeSlot(int[] range) {
		switch (range[1] - TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue()) {
			case 0:
			case 2:
			case 4:
				return TDLinkEnum.GlucoseTimeSlot.AC.getValue();
			case 1:
			case 3:
			case 5:
				return TDLinkEnum.GlucoseTimeSlot.PC.getValue();
			case 6:
				return TDLinkEnum.GlucoseTimeSlot.AM.getValue();
			case 7:
				return TDLinkEnum.GlucoseTimeSlot.PM.getValue();
			default:
				return range[0];
		}
	}

	/** "HH:mm" as minutes after midnight. */
	private static int toMinutes(String time) {
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
	}
}
