/*
 * Holds fallback values for settings whose keys share the same names in PreferenceKey, so a read
 * of a missing setting can fall back to the constant of the same name. Types differ per entry:
 * units, switches and gender are strings, while targets and ranges are int, Integer or Float, so
 * each must be read and written with the matching type.
 */
package com.velveria.tdlink.glucorx_hct.constant;

public class PreferenceDefaultValue {
	public static final String SHEALTH_SW = "0";
	public static final String SHEALTH_AUTO_SW = "0";
	public static final int VOICE = 1;
	public static final String SERIAL_NO = "0000000000000000";
	public static final String WEIGHT_UNIT = "0";
	public static final String GLUCOSE_UNIT = "1";
	public static final String UA_UNIT = "1";
	public static final String CHOL_UNIT = "0";
	public static final String HBA1C_UNIT = "0";
	public static final int WEIGHT_TARGET = 72;
	public static final int HEIGHT = 170;
	public static final String GENDER_TYPE = "0";
	/**
	 * The glucose targets are boxed Integer rather than int, so they are not compile-time
	 * constants and cannot be used as switch case labels; AC and general share 72 to 126, while PC
	 * allows up to 162.
	 */
	public static final Integer AC_TARGET_LOW = 72;
	public static final Integer AC_TARGET_HIGH = 126;
	public static final Integer PC_TARGET_LOW = 72;
	public static final Integer PC_TARGET_HIGH = 162;
	public static final Integer GEN_TARGET_LOW = 72;
	public static final Integer GEN_TARGET_HIGH = 126;
	public static final Integer BG_TARGET_BASE = 33;

	/**
	 * Each position is an offset from BG_TARGET_BASE: 40 - 33 gives 7 for every low position, 70 -
	 * 33 gives 37 for the AC and general highs, and 90 - 33 gives 57 for the PC high.
	 */
	public static final Integer AC_LOW_POS = (40 - BG_TARGET_BASE);
	public static final Integer AC_HIGH_POS = (70 - BG_TARGET_BASE);
	public static final Integer PC_LOW_POS = (40 - BG_TARGET_BASE);
	public static final Integer PC_HIGH_POS = (90 - BG_TARGET_BASE);
	public static final Integer GEN_LOW_POS = (40 - BG_TARGET_BASE);
	public static final Integer GEN_HIGH_POS = (70 - BG_TARGET_BASE);

	public static final Float HBA1C_HIGH = 7.0F;

	public static final Float KT_HIGH = 1.5F;
	public static final Float KT_LOW = 0.6F;
	public static final Integer HCT_LOW = 41;
	public static final Integer HCT_HIGH = 53;
	/**
	 * Only HCT_LOW and HCT_HIGH have keys in PreferenceKey, so the female pair is defined only
	 * here.
	 */
	public static final Integer HCT_LOW_FEMALE = 33;
	public static final Integer HCT_HIGH_FEMALE = 44;
	public static final Float HB_LOW = 13.0F;
	public static final Float HB_HIGH = 18.0F;
	public static final Float LACTATE_HIGH = 1.5F;
	public static final Float CHOL_HIGH = 200.0F;
	public static final Float UA_HIGH = 8.3F;

	public static final boolean AUTO_UPLOAD = false;
	public static final String PROJ_CODE = "4240";
	public static final int IMPORT_EXTENSION = 0;
	public static final int REGISTER_EXTENSION = 0;

	public static final String TELEHEALTH_URL = "";
	public static final String TELEHEALTH_SITE_NAME = "";
	public static final boolean IS_CUSTOM_TELEHEALTH_URL = false;

	public static final String GET_UP_TIME = "07:00";
	public static final String BREAKFAST_TIME = "08:00";
	public static final String LUNCH_TIME = "12:00";
	public static final String DINNER_TIME = "18:00";
	public static final String SLEEP_TIME = "23:00";

	public static final Float EAT_TIME = 1.0F;

	public static final Integer BIRTHDAY_YEAR = 1971;
	public static final Integer BIRTHDAY_MONTH = 0;
	public static final Integer BIRTHDAY_DAY = 1;

}
