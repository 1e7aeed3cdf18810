/*
 * Exercises the data layer against the SQLite database that Robolectric provides, opened through
 * DbHelper before each test. Each test writes readings, HbA1c entries, settings or meter profiles
 * through the DAO and service classes, then reads them back to check types, order, values and ids.
 * The at and record helpers build timestamps relative to today and minimal MedicalRecord rows, so
 * no test depends on the calendar date. The boolean given to the services and finders picks demo
 * or normal data, and several tests expect rows written in one mode to stay out of the other.
 */
package com.velveria.tdlink.glucorx_hct.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.tdlink.glucorx_hct.ProcessDemo;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.model.Hba1c;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.model.MeterProfile;
import com.velveria.tdlink.glucorx_hct.util.DateUtils;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The data layer's jobs, through the real DbHelper on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;
    private SQLiteDatabase db;

    /**
     * Runs before every test, so each one gets the application context and the database handle
     * that DbHelper opens on it.
     */
    @Before
    public void openDb() {
        context = RuntimeEnvironment.getApplication();
        db = DbHelper.getDbHelper(context).openDb();
    }

    /**
     * Today's date moved back daysAgo days, with the hour and minute set and seconds and
     * milliseconds zeroed. So at(1, 23, 59) + 59999 is the last millisecond of yesterday and at(0,
     * 0, 0) the first of today.
     */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** A reading of this type, time, value (value_1) and slot (value_4), for the tests to save. */
    public static MedicalRecord record(PCLinkLibraryEnum.MeasurementType type, long time, double value, int slot) {
        // Other columns keep MedicalRecord's defaults; the slot is a BloodGlucoseType number, so 2
        // reads back as PC.
        MedicalRecord record = new MedicalRecord();
        record.setMeasurementType(type.getValue());
        record.setMeasureDateTime(time);
        record.setValue1(value);
        record.setValue4(slot);
        return record;
    }

    @Test
    public void recordSavedAndReadBackByTypeAndDateWindow() {
        // Two BG readings straddle midnight, with a KT reading at noon today and a BG reading of
        // 300 at 13:00.
        MedicalRecordDao dao = new MedicalRecordDao(db);
        dao.insertMedicalRecord(record(PCLinkLibraryEnum.MeasurementType.BG, at(1, 23, 59) + 59999, 98, 1));
        dao.insertMedicalRecord(record(PCLinkLibraryEnum.MeasurementType.BG, at(0, 0, 0), 126, 2));
        dao.insertMedicalRecord(record(PCLinkLibraryEnum.MeasurementType.KT, at(0, 12, 0), 15.6, 0));
        dao.insertMedicalRecord(record(PCLinkLibraryEnum.MeasurementType.BG, at(0, 13, 0), 300, 3));

        // The BG query must yield two rows whose first is the midnight reading of 126 stored with
        // slot 2, mapped to a BGRecordVO that reports the PC slot.
        List<MedicalRecordVO> bg = DataService.newInstance(db, false).findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType.BG, false);
        assertEquals(2, bg.size());
        BGRecordVO newest = (BGRecordVO) bg.get(0);
        assertEquals(126, newest.getGlucose(), 0);
        assertEquals(PCLinkLibraryEnum.BloodGlucoseType.PC, newest.getSlot());
        assertEquals(PCLinkLibraryEnum.MeasurementType.BG, newest.getMeasurementType());

        // With a null type other measurement types come back too; the KT reading is expected first
        // and as an ExtraBGRecordVO rather than a BGRecordVO.
        List<MedicalRecordVO> all = DataService.newInstance(db, false).findMedicalRecordByMeasureType(null, false);
        assertEquals(PCLinkLibraryEnum.MeasurementType.KT, ((ExtraBGRecordVO) all.get(0)).getMeasurementType());

        // Today's window holds the midnight reading but not the last one of yesterday.
        Date today = new Date(at(0, 9, 0));
        // The bounds are strings of epoch milliseconds from DateUtils; yesterday's reading at
        // 23:59:59.999 lies one millisecond before the window begins, and the midnight reading is
        // expected second.
        List<MedicalRecord> window = dao.findMedicalRecordByMTypeAndStartDateAndEndDate("",
                DateUtils.getDayBeginToStringObj(today), DateUtils.getDayEndToStringObj(today), false);
        assertEquals(2, window.size());
        assertEquals(126, window.get(1).getValue1(), 0);
        // A demo-mode service asking for demo rows must find none of the rows written above.
        assertTrue(DataService.newInstance(db, true).findMedicalRecordByMeasureType(null, true).isEmpty());
    }

    @Test
    public void recordKeepsItsOwnGroupAndPersonIds() {
        MedicalRecord record = record(PCLinkLibraryEnum.MeasurementType.BG, at(0, 8, 0), 110, 0);
        record.setDataSysId("D1");
        record.setGId("G1");
        record.setPId("P1");
        MedicalRecordDao dao = new MedicalRecordDao(db);
        dao.insertMedicalRecord(record);
        // The DAO's own finder, asked for a null type and normal rows, must return the single row
        // with the D1, G1 and P1 ids it was inserted with.
        MedicalRecord saved = dao.findMedicalRecordByMeasureType(null, false).get(0);
        assertEquals("D1", saved.getDataSysId());
        assertEquals("G1", saved.getGId());
        assertEquals("P1", saved.getPId());
    }

    @Test
    public void demoHematocritRecordsKeepTheirSubType() {
        // The preference is set before createDemoData runs. The DAO finder takes the measurement
        // type as its number in a string, and true asks for demo rows.
        SharePreferencesUtils.setValueToSharedPreferences(context, "DEMO_MODE", true);
        new ProcessDemo().createDemoData(context);
        List<MedicalRecord> hct = new MedicalRecordDao(db).findMedicalRecordByMeasureType(String.valueOf(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue()), true);
        assertTrue(hct.size() > 0);
        // Every hematocrit row must carry BloodGlucoseType.HEMATOCRIT's number in type2, so the
        // sub-type survives storage.
        for (MedicalRecord record : hct) {
            assertEquals(PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT.getValue(), record.getType2());
        }
    }

    @Test
    public void noteUpdatedOnlyForItsMode() {
        new MedicalRecordDao(db).insertMedicalRecord(record(PCLinkLibraryEnum.MeasurementType.BG, at(0, 8, 0), 110, 0));
        DataService service = DataService.newInstance(db, false);
        // The id is read back through the service, since insertMedicalRecord's result is not used
        // here.
        int id = service.findMedicalRecordByMeasureType(null, false).get(0).getMedicalRecordId();

        MedicalRecord record = service.findMedicalRecordByMedicalRecordId(id, false);
        record.setContent("after a run");
        // The same record is updated once as a normal note and once in demo mode. The demo update
        // must leave the normal row's content alone, and a demo lookup of that id must return
        // null.
        service.updateNote(record, false);
        record.setContent("demo note");
        service.updateNote(record, true);

        assertEquals("after a run", service.findMedicalRecordVOByMedicalRecordId(id, false).getContent());
        assertNull(service.findMedicalRecordVOByMedicalRecordId(id, true));
    }

    @Test
    public void settingsSeededAndUpdated() {
        // A fresh database is expected to hold seeded defaults, each returned with its stored
        // type: GLUCOSE_UNIT and SHEALTH_AUTO_SW as strings, AC_LOW_POS as an Integer and KT_HIGH
        // as a Float.
        SettingService service = new SettingService(db, false);
        List<String> keys = Arrays.asList("GLUCOSE_UNIT", "AC_LOW_POS", "KT_HIGH", "SHEALTH_AUTO_SW");
        Map<String, Object> seeded = service.findSettings(keys, -1);
        assertEquals("1", seeded.get("GLUCOSE_UNIT"));
        assertEquals(7, seeded.get("AC_LOW_POS"));
        assertEquals(1.5f, seeded.get("KT_HIGH"));
        assertEquals("0", seeded.get("SHEALTH_AUTO_SW"));
        assertEquals(32, service.findAllSettingAndUserProfileConfig().size());
        assertEquals("Acme demo site", service.findForaCareTeleHealthServiceList(context).get(0).getSiteName());

        // One map carries values of mixed types. Each must read back with the type it was written
        // with, since assertEquals compares the boxed Integer and Float exactly.
        Map<String, Object> changes = new HashMap<>();
        changes.put("GLUCOSE_UNIT", "0");
        changes.put("AC_LOW_POS", 12);
        changes.put("KT_HIGH", 2.5f);
        service.updateSettingConfig(changes);
        Map<String, Object> updated = service.findSettings(keys, -1);
        assertEquals("0", updated.get("GLUCOSE_UNIT"));
        assertEquals(12, updated.get("AC_LOW_POS"));
        assertEquals(2.5f, updated.get("KT_HIGH"));
    }

    @Test
    public void meterReadingImportedWithItsTimeSlot() {
        // The meter profile is stored by serial and read back, so its id can be checked on the
        // imported rows.
        ImportService service = new ImportService(db, false, context);
        service.insertMeterProfile("SN0001", "4240", "SN0001");
        assertEquals(1, service.findMeterProfileCount("SN0001"));
        MeterProfile profile = service.findImportMeterProfile("SN0001");
        // The day's times are HH:mm strings under fixed keys; with breakfast at 08:00, a reading
        // at 09:15 is expected in the AfterBreakfast measure slot.
        Map<String, String> timeMap = new HashMap<>();
        timeMap.put("GET_UP_TIME", "07:00");
        timeMap.put("BREAKFAST_TIME", "08:00");
        timeMap.put("LUNCH_TIME", "12:00");
        timeMap.put("DINNER_TIME", "18:00");
        timeMap.put("SLEEP_TIME", "23:00");
        Date time = new Date(at(0, 9, 15));

        // The hematocrit reading of 42 is imported first, then a BG reading of 150 at the same
        // time with PC chosen by the caller. The chosen type, not the record's General type, must
        // end up in value_4 and value_5.
        service.importMedicalRecord(context, new HCTRecord(new ArrayList<int[]>(), time, PCLinkLibraryEnum.User.CurrentUser,
                false, 42, 830, PCLinkLibraryEnum.BloodGlucoseType.General, 271), PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT, profile, timeMap, false, 1);
        service.importMedicalRecord(context, new BloodGlucoseRecord(new ArrayList<int[]>(), time, PCLinkLibraryEnum.User.CurrentUser,
                false, 150, 830, PCLinkLibraryEnum.BloodGlucoseType.General, PCLinkLibraryEnum.BloodGlucoseType.General, 271),
                PCLinkLibraryEnum.BloodGlucoseType.PC, profile, timeMap, false, 1);

        // Both rows share one time, yet the BG row must come first. The hematocrit row's id is
        // expected to be one less, as it was inserted just before.
        List<MedicalRecord> saved = new MedicalRecordDao(db).findLastestMedicalRecordByMeasureType(null, false);
        MedicalRecord bg = saved.get(0);
        assertEquals(PCLinkLibraryEnum.MeasurementType.BG.getValue(), bg.getMeasurementType());
        assertEquals(150, bg.getValue1(), 0);
        assertEquals(PCLinkLibraryEnum.BloodGlucoseType.PC.getValue(), (int) bg.getValue4());
        assertEquals(TDLinkEnum.MeasureSlot.AfterBreakfast.getValue(), bg.getMeasureSlot());
        assertEquals(TDLinkEnum.GlucoseTimeSlot.PC.getValue(), (int) bg.getValue5());
        assertEquals(profile.getId(), bg.getMeterProfileId());
        MedicalRecord hct = saved.get(1);
        assertEquals(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue(), hct.getMeasurementType());
        assertEquals(42, hct.getValue1(), 0);
        assertEquals(bg.getId() - 1, hct.getId());
    }

    @Test
    public void hba1cEntriesAddedChangedAndDeleted() {
        // Two normal entries are written, from 60 and 2 days ago, plus a demo entry through a
        // demo-mode service. findRecord(false) must return only the normal two, newest first.
        Hba1cService service = Hba1cService.newInstance(db, false);
        Hba1c older = new Hba1c();
        older.setMeasureDateTime(at(60, 9, 0));
        older.setValue(7.2f);
        service.insertRecord(older);
        Hba1c newer = new Hba1c();
        newer.setMeasureDateTime(at(2, 9, 0));
        newer.setValue(6.8f);
        service.insertRecord(newer);
        Hba1c demo = new Hba1c();
        demo.setIsDemo(1);
        demo.setMeasureDateTime(at(1, 9, 0));
        Hba1cService.newInstance(db, true).insertRecord(demo);

        List<Hba1c> records = service.findRecord(false);
        assertEquals(2, records.size());
        assertEquals(6.8, records.get(0).getValue(), 1e-6);
        // indexOf is expected to find the older entry at position 1 by its measure time.
        assertEquals(1, Hba1c.indexOf(records, at(60, 9, 0)));

        older.setValue(6.1f);
        // updateRecordContent must rewrite the stored value of the entry it is given, so the older
        // entry reads back as 6.1.
        service.updateRecordContent(older);
        assertEquals(6.1, service.findRecord(false).get(1).getValue(), 1e-6);

        // newer.getId() is used after the insert, so insertRecord is expected to have filled in
        // the new row's id.
        service.deleteRecord(newer.getId());
        assertEquals(1, service.findRecord(false).size());
        // deleteAll must clear only the normal entries; the demo entry is still found afterwards.
        service.deleteAll();
        assertTrue(service.findRecord(false).isEmpty());
        assertEquals(1, service.findRecord(true).size());
    }
}
