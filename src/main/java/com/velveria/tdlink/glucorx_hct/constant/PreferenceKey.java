/*
 * Names the keys under which settings, profile data, paired meter details and upload state are
 * stored, and each key string equals its constant name. Most keys match a constant of the same
 * name in PreferenceDefaultValue, which supplies the value to use when the key is absent.
 * DEVICE_ID, PATIENT_ID, HEIGHT_X_POSITION and HBA1C_OFFSET have no default there. Changing a
 * string here changes where data is stored, so values saved under the old string would no longer
 * be found.
 */
package com.velveria.tdlink.glucorx_hct.constant;

public class PreferenceKey {
	public static final String SHEALTH_SW = "SHEALTH_SW";
	public static final String SHEALTH_AUTO_SW = "SHEALTH_AUTO_SW";
	public static final String SERIAL_NO = "SERIAL_NO";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String GROUP_ID = "GROUP_ID";
	public static final String PATIENT_ID = "PATIENT_ID";
	public static final String SLEEP_TIME = "SLEEP_TIME";
	public static final String DINNER_TIME = "DINNER_TIME";
	public static final String LUNCH_TIME = "LUNCH_TIME";
	public static final String BREAKFAST_TIME = "BREAKFAST_TIME";
	public static final String GET_UP_TIME = "GET_UP_TIME";

	public static final String HELP_DIALOG_CONFIRMED = "HELP_DIALOG_CONFIRMED";

	public static final String METER = "METER";
	/**
	 * These two keys end in an underscore that is part of the stored string, unlike every other
	 * key here, so code that uses them must keep it.
	 */
	public static final String BLE_PAIRED_METER_NAME_ = "BLE_PAIRED_METER_NAME_";
	public static final String BLE_PAIRED_METER_ADDR_ = "BLE_PAIRED_METER_ADDR_";
	public static final String INIT_FIRSTNAME = "INIT_FIRSTNAME";
	public static final String INIT_LASTNAME = "INIT_LASTNAME";
	public static final String GENDER_TYPE = "GENDER_TYPE";
	public static final String INIT_PHONE = "INIT_PHONE";
	public static final String BIRTHDAY_YEAR = "BIRTHDAY_YEAR";
	public static final String BIRTHDAY_MONTH = "BIRTHDAY_MONTH";
	public static final String BIRTHDAY_DAY = "BIRTHDAY_DAY";
	public static final String INIT_EMAIL = "INIT_EMAIL";
	public static final String HEIGHT = "HEIGHT";
	public static final String WEIGHT_UNIT = "WEIGHT_UNIT";
	public static final String GLUCOSE_UNIT = "GLUCOSE_UNIT";
	public static final String UA_UNIT = "UA_UNIT";
	public static final String CHOL_UNIT = "CHOL_UNIT";
	public static final String HBA1C_UNIT = "HBA1C_UNIT";
	/**
	 * Target and position keys come in low and high pairs for each slot (AC, PC, GEN). The
	 * position defaults are the offsets derived in PreferenceDefaultValue, not glucose values.
	 */
	public static final String AC_TARGET_LOW = "AC_TARGET_LOW";
	public static final String AC_TARGET_HIGH = "AC_TARGET_HIGH";
	public static final String PC_TARGET_LOW = "PC_TARGET_LOW";
	public static final String PC_TARGET_HIGH = "PC_TARGET_HIGH";
	public static final String GEN_TARGET_LOW = "GEN_TARGET_LOW";
	public static final String GEN_TARGET_HIGH = "GEN_TARGET_HIGH";

	public static final String AC_LOW_POS = "AC_LOW_POS";
	public static final String AC_HIGH_POS = "AC_HIGH_POS";
	public static final String PC_LOW_POS = "PC_LOW_POS";
	public static final String PC_HIGH_POS = "PC_HIGH_POS";
	public static final String GEN_LOW_POS = "GEN_LOW_POS";
	public static final String GEN_HIGH_POS = "GEN_HIGH_POS";
	public static final String HEIGHT_X_POSITION = "HEIGHT_X_POSITION";

	public static final String HBA1C_HIGH = "HBA1C_HIGH";

	public static final String KT_HIGH = "KT_HIGH";
	public static final String KT_LOW = "KT_LOW";
	public static final String HCT_LOW = "HCT_LOW";
	public static final String HCT_HIGH = "HCT_HIGH";
	public static final String HB_LOW = "HB_LOW";
	public static final String HB_HIGH = "HB_HIGH";
	public static final String LACTATE_HIGH = "LACTATE_HIGH";
	public static final String CHOL_HIGH = "CHOL_HIGH";
	public static final String UA_HIGH = "UA_HIGH";
	public static final String HBA1C_OFFSET = "HBA1C_OFFSET";

	public static final String AUTO_UPLOAD = "AUTO_UPLOAD";
	public static final String PROJ_CODE = "PROJ_CODE";
	public static final String EMAIL = "EMAIL";
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String IMPORT_EXTENSION = "IMPORT_EXTENSION";
	public static final String REGISTER_EXTENSION = "REGISTER_EXTENSION";
	public static final String TELEHEALTH_URL = "TELEHEALTH_URL";
	public static final String TELEHEALTH_SITE_NAME = "TELEHEALTH_SITE_NAME";
	public static final String IS_CUSTOM_TELEHEALTH_URL = "IS_CUSTOM_TELEHEALTH_URL";

	/**
	 * Each TEMP_ key mirrors the key with the same suffix (EMAIL, USERNAME, PASSWORD, the BIRTHDAY
	 * parts, both TELEHEALTH keys, GENDER_TYPE and METER). This gives a second slot for the same
	 * kind of value, so the two copies can be held separately.
	 */
	public static final String TEMP_EMAIL = "TEMP_EMAIL";
	public static final String TEMP_USERNAME = "TEMP_USERNAME";
	public static final String TEMP_PASSWORD = "TEMP_PASSWORD";
	public static final String TEMP_BIRTHDAY_YEAR = "TEMP_BIRTHDAY_YEAR";
	public static final String TEMP_BIRTHDAY_MONTH = "TEMP_BIRTHDAY_MONTH";
	public static final String TEMP_BIRTHDAY_DAY = "TEMP_BIRTHDAY_DAY";
	public static final String TEMP_TELEHEALTH_SITE_NAME = "TEMP_TELEHEALTH_SITE_NAME";
	public static final String TEMP_TELEHEALTH_URL = "TEMP_TELEHEALTH_URL";
	public static final String TEMP_GENDER_TYPE = "TEMP_GENDER_TYPE";
	public static final String TEMP_METER = "TEMP_METER";

	/**
	 * EAT_TIME defaults to 1.0F, the value of TDLinkEnum.EatTime.OneHour, while LAST_UPLOAD_TIME
	 * and DEVICE_TYPE have no defaults.
	 */
	public static final String EAT_TIME = "EAT_TIME";
	public static final String LAST_UPLOAD_TIME = "LAST_UPLOAD_TIME";
	public static final String DEVICE_TYPE = "DEVICE_TYPE";

	/**
	 * The DEMO_ keys and SEND_CSV_FILE also have no entry in PreferenceDefaultValue.
	 */
	public static final String DEMO_MODE = "DEMO_MODE";
	public static final String DEMO_CREATE_DATE = "DEMO_CREATE_DATE";
	public static final String DEMO_UPDATED_DATE = "DEMO_UPDATED_DATE";
	public static final String SEND_CSV_FILE = "SEND_CSV_FILE";
}
