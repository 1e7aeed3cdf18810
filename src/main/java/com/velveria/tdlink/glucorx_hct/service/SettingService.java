/*
 * Wraps the setting, medical-record, meter-profile, tele-health URL and HbA1c data stores behind
 * one service, and builds demo measurement history. createDemoData reads two dates from shared
 * preferences, works out which day of a repeating 30-day demo table to resume from and how many
 * days to fill up to today, then inserts one batch of generated records per measurement type.
 * Settings travel both ways: a preference map is turned into typed Setting rows for the database,
 * and stored rows are read back into maps, some of which are copied into shared preferences under
 * fixed keys. The tele-health site list is narrowed to a single configured site name.
 */
package com.velveria.tdlink.glucorx_hct.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.constant.DbConst;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkConst;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.dao.MeterProfileDao;
import com.velveria.tdlink.glucorx_hct.dao.SettingDao;
import com.velveria.tdlink.glucorx_hct.dao.TeleHealthSystemURLDao;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.model.Setting;
import com.velveria.tdlink.glucorx_hct.model.TeleHealthSystemUrl;
import com.velveria.tdlink.glucorx_hct.util.DateUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingService {

    /**
     * Assigned by clearDemoData and createDemoData from their context argument.
     */
    private Context mContext;
    private SettingDao mSettingDao;
    private TeleHealthSystemURLDao mTeleHealthSystemURLDao;
    private MedicalRecordDao mMedicalRecordDao;
    private MeterProfileDao mMeterProfileDao;
    /**
     * Receives the deleteAll call made by clearDemoData.
     */
    private Hba1cService mHba1cService;

    /**
     * Cached instance created lazily by newInstance.
     */
    private static SettingService sSettingService;

    /**
     * Only the first call's database and demo flag are used; later calls return the cached
     * instance and ignore their arguments.
     */
    public static synchronized SettingService newInstance(SQLiteDatabase mDb, boolean isDemo) {
        if (sSettingService == null) {
            sSettingService = new SettingService(mDb, isDemo);
        }
        return sSettingService;
    }

    /**
     * Public, so callers can also build instances apart from the cached one. Every DAO and the
     * Hba1cService share the same database handle, and the demo flag reaches only the
     * meter-profile DAO and Hba1cService.
     */
    public SettingService(SQLiteDatabase mDb, boolean isDemo) {
        mSettingDao = new SettingDao(mDb);
        mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(mDb);
        mMedicalRecordDao = new MedicalRecordDao(mDb);
        mMeterProfileDao = new MeterProfileDao(mDb, isDemo);
        mHba1cService = new Hba1cService(mDb, isDemo);
    }

    /**
     * Deletes records and meter profiles for the given flag, then calls Hba1cService.deleteAll,
     * which takes no flag argument.
     */
    public void clearDemoData(Context context, boolean isDemo) {
        mContext = context;
        mMedicalRecordDao.deleteAllRecord(isDemo);
        mMeterProfileDao.deleteAll(isDemo);
        mHba1cService.deleteAll();
    }

    public void createDemoData(Context context) {

        mContext = context;
        // Must be read before inserting, because once the demo has been created, generated glucose
        // values above 200 are skipped.
        boolean isCreatedDemo = isCreatedDemo(context);
        // array[0] is the 1-based position in the 30-day demo table for the oldest day to add, and
        // array[1] is the number of days to add, ending today.
        int[] array = getInsertDemoStartPos(context);
        insertBGDemoRecord(array[0],array[1],isCreatedDemo);
    }


    /**
     * True when DEMO_UPDATED_DATE holds anything but the -1 default. The stored value goes through
     * toString and Long.valueOf, so it must be whole-number text or a NumberFormatException is
     * thrown.
     */
    private boolean isCreatedDemo(Context context){

        long DEMOUpdateTime = Long.valueOf(SharePreferencesUtils.
                getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", -1L).toString());

        if (DEMOUpdateTime != -1L) {
            return true;
        }
        return false;
    }

    /**
     * Both results rest on DateUtils.calculateDifferenceDays. When no update date is recorded, the
     * update point is taken as 30 days before now.
     */
    private int[] getInsertDemoStartPos(Context context) {

        int[] rtn_num = new int[2];
        Calendar DEMOUpdateCalender = Calendar.getInstance();
        Calendar DEMOCreateCalender = Calendar.getInstance();
        Calendar CalendarNow = Calendar.getInstance();

        long DEMOUpdateTime = Long.valueOf(SharePreferencesUtils.
                getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", -1L).toString());
        if (DEMOUpdateTime == -1L) {
            //還未更新過，先設定cur_date-30天為updated date
            DEMOUpdateCalender.add(Calendar.DATE, -30);
        } else {
            DEMOUpdateCalender.setTimeInMillis(DEMOUpdateTime);
        }

        long DEMOCreateTime = Long.valueOf(SharePreferencesUtils.
                getValueFromSharedPreferences(context, "DEMO_CREATE_DATE", -1L).toString());

        // A missing DEMO_CREATE_DATE leaves -1, which puts the create point one millisecond before
        // the epoch.
        DEMOCreateCalender.setTimeInMillis(DEMOCreateTime);

        // Maps the day gap between creation and the last update onto 1..30, so the table repeats
        // every 30 days. For example, a gap of 45 gives (44 % 30) + 1 = 15, and a gap of 30 gives
        // 30. A gap of 0 yields 0, because Java's % keeps the sign of -1.
        rtn_num[0] = ((int) DateUtils.calculateDifferenceDays(DEMOCreateCalender.getTime(), DEMOUpdateCalender.getTime()) - 1) % 30 + 1;
        // Days still to fill: a gap of 5 from the last update to now gives 4 days to add.
        rtn_num[1] = (int) DateUtils.calculateDifferenceDays(DEMOUpdateCalender.getTime(), CalendarNow.getTime()) - 1;
        // When the count came out as 0 but the day of month has already moved on, one day is still
        // added. Only the day-of-month fields are compared, so a month change such as the 31st to
        // the 1st does not trigger this.
        if ((rtn_num[1] == 0) && (DEMOUpdateCalender.get(Calendar.DATE) < CalendarNow.get(Calendar.DATE))) {
            rtn_num[1] = 1;
        }
        return rtn_num;
    }

    /**
     * Passes null for the type and both dates, leaving the demo flag as the only filter given to
     * the DAO.
     */
    public int findMedicalRecordCount(boolean isDemo) {
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    /**
     * Generates records for six measurement types from the DEMO_BG_* tables, where table index i
     * gives a day position, a time, a glucose value and a slot. Each type gets its own list,
     * inserted with one DAO call. Six calls are made even when addCnt is 0 or less and every list
     * is empty.
     */
    private void insertBGDemoRecord(int startPos,int addCnt, boolean isCreatedDemo) {
        float hemoVal;
        double tmpVal;
        // each measurement type starts again at the day position of the oldest added day
        int tmp_start_pos = startPos;

        // x selects the type: 0 KT, 1 LACTATE, 2 UA, 3 CHOL, 4 HB, 5 BG paired with HEMATOCRIT.
        for (int x = 0; x < 6; x++) {
            tmp_start_pos = startPos;
            List<MedicalRecord> medicalRecords = new ArrayList<>();
            MedicalRecord medicalRecord;
            Calendar calendar;
            String time;
            int len = TDLinkConst.DEMO_BG_DAYS.length;

            // Walks from the oldest day (addCnt - 1 days ago) to today, so tmp_start_pos and the
            // calendar day advance together.
            for (int days = addCnt - 1; days >= 0; days--) {
                //tmp_start_pos是一開始算出來拷貝過後新增的是第幾天,
                for (int i = 0; i < len; i++) {
                    // The scan relies on DEMO_BG_DAYS being in ascending order. An entry past the
                    // current position ends the scan, earlier entries are passed over, and only
                    // entries equal to it produce records.
                    if (TDLinkConst.DEMO_BG_DAYS[i] > tmp_start_pos) {
                        break;
                    }
                    if (TDLinkConst.DEMO_BG_DAYS[i] < tmp_start_pos) {
                        continue;
                    }

                    if (isCreatedDemo) {//已建立過demo時新增的資料不能比200大
                        if (TDLinkConst.DEMO_BG_VALUES[i] > 200) {
                            continue;
                        }
                    }

                    medicalRecord = new MedicalRecord();
                    MedicalRecord medicalRecord2 = null;
                    medicalRecord.setValueState(PCLinkLibraryEnum.ValueState.Normal);
                    //set date and time
                    calendar = Calendar.getInstance();
                    // Today minus days; the clock is then replaced by the table time, so every
                    // record of one table day shares a calendar date.
                    calendar.add(Calendar.DATE, -days);

                    // Times are expected as HH:MM:SS, with characters 0-1, 3-4 and 6-7 parsed as
                    // hour, minute and second. A shorter or non-numeric string throws.
                    time = TDLinkConst.DEMO_BG_TIMES[i];
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                    calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                    calendar.set(Calendar.MILLISECOND, 0);
                    medicalRecord.setMeasureDateTime(calendar.getTimeInMillis());
                    //set measurement type
                    if (x == 0) {//0 ketone
                        hemoVal = 2;
                        // Grows with glucose and with the age of the day: glucose 120 six days ago
                        // gives 2 + 15 + 1 = 18.0.
                        double d = hemoVal + (TDLinkConst.DEMO_BG_VALUES[i] / 8.0f) + (days / 6.0f);
                        // Replaces a result above 90 with 80, but only when the glucose is below
                        // 130.
                        if (TDLinkConst.DEMO_BG_VALUES[i] < 130 && d > 90) {
                            d = 80;
                        }
                        // Truncates rather than rounds to one decimal, as the LACTATE, UA, CHOL
                        // and HB branches also do.
                        tmpVal = Math.floor(d * 10) / 10;

                        medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.KT.getValue());
                        medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.KETONE.getValue());
                        medicalRecord.setValue1(tmpVal);//KETONE
                    } else if (x == 1) {//1 LACTATE
                        hemoVal = 0.6f;
                        double d = hemoVal + (TDLinkConst.DEMO_BG_VALUES[i] / 150.0f) + (days / 12.0f);
                        // Glucose 150 today gives (0.6 + 1 + 0) * 9.008, about 14.41, which is
                        // stored as 14.4.
                        d *= 9.008f;

                        tmpVal = Math.floor(d * 10) / 10;

                        medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.LACTATE.getValue());
                        medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.LACTATE.getValue());
                        medicalRecord.setValue1(tmpVal);
                    } else if (x == 2) {//2 UA
                        hemoVal = 2.5f;
                        // Glucose 100 today gives 2.5 + 1 + 0 = 3.5.
                        double d = hemoVal + (TDLinkConst.DEMO_BG_VALUES[i] / 100.0f) + (days / 12.0f);
                        tmpVal = Math.floor(d * 10) / 10;
                        medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.UA.getValue());
                        medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.UA.getValue());
                        medicalRecord.setValue1(tmpVal);
                    } else if (x == 3) {//3 CHOL
                        hemoVal = 60.0f;
                        // Adds glucose and the day offset directly: glucose 100 three days ago
                        // gives 60 + 100 + 3 = 163.0.
                        double d = hemoVal + (TDLinkConst.DEMO_BG_VALUES[i] / 1.0f) + (days);
                        tmpVal = Math.floor(d * 10) / 10;
                        medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.CHOL.getValue());
                        medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.CHOL.getValue());
                        medicalRecord.setValue1(tmpVal);
                    } else if (x == 4) {//4 Hb
                        hemoVal = 30.0f;
                        // The sum is floored to an integer before scaling, and the day offset
                        // plays no part: glucose 120 gives floor(45) * 0.34 = 15.3.
                        double d = Math.floor(hemoVal + (TDLinkConst.DEMO_BG_VALUES[i] / 8.0f)) * 0.34d;
                        tmpVal = Math.floor(d * 10) / 10;
                        medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HB.getValue());
                        medicalRecord.setType2(PCLinkLibraryEnum.BloodGlucoseType.HB.getValue());
                        medicalRecord.setValue1(tmpVal);
                    } else {//5 HCT  && 血糖
                        hemoVal = 30.0f;
                        double d = Math.floor(hemoVal + (TDLinkConst.DEMO_BG_VALUES[i] / 8.0f));
                        // The hematocrit value is the unscaled floored sum, for example 45 for
                        // glucose 120.
                        tmpVal = d;
                        d *= 0.34d;
                        // The companion HEMATOCRIT record takes the same timestamp as the glucose
                        // record built below.
                        medicalRecord2 = new MedicalRecord();
                        medicalRecord2.setValueState(PCLinkLibraryEnum.ValueState.Normal);
                        medicalRecord2.setMeasureDateTime(calendar.getTimeInMillis());
                        medicalRecord2.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue());
                        medicalRecord2.setType2(PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT.getValue());
                        medicalRecord2.setValue1(tmpVal);
                        medicalRecord2.setRecStatus(1);
                        medicalRecord2.setIsDemo(1);
                        medicalRecord2.setExtensionId(1);

                        medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG.getValue());
                        medicalRecord.setType2(0);
                        // The glucose record keeps the raw table value and stores the table slot's
                        // enum value in value4.
                        medicalRecord.setValue1(TDLinkConst.DEMO_BG_VALUES[i]);
                        medicalRecord.setValue2(0d);
                        medicalRecord.setValue4(TDLinkConst.DEMO_BG_SLOTS[i].getValue());
                        medicalRecord.setValue5(0d);
                    }
                    // Fields common to every type are set after the branch, on the main record
                    // only.
                    medicalRecord.setType1(0);

                    medicalRecord.setMeterProfileId(0);
                    medicalRecord.setRecStatus(1);
                    medicalRecord.setIsDemo(1);
                    medicalRecord.setExtensionId(1);
                    // When present, the hematocrit record is listed just before its glucose
                    // record.
                    if (medicalRecord2 != null) {
                        medicalRecords.add(medicalRecord2);
                    }
                    medicalRecords.add(medicalRecord);
                }
                // Advances through the 1..30 cycle: 29 becomes 30, and 30 wraps to 1 since (30 +
                // 1) % 30 is 1. A 0 result is turned back into 30.
                tmp_start_pos = (tmp_start_pos + 1) % 30;
                if (tmp_start_pos == 0) {
                    tmp_start_pos = 30;
                }
            }
            mMedicalRecordDao.insertMedicalRecords(medicalRecords);
        }
    }

    /**
     * Turns each map entry into a Setting row tagged with its value type: 0 for Boolean (stored as
     * 1 or 0) and Integer, 1 for String, 2 for Float. Other values, such as Long, Double or null,
     * still produce a row carrying only the name. All rows go to the DAO in one update call.
     */
    public void updateSettingConfig(Map<String, ?> updateSharedPreferenceMap) {
        List<Setting> settings = new ArrayList<>();
        for (String key : updateSharedPreferenceMap.keySet()) {
            Object object = updateSharedPreferenceMap.get(key);
            Setting setting = new Setting();
            setting.setConfName(key);
            if (object instanceof Boolean) {
                setting.setConfValueType(0);
                setting.setConfIntValue((Boolean)object ? 1 : 0);
            } else if (object instanceof Integer) {
                setting.setConfValueType(0);
                setting.setConfIntValue((Integer) object);
            } else if (object instanceof String) {
                setting.setConfValueType(1);
                setting.setConfStrValue((String) object);
            } else if (object instanceof Float) {
                setting.setConfValueType(2);
                setting.setConfFtValue((Float) object);
            }
            settings.add(setting);
        }
        // Type 3 is never written here, although the readers below accept it.
        mSettingDao.updateSetting(settings);
    }

    /**
     * Copies chosen stored settings into shared preferences in three groups, each read with a
     * forced value type. A key with no stored row maps to null, and that null is what
     * SharePreferencesUtils receives.
     */
    public void updateSettingConfigToPreference(Context context) {

        List<String> keys = new ArrayList<>();
        keys.add("GENDER_TYPE");
        keys.add("GLUCOSE_UNIT");
        keys.add("HBA1C_UNIT");
        keys.add("CHOL_UNIT");
        keys.add("UA_UNIT");
        keys.add("INIT_EMAIL");
        keys.add("INIT_PHONE");
        keys.add("INIT_FIRSTNAME");
        keys.add("INIT_LASTNAME");
        keys.add("SHEALTH_SW");
        keys.add("SHEALTH_AUTO_SW");
        // Type 1 reads the string column for every key in this group, whatever type each row was
        // saved with.
        Map<String, Object> tmpMap = findSettings(keys, 1);
        SharePreferencesUtils.setValueToSharedPreferences(context, "GENDER_TYPE", tmpMap.get("GENDER_TYPE"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GLUCOSE_UNIT", tmpMap.get("GLUCOSE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "HBA1C_UNIT", tmpMap.get("HBA1C_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "CHOL_UNIT", tmpMap.get("CHOL_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "UA_UNIT", tmpMap.get("UA_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "INIT_EMAIL", tmpMap.get("INIT_EMAIL"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "INIT_PHONE", tmpMap.get("INIT_PHONE"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "INIT_FIRSTNAME", tmpMap.get("INIT_FIRSTNAME"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "INIT_LASTNAME", tmpMap.get("INIT_LASTNAME"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "SHEALTH_SW", tmpMap.get("SHEALTH_SW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "SHEALTH_AUTO_SW", tmpMap.get("SHEALTH_AUTO_SW"));

        keys.clear();
        keys.add("HEIGHT");
        keys.add("AC_TARGET_LOW");
        keys.add("AC_TARGET_HIGH");
        keys.add("PC_TARGET_LOW");
        keys.add("PC_TARGET_HIGH");
        keys.add("GEN_TARGET_LOW");
        keys.add("GEN_TARGET_HIGH");
        keys.add("AC_LOW_POS");
        keys.add("AC_HIGH_POS");
        keys.add("PC_LOW_POS");
        keys.add("PC_HIGH_POS");
        keys.add("GEN_LOW_POS");
        keys.add("GEN_HIGH_POS");
        tmpMap.clear();
        // Type 0 reads the integer column for height, the targets and the position keys.
        tmpMap = findSettings(keys, 0);
        SharePreferencesUtils.setValueToSharedPreferences(context, "HEIGHT", tmpMap.get("HEIGHT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "AC_TARGET_LOW", tmpMap.get("AC_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "AC_TARGET_HIGH", tmpMap.get("AC_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "PC_TARGET_LOW", tmpMap.get("PC_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "PC_TARGET_HIGH", tmpMap.get("PC_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GEN_TARGET_LOW", tmpMap.get("GEN_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GEN_TARGET_HIGH", tmpMap.get("GEN_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "AC_LOW_POS", tmpMap.get("AC_LOW_POS"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "AC_HIGH_POS", tmpMap.get("AC_HIGH_POS"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "PC_LOW_POS", tmpMap.get("PC_LOW_POS"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "PC_HIGH_POS", tmpMap.get("PC_HIGH_POS"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GEN_LOW_POS", tmpMap.get("GEN_LOW_POS"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GEN_HIGH_POS", tmpMap.get("GEN_HIGH_POS"));

        keys.clear();
        keys.add("HBA1C_HIGH");
        keys.add("KT_HIGH");
        keys.add("KT_LOW");
        keys.add("HB_LOW");
        keys.add("HB_HIGH");
        keys.add("LACTATE_HIGH");
        keys.add("UA_HIGH");
        keys.add("CHOL_HIGH");
        tmpMap.clear();
        // Type 2 reads the float column for these limit keys.
        tmpMap = findSettings(keys, 2);
        SharePreferencesUtils.setValueToSharedPreferences(context, "HBA1C_HIGH", tmpMap.get("HBA1C_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "KT_HIGH", tmpMap.get("KT_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "KT_LOW", tmpMap.get("KT_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "HB_LOW", tmpMap.get("HB_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "HB_HIGH", tmpMap.get("HB_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "LACTATE_HIGH", tmpMap.get("LACTATE_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "UA_HIGH", tmpMap.get("UA_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "CHOL_HIGH", tmpMap.get("CHOL_HIGH"));
    }

    /**
     * Builds a name-to-value map of every stored setting, reading the column that matches each
     * row's own type (0 int, 1 string, 2 float, 3 bytes). A row with another type keeps the plain
     * Object placeholder, and when two rows share a name the later one wins.
     */
    public Map<String, Object> findAllSettingAndUserProfileConfig() {
        List<Setting> settings = mSettingDao.findAllSetting();
        Map<String, Object> sharedPreferencesMap = new HashMap<>();
        for (Setting setting : settings) {
            Object o = new Object();
            switch (setting.getConfValueType()) {
                case 0:
                    o = setting.getConfIntValue();
                    break;
                case 1:
                    o = setting.getConfStrValue();
                    break;
                case 2:
                    o = setting.getConfFtValue();
                    break;
                case 3:
                    o = setting.getConfByteValue();
                    break;
            }
            sharedPreferencesMap.put(setting.getConfName(), o);
        }
        return sharedPreferencesMap;
    }


    /**
     * Loads every row and filters in memory, so each row costs a linear search of keys, and names
     * with no stored row are simply absent from the result. A config_type from 0 to 3 forces which
     * column is read for every matched key.
     */
    public Map<String, Object> findSettings(List<String> keys, int config_type) {
        List<Setting> settings = mSettingDao.findAllSetting();
        Map<String, Object> sharedPreferencesMap = new HashMap<>();
        for (Setting setting : settings) {
            if (keys.contains(setting.getConfName())) {
                // -1 means each setting is read with its own stored value type
                int valueType = config_type;
                if (valueType == -1) {
                    valueType = setting.getConfValueType();
                }

                // Any type outside 0 to 3 leaves this placeholder Object as the value.
                Object o = new Object();
                switch (valueType) {
                    case 0:
                        o = setting.getConfIntValue();
                        break;
                    case 1:
                        o = setting.getConfStrValue();
                        break;
                    case 2:
                        o = setting.getConfFtValue();
                        break;
                    case 3:
                        o = setting.getConfByteValue();
                        break;
                }
                sharedPreferencesMap.put(setting.getConfName(), o);
            }
        }
        return sharedPreferencesMap;
    }

    /**
     * Returns the DAO's own list after trimming it in place.
     */
    public List<TeleHealthSystemUrl> findForaCareTeleHealthServiceList(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;

        List<TeleHealthSystemUrl> teleHealthSystemUrls = mTeleHealthSystemURLDao.findTeleHealthInfo();
        // keep only the site whose name matches the last configured tele health site name
        Iterator<TeleHealthSystemUrl> iterator = teleHealthSystemUrls.iterator();
        // Removing through the iterator avoids the ConcurrentModificationException a for-each
        // removal would raise.
        while (iterator.hasNext()) {
            TeleHealthSystemUrl teleHealthSystemUrl = iterator.next();
            // Lowercasing with Locale.US on both sides keeps the match independent of the device
            // language. A row with a null site name would throw a NullPointerException here.
            String siteName = teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US);
            if (!DbConst.TELE_HEALTH_SITE_NAMES[DbConst.TELE_HEALTH_SITE_NAMES.length - 1].toLowerCase(Locale.US).equals(siteName)) {
                iterator.remove();
            }
        }
        return teleHealthSystemUrls;
    }

    }
