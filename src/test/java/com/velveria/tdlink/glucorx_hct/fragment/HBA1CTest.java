/*
 * Robolectric tests on the HbA1c pager, reached by tapping the HbA1c tile of MainActivity's
 * Analysis tab on a fixed screen size. Glucose readings are inserted at noon a given number of
 * days back. The tests then check the monthly averages, the HbA1c estimates and their display in
 * mmol/L. Other tests save or delete a measured HbA1c through the input dialog and read back the
 * HBA1C_OFFSET preference, which the save computes from the estimate. The trend chart's scale,
 * target band and point columns are also checked. setUp clears AnalysisService's shared instance
 * before building the activity, so each test's statistics come from its own database.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.model.Hba1c;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.service.AnalysisService;
import com.velveria.tdlink.glucorx_hct.service.DataLayerTest;
import com.velveria.tdlink.glucorx_hct.service.Hba1cService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.view.BgHba1cTrendChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The qualifiers fix a 360 by 640 dp xhdpi screen, so the chart sizes read in the tests come from
 * a known layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HBA1CTest {
    private MainActivity mActivity;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() throws Exception {
        // AnalysisService keeps the first database it is given; each test has a new one.
        Field shared = AnalysisService.class.getDeclaredField("sAnalysisService");
        // The static field is cleared before the activity is built, so the instance created during
        // setup gets this test's database.
        shared.setAccessible(true);
        shared.set(null, null);
        // visible() attaches the window so views are laid out, which gives the chart its heights.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        mDb = DbHelper.getDbHelper(mActivity).openDb();
    }

    private void addBg(int daysAgo, double mgdl, PCLinkLibraryEnum.BloodGlucoseType slot) {
        // Keeps the current minutes but sets hour 12 on the day daysAgo back; addBg(30, ...) lands
        // at noon 30 days before today.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        MedicalRecord r = DataLayerTest.record(PCLinkLibraryEnum.MeasurementType.BG, cal.getTimeInMillis(), mgdl, slot.getValue());
        r.setValueState(PCLinkLibraryEnum.ValueState.Normal);
        new MedicalRecordDao(mDb).insertMedicalRecord(r);
    }

    /**
     * Window 0 (months 0-2): 16 days of a General 155 and a PC 140 (damped to 119), and 10 days of
     * 137 in month 1: 42 readings averaging 137 mg/dL. Window 1 holds only the 10 readings of
     * month 1. A reading above 600 is left out.
     */
    private void addKnownReadings() {
        // The PC 140 counts as 119, so (16 × 155 + 16 × 119 + 10 × 137) / 42 = 5754 / 42 = 137
        // mg/dL.
        for (int d = 0; d < 16; d++) {
            addBg(d, 155, PCLinkLibraryEnum.BloodGlucoseType.General);
            addBg(d, 140, PCLinkLibraryEnum.BloodGlucoseType.PC);
        }
        for (int d = 30; d < 40; d++) {
            addBg(d, 137, PCLinkLibraryEnum.BloodGlucoseType.General);
        }
        addBg(1, 700, PCLinkLibraryEnum.BloodGlucoseType.General);
    }

    /** Opens the Analysis tab and taps its HbA1c tile. */
    private HBA1CPager openPager() {
        // Each step is a fragment transaction, so the looper runs after the tab change and after
        // the tile click. The pager is then found in the Analysis fragment's child manager.
        mActivity.changeTab(MainActivity.TAB_ANALYSIS);
        ShadowLooper.idleMainLooper();
        Fragment stack = mActivity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ANALYSIS);
        stack.getView().findViewById(R.id.ll_hba1c).performClick();
        ShadowLooper.idleMainLooper();
        return (HBA1CPager) stack.getChildFragmentManager().findFragmentByTag(HBA1CPager.TAG);
    }

    private static Fragment page(HBA1CPager pager, int position) {
        // Uses FragmentPagerAdapter's tag scheme, "android:switcher:" plus the pager's view id and
        // the position.
        return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private float offset() {
        // Gives 0f when no offset has been stored.
        return (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "HBA1C_OFFSET", 0f);
    }

    /** Taps "Input measured" and returns the dialog. */
    private InputMeasuredDialogFragmet openDialog(Fragment page0) {
        // The dialog is added to the manager that holds page0, that is the pager's child manager.
        page0.getView().findViewById(R.id.btn_input_measured).performClick();
        ShadowLooper.idleMainLooper();
        return (InputMeasuredDialogFragmet) page0.getFragmentManager().findFragmentByTag(InputMeasuredDialogFragmet.TAG);
    }

    @Test
    public void knownReadingsGiveTheAveragesAndTheEstimate() {
        addKnownReadings();
        HBA1CPager pager = openPager();
        // Taken before the back tap, because the pager leaves this manager when it is popped.
        FragmentManager stack = pager.getFragmentManager();
        Fragment page0 = page(pager, 0);

        // 137 mg/dL is 7.6 mmol/L, the default unit; (137 + 77.3) / 35.6 and (137 + 46.7) / 28.7
        // average to 6.21 %.
        assertEquals("7.6", text(page0, R.id.tv_this_moth_bg));
        assertEquals("6.2", text(page0, R.id.tv_this_month_hba1c));
        // Window 0 holds 42 readings and shows a reliability of 40.
        assertEquals("40", text(page0, R.id.tv_this_month_reliability));
        // Window 1 holds the ten readings of 137, so its average also reads 7.6 mmol/L, but it
        // shows no HbA1c or reliability.
        assertEquals("7.6", text(page0, R.id.tv_month_ago_1_bg));
        assertEquals("--", text(page0, R.id.tv_month_ago_1_hba1c));
        assertEquals("--", text(page0, R.id.tv_month_ago_1_reliability));
        assertEquals("--", text(page0, R.id.tv_month_ago_2_bg));
        assertEquals("(mmol/L)", text(page0, R.id.tv_bg_unit));

        page0.getView().findViewById(R.id.iv_help).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back pops the pager, so the stack no longer holds its tag.
        page0.getView().findViewById(R.id.btn_back).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(stack.findFragmentByTag(HBA1CPager.TAG));
    }

    @Test
    public void savingAMeasuredValueStoresItAndCalibratesTheEstimate() {
        addKnownReadings();
        Fragment page0 = page(openPager(), 0);
        InputMeasuredDialogFragmet dialog = openDialog(page0);
        ((EditText) dialog.getView().findViewById(R.id.et_value)).setText("7.0");
        dialog.getView().findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        List<Hba1c> records = Hba1cService.newInstance(mDb, false).findRecord(false);
        assertEquals(1, records.size());
        assertEquals(7.0, records.get(0).getValue(), 0.001);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // The date picker starts at today, and the saved time is that day's midnight.
        assertEquals(today.getTimeInMillis(), records.get(0).getMeasureDateTime());
        // The offset is the raw estimate 6.21 less the measured 7.0, so this month shows 7.0.
        assertEquals(6.21018f - 7.0f, offset(), 0.001f);
        // The display is the raw estimate less the offset: 6.21 − (−0.79) = 7.0.
        assertEquals("7.0", text(page0, R.id.tv_this_month_hba1c));
    }

    @Test
    public void deletingRemovesTheEntry() {
        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, so the record sits at midnight of 10 January, the day the
        // picker is moved to below.
        day.clear();
        day.set(2026, Calendar.JANUARY, 10);
        Hba1c hba1c = new Hba1c();
        hba1c.setMeasureDateTime(day.getTimeInMillis());
        hba1c.setValue(6.5);
        Hba1cService service = Hba1cService.newInstance(mDb, false);
        service.insertRecord(hba1c);
        Fragment page0 = page(openPager(), 0);
        InputMeasuredDialogFragmet dialog = openDialog(page0);
        ((DatePicker) dialog.getView().findViewById(R.id.dp_date)).updateDate(2026, Calendar.JANUARY, 10);
        // Picking that date loads the stored 6.5 into the field; cancel then removes the entry.
        assertEquals("6.5", ((EditText) dialog.getView().findViewById(R.id.et_value)).getText().toString());
        dialog.getView().findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, service.findRecord(false).size());
    }

    @Test
    public void aMeasuredValueWithoutAnEstimateLeavesTheOffsetAtZero() {
        // No readings, so there is no estimate; the value is still stored and the offset stays 0.
        Fragment page0 = page(openPager(), 0);
        InputMeasuredDialogFragmet dialog = openDialog(page0);
        ((EditText) dialog.getView().findViewById(R.id.et_value)).setText("6.5");
        dialog.getView().findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, Hba1cService.newInstance(mDb, false).findRecord(false).size());
        assertEquals(0f, offset(), 0f);
    }

    @Test
    public void aValueMeasured100DaysAgoCalibratesAgainstTheThreeMonthsBeforeIt() {
        // Two readings of 155 on each of days 92 to 107, 32 in all, inside the window the comment
        // below names.
        for (int d = 92; d < 108; d++) {
            addBg(d, 155, PCLinkLibraryEnum.BloodGlucoseType.General);
            addBg(d, 155, PCLinkLibraryEnum.BloodGlucoseType.General);
        }
        InputMeasuredDialogFragmet dialog = openDialog(page(openPager(), 0));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -100);
        ((DatePicker) dialog.getView().findViewById(R.id.dp_date)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((EditText) dialog.getView().findViewById(R.id.et_value)).setText("7.0");
        dialog.getView().findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        // Window 3 (days 90-179) averages 155: (232.3 / 35.6 + 201.7 / 28.7) / 2 = 6.7766 %.
        assertEquals(6.7766f - 7.0f, offset(), 0.001f);
    }

    @Test
    public void theFloatingTabOpensTheTrendChartScaledToTheAveragesWithTheTargetBandInMgdl() throws Exception {
        // 32 readings of 400 mg/dL in this month.
        for (int d = 0; d < 16; d++) {
            addBg(d, 400, PCLinkLibraryEnum.BloodGlucoseType.General);
            addBg(d, 400, PCLinkLibraryEnum.BloodGlucoseType.General);
        }
        HBA1CPager pager = openPager();
        // The floating tab's trend button moves the pager to the trend page.
        PopupWindow tab = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tab.getContentView().findViewById(R.id.rb_trend).performClick();
        assertEquals(1, ((ViewPager) pager.getView().findViewById(R.id.view_pager)).getCurrentItem());
        BgHba1cTrendChartView chart = (BgHba1cTrendChartView) page(pager, 1).getView()
                .findViewById(R.id.trend_chart_view);

        // 400 needs the 450 scale; the default targets 4.0-9.0 mmol/L are 72-162 mg/dL.
        assertEquals("450", chart.getBgYLabels()[0]);
        // Child 1 is the grid and child 2 the target band. At 450 mg/dL per grid height, 72 and
        // 162 mg/dL map to the band's bottom and top within 2 px.
        View grid = chart.getChildAt(1), band = chart.getChildAt(2);
        float perMgdl = grid.getHeight() / 450f;
        assertEquals(grid.getBottom() - 72 * perMgdl, band.getBottom(), 2);
        assertEquals(grid.getBottom() - 162 * perMgdl, band.getTop(), 2);
        // This month's BG and HbA1c points share the rightmost column.
        assertEquals(firstPoint(chart, "mBgPoints").x, firstPoint(chart, "mHba1cPoints").x, 0.5f);
    }

    @Test
    public void dataSetAfterTheChartIsLaidOutIsPlottedOnItsScale() throws Exception {
        BgHba1cTrendChartView chart = new BgHba1cTrendChartView(mActivity);
        chart.layout(0, 0, 600, 400);
        // Data set after layout still uses the 450 scale for 400, so the point's y is the grid
        // bottom less 400/450 of its height, within 1 px.
        chart.setData(Arrays.asList(400f), Arrays.asList(8f));
        View grid = chart.getChildAt(1);
        assertEquals(grid.getBottom() - 400 * grid.getHeight() / 450f, firstPoint(chart, "mBgPoints").y, 1);
    }

    private static PointF firstPoint(BgHba1cTrendChartView chart, String field) throws Exception {
        // Reads the chart's private point list by field name and returns its first point.
        Field points = BgHba1cTrendChartView.class.getDeclaredField(field);
        points.setAccessible(true);
        return ((List<PointF>) points.get(chart)).get(0);
    }
}
