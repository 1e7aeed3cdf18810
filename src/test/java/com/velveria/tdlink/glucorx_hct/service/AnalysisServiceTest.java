/*
 * AnalysisService's glucose statistics, checked on seven records inserted with setters at noon
 * today. The statistics for today are grouped per slot and for all glucose readings. The test
 * checks their counts, average, highest and lowest values, then the high count of the
 * other-reading lookup for ketone. A day with no records, a year back, returns null.
 */
package com.velveria.tdlink.glucorx_hct.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.vo.BGStatisticsChartVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/** AnalysisService's statistics on known readings, with the default targets (AC and Gen 4.0-7.0, PC 4.0-9.0 mmol/L). */
@RunWith(RobolectricTestRunner.class)
public class AnalysisServiceTest {

    @Test
    public void bgStatisticsPerSlotAndOtherReadings() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DbHelper.getDbHelper(context).openDb();
        MedicalRecordDao dao = new MedicalRecordDao(db);
        Calendar noon = Calendar.getInstance();
        // Noon today at minute 0, shared by every record and used as both ends of the range.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        // Each row holds measurement type, value1 and value4. AC holds 90 and 144, averaging (90 +
        // 144) / 2 = 117 with 144 counted high, and 700 is left out. The overall figure counts 90,
        // 144, 60 and 110: (90 + 144 + 60 + 110) / 4 = 101, so the value4 3 reading is not in it.
        Object[][] readings = {{1, 90, 1}, {1, 144, 1}, {1, 60, 2}, {1, 110, 0}, {1, 100, 3}, {1, 700, 1}, {3, 20.8, 0}};
        for (Object[] reading : readings) {
            MedicalRecord record = new MedicalRecord();
            record.setMeasurementType((Integer) reading[0]);
            record.setMeasureDateTime(noon.getTimeInMillis());
            record.setValue1(((Number) reading[1]).doubleValue());
            record.setValue4((Integer) reading[2]);
            dao.insertMedicalRecord(record);
        }
        // A new instance built on this database, not the shared one.
        AnalysisService service = new AnalysisService(db, false);
        Date today = noon.getTime();

        HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> stats = service.findBGStatisticsChartInformation(today, today, context, false);
        BGStatisticsChartVO ac = stats.get(TDLinkEnum.SlotType.AC);
        assertEquals(2, ac.getTotalCount());
        assertEquals(1, ac.getNormalCount());
        assertEquals(1, ac.getHighCount());
        assertEquals(117.0, ac.getAvg(), 1e-9);
        assertEquals(144, ac.getHighest(), 1e-9);
        assertEquals(90, ac.getLowest(), 1e-9);
        assertEquals(1, stats.get(TDLinkEnum.SlotType.PC).getLowCount());
        BGStatisticsChartVO all = stats.get(TDLinkEnum.SlotType.All);
        assertEquals(4, all.getTotalCount());
        assertEquals(2, all.getNormalCount());
        assertEquals(101.0, all.getAvg(), 1e-9);

        // The type 3 record with 20.8 is the one counted high for KT.
        assertEquals(1, service.findElseBgInfo(today, today, context, false).get(PCLinkLibraryEnum.MeasurementType.KT).getHighCount());
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // With no records in range the statistics come back as null, not as an empty map.
        assertNull(service.findBGStatisticsChartInformation(lastYear.getTime(), lastYear.getTime(), context, false));
    }
}
