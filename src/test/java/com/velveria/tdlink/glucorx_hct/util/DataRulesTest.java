/*
 * Checks the rules under the data layer on Robolectric's application context: unit defaults and
 * conversions in MedicalRecordUtils, and day bounds and day counts in DateUtils. It also checks
 * how a reading's time and chosen type map to slots and that SharePreferencesUtils returns each
 * value with the type it was saved with. A DbHelper upgrade from version 2 to 3 must reseed
 * settings. Times come from at, which pins one fixed day at 30 seconds past the minute, so bound
 * calculations must drop the seconds.
 */
package com.velveria.tdlink.glucorx_hct.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.constant.DbConst;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.service.SettingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The rules the data layer's jobs rest on: units, day bounds, slots, preference types, upgrades. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * The application context whose shared preferences the unit and preference tests read and
     * write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The same day each time, with the given hour and minute and 30 seconds, so day bounds have
     * seconds to cut off.
     */
    private static Date at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 10, hour, minute, 30);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Test
    public void valuesShowInTheUsersUnits() {
        // With no preference saved, the defaults are mmol/L for glucose, µmol/L for uric acid,
        // mg/dL for cholesterol and percent for HbA1c. Saving GLUCOSE_UNIT as the string "0"
        // switches glucose to mg/dL.
        assertEquals(TDLinkEnum.GlucoseUnit.mmolL, MedicalRecordUtils.getGlucoseUnitSetting(context));
        assertEquals(TDLinkEnum.UaUnit.µmolL, MedicalRecordUtils.getUaUnitSetting(context));
        assertEquals(TDLinkEnum.GlucoseUnit.mgdL, MedicalRecordUtils.getCholUnitSetting(context));
        assertEquals(TDLinkEnum.Hba1cUnit.percent, MedicalRecordUtils.getHba1cUnitSetting(context));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GLUCOSE_UNIT", "0");
        assertEquals(TDLinkEnum.GlucoseUnit.mgdL, MedicalRecordUtils.getGlucoseUnitSetting(context));

        // The stored value is converted into the requested unit and formatted. 180 mg/dL shows as
        // 10.0 mmol/L, 5 mg/dL of uric acid as 297 µmol/L and an HbA1c of 7 percent as 53. Ketone
        // 15.6 and lactate 18.016 come out as 1.5 and 2.0.
        assertEquals("180", MedicalRecordUtils.getGlucoseValue(180, TDLinkEnum.GlucoseUnit.mgdL, null));
        assertEquals("10.0", MedicalRecordUtils.getGlucoseValue(180, TDLinkEnum.GlucoseUnit.mmolL, null));
        assertEquals("1.5", MedicalRecordUtils.getKetoneValue(15.6, null));
        assertEquals("2.0", MedicalRecordUtils.getLacValue(18.016, null));
        assertEquals("5.0", MedicalRecordUtils.getUaValue(5, TDLinkEnum.UaUnit.mgdL, null));
        assertEquals("297", MedicalRecordUtils.getUaValue(5, TDLinkEnum.UaUnit.µmolL, null));
        assertEquals("7.0", MedicalRecordUtils.getHba1cValue(7, TDLinkEnum.Hba1cUnit.percent, null));
        assertEquals("53", MedicalRecordUtils.getHba1cValue(7, TDLinkEnum.Hba1cUnit.mmolL, null));
    }

    @Test
    public void dayBoundsAndDayDifferences() {
        // A time of 15:20 and one of 00:00 fall on the same day. The begin bound is midnight,
        // at(0, 0) less its 30 seconds, and the end bound lies one day minus one millisecond
        // later.
        long begin = Long.parseLong(DateUtils.getDayBeginToStringObj(at(15, 20)));
        long end = Long.parseLong(DateUtils.getDayEndToStringObj(at(0, 0)));
        assertEquals(at(0, 0).getTime() - 30000, begin);
        assertEquals(24L * 60 * 60 * 1000 - 1, end - begin);

        // Day counts include both ends: 08:00 to 23:59 of one day is 1, and a start 89 days
        // earlier gives 90.
        assertEquals(1, DateUtils.calculateDifferenceDays(at(8, 0), at(23, 59)));
        Calendar ninetyDaysBefore = Calendar.getInstance();
        ninetyDaysBefore.setTime(at(0, 0));
        ninetyDaysBefore.add(Calendar.DATE, -89);
        assertEquals(90, DateUtils.calculateDifferenceDays(ninetyDaysBefore.getTime(), at(23, 59)));
    }

    @Test
    public void slotsFollowTheDaysTimesAndTheChosenType() {
        Map<String, String> timeMap = new HashMap<>();
        timeMap.put("GET_UP_TIME", "06:00");
        timeMap.put("BREAKFAST_TIME", "08:00");
        timeMap.put("LUNCH_TIME", "12:00");
        timeMap.put("DINNER_TIME", "18:00");
        timeMap.put("SLEEP_TIME", "23:00");
        TDLinkEnum.EatTime eat = MedicalRecordUtils.getEatTime(1.0f);
        // hour, minute, measure slot: Morning 1 .. BedTime 8, Midnight 9
        int[][] expected = {{5, 30, 9}, {6, 30, 1}, {7, 10, 2}, {9, 59, 3}, {10, 0, 4}, {12, 30, 5},
                {17, 59, 6}, {19, 0, 7}, {22, 30, 8}, {23, 0, 9}};
        // Each row gives a time and the measure slot expected in range[1], and General always
        // gives the ALL time slot in range[0]. Times before get-up (05:30) and from sleep time on
        // (23:00) fall in Midnight, 9, while 22:30 is still BedTime. 10:00 opens slot 4 where
        // 09:59 is still slot 3.
        for (int[] row : expected) {
            int[] range = MedicalRecordUtils.calGlucoseTimeRange(PCLinkLibraryEnum.BloodGlucoseType.General,
                    at(row[0], row[1]).getTime(), timeMap, eat);
            assertEquals(row[0] + ":" + row[1], row[2], range[1]);
            assertEquals(TDLinkEnum.GlucoseTimeSlot.ALL.getValue(), range[0]);
        }
        // Choosing AC makes range[0] the AC time slot instead.
        assertEquals(TDLinkEnum.GlucoseTimeSlot.AC.getValue(), MedicalRecordUtils.calGlucoseTimeRange(
                PCLinkLibraryEnum.BloodGlucoseType.AC, at(9, 0).getTime(), timeMap, eat)[0]);
        assertEquals(TDLinkEnum.EatTime.OneHour, MedicalRecordUtils.getEatTime(3.0f));

        // Numeric codes map back to enums: 3 is QC, an unknown 42 falls back to General, and 1 is
        // the BG measurement type.
        assertEquals(PCLinkLibraryEnum.BloodGlucoseType.QC, MedicalRecordUtils.getBloodGlucoseType(3));
        assertEquals(PCLinkLibraryEnum.BloodGlucoseType.General, MedicalRecordUtils.getBloodGlucoseType(42));
        assertEquals(PCLinkLibraryEnum.MeasurementType.BG, MedicalRecordUtils.getMType(1));
    }

    @Test
    public void preferencesKeepTheirTypes() {
        // Each value is saved as its own type: Float, Integer, Long or Boolean. Read with a
        // default of the same type, it must come back boxed as that type.
        SharePreferencesUtils.setValueToSharedPreferences(context, "KT_HIGH", 2.5f);
        SharePreferencesUtils.setValueToSharedPreferences(context, "AC_LOW_POS", 9);
        SharePreferencesUtils.setValueToSharedPreferences(context, "DEMO_UPDATED_DATE", 1700000000000L);
        SharePreferencesUtils.setValueToSharedPreferences(context, "DEMO_MODE", true);
        assertEquals(2.5f, (Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "KT_HIGH", 1.5f), 0);
        assertEquals(9, SharePreferencesUtils.getValueFromSharedPreferences(context, "AC_LOW_POS", 7));
        assertEquals(1700000000000L, SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE", -1L));
        assertEquals(Boolean.TRUE, SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false));
        // After null is saved for a key, the read must fall back to the given default of 1.5f.
        SharePreferencesUtils.setValueToSharedPreferences(context, "KT_HIGH", null);
        assertEquals(1.5f, SharePreferencesUtils.getValueFromSharedPreferences(context, "KT_HIGH", 1.5f));
    }

    @Test
    public void upgradeFromVersionTwoAddsTheNewSettings() {
        // An in-memory database built from the current CREATE_TABLES_SQL, with a KT_HIGH row of
        // 3.0, stands for a version-2 install before onUpgrade runs.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String sql : DbConst.CREATE_TABLES_SQL) {
            db.execSQL(sql);
        }
        db.execSQL("INSERT INTO setting (conf_name, conf_value_type, conf_ft_value) VALUES ('KT_HIGH', 2, 3.0)");
        DbHelper.getDbHelper(context).onUpgrade(db, 2, 3);
        // After the upgrade KT_HIGH reads 1.5 and KT_LOW and GEN_HIGH_POS are present.
        // AC_TARGET_LOW is absent from the result.
        Map<String, Object> settings = new SettingService(db, false).findSettings(Arrays.asList("KT_HIGH", "KT_LOW", "GEN_HIGH_POS", "AC_TARGET_LOW"), -1);
        assertEquals(1.5f, settings.get("KT_HIGH"));
        assertEquals(0.6f, settings.get("KT_LOW"));
        assertEquals(37, settings.get("GEN_HIGH_POS"));
        assertFalse(settings.containsKey("AC_TARGET_LOW"));
    }
}
