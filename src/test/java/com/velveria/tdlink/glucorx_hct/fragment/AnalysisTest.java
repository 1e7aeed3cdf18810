/*
 * Drives MainActivity's Analysis tab under Robolectric against readings saved straight into the
 * app database, then reads the TextViews shown. Readings are inserted before the tab opens; the
 * summary reads them when shown and again on restart. openTab builds a visible MainActivity and
 * returns the tab's AnalysisStackFragment, and open taps a summary tile and fetches the page
 * pushed on that stack's child fragment manager. Glucose is stored in mg/dL and shown in mmol/L to
 * one decimal (100 → 5.6, 300 → 16.7), while hematocrit is shown as a whole number.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.obj.MeasureObj;
import com.velveria.tdlink.glucorx_hct.service.DataLayerTest;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Analysis tab as the app opens it: summary, BG pager with its floating tab, HCT page, back. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    /**
     * One hour in milliseconds, used to space readings so the latest one and the day ranges are
     * unambiguous.
     */
    private static final long HOUR = 3600 * 1000L;

    private SQLiteDatabase mDb;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // The same database the app opens, so rows inserted here are what the screens show.
        mDb = DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb();
    }

    /**
     * Every seeded reading is Normal with rec_status 1, so the note test can see an edit move it
     * to 2. The slot is stored as its enum value.
     */
    private void insert(MeasurementType type, long time, double value, BloodGlucoseType slot, String note) {
        MedicalRecord r = DataLayerTest.record(type, time, value, slot.getValue());
        r.setValueState(ValueState.Normal);
        r.setRecStatus(1);
        r.setContent(note);
        new MedicalRecordDao(mDb).insertMedicalRecord(r);
    }

    private AnalysisStackFragment openTab() {
        // Kept in mActivity so a test can press back later. The idle lets the tab's fragment
        // transaction run before the lookup.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        mActivity.changeTab("AnalysisFragment");
        ShadowLooper.idleMainLooper();
        return (AnalysisStackFragment) mActivity.getSupportFragmentManager().findFragmentByTag("AnalysisFragment");
    }

    /** Taps a tile of the summary and returns the page pushed under tag. */
    private Fragment open(AnalysisStackFragment stack, int tile, String tag) {
        stack.getView().findViewById(tile).performClick();
        // Running pending transactions makes the pushed page findable right after the click.
        stack.getChildFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return stack.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Row i of a statistics table (row 0 is the header). */
    private static View row(View page, int i) {
        return ((ViewGroup) page.findViewById(R.id.ll_rows)).getChildAt(i);
    }

    @Test
    public void summaryShowsLatestReadingAndSavesEditedNote() {
        long now = System.currentTimeMillis();
        insert(MeasurementType.BG, now - 2 * HOUR, 100, BloodGlucoseType.General, null);
        insert(MeasurementType.HEMATOCRIT, now - HOUR, 42, BloodGlucoseType.HEMATOCRIT, null);
        // The latest reading is this 300 mg/dL one, shown as 16.7, with the same hour's hematocrit
        // of 42 beside it. Its AC slot shows the slot icon, and its note fills the notes field.
        insert(MeasurementType.BG, now - HOUR, 300, BloodGlucoseType.AC, "before");
        View summary = openTab().getView();

        assertEquals("16.7", text(summary, R.id.tv_bg));
        assertEquals("42", text(summary, R.id.tv_hct));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.iv_slot).getVisibility());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.tv_ketone).getVisibility());
        assertEquals("before", text(summary, R.id.lv_notes));
        summary.findViewById(R.id.tv_ketone).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        TextView notes = (TextView) summary.findViewById(R.id.lv_notes);
        // The note is saved when the field loses focus. The edited BG record then has rec_status 2
        // instead of 1.
        notes.requestFocus();
        notes.setText("after");
        notes.clearFocus();
        MedicalRecord saved = new MedicalRecordDao(mDb).findMedicalRecordByMeasureType(
                String.valueOf(MeasurementType.BG.getValue()), false).get(0);
        assertEquals("after", saved.getContent());
        assertEquals(2, saved.getRecStatus());
    }

    @Test
    public void aRestartAfterANewReadingWithoutHematocritClearsThePairedValue() {
        long now = System.currentTimeMillis();
        insert(MeasurementType.HEMATOCRIT, now - 2 * HOUR, 42, BloodGlucoseType.HEMATOCRIT, null);
        // The hematocrit and BG at the same time pair up, so the summary shows 42.
        insert(MeasurementType.BG, now - 2 * HOUR, 100, BloodGlucoseType.General, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().changeTab("AnalysisFragment");
        ShadowLooper.idleMainLooper();
        View summary = controller.get().getSupportFragmentManager().findFragmentByTag("AnalysisFragment").getView();
        assertEquals("42", text(summary, R.id.tv_hct));

        insert(MeasurementType.BG, now - HOUR, 110, BloodGlucoseType.General, null);
        // Takes the activity from pause through resume. The same summary view then shows the newer
        // 110 mg/dL reading as 6.1, and "--" because that reading has no hematocrit.
        controller.pause().stop().restart().start().resume();
        assertEquals("6.1", text(summary, R.id.tv_bg));
        assertEquals("--", text(summary, R.id.tv_hct));
    }

    @Test
    public void pendingQcReadingReplacesTheLatestAndLocksTheNote() {
        insert(MeasurementType.BG, System.currentTimeMillis(), 100, BloodGlucoseType.AC, "kept");
        BGRecordVO qc = new BGRecordVO();
        qc.setMeasurementType(MeasurementType.BG);
        qc.setMeasureDate(new Date());
        qc.setGlucose(90);
        qc.setSlot(BloodGlucoseType.General);
        qc.setType1(BloodGlucoseType.QC);
        // A pending QC reading of 90 mg/dL, shown as 5.0, replaces the stored 100 reading, shows
        // the QC label and disables the note field.
        MeasureObj.qcBgRecord = qc;
        try {
            View summary = openTab().getView();
            assertEquals("5.0", text(summary, R.id.tv_bg));
            assertEquals(View.VISIBLE, summary.findViewById(R.id.tv_qc).getVisibility());
            assertFalse(summary.findViewById(R.id.lv_notes).isEnabled());
        } finally {
            // qcBgRecord is static and shared with the app, so it is reset even when an assertion
            // fails.
            MeasureObj.qcBgRecord = null;
        }
    }

    @Test
    public void statisticsPageCountsReadingsBackReturnsAndHba1cTileOpensItsPager() {
        long now = System.currentTimeMillis();
        insert(MeasurementType.BG, now - HOUR, 100, BloodGlucoseType.AC, null);      // 5.6 mmol/L: normal
        insert(MeasurementType.BG, now - 2 * HOUR, 60, BloodGlucoseType.AC, null);   // 3.3: low
        insert(MeasurementType.BG, now - 3 * HOUR, 250, BloodGlucoseType.PC, null);  // 13.9: high
        insert(MeasurementType.BG, now - 4 * HOUR, 120, BloodGlucoseType.General, null);
        // The 20-day-old reading falls outside the default range, so row 1 counts 4. The average
        // (100 + 60 + 250 + 120) / 4 = 132.5 mg/dL is shown as 7.4. The 120 General reading counts
        // as normal, which makes 2 normals.
        insert(MeasurementType.BG, now - 20 * 24 * HOUR, 130, BloodGlucoseType.General, null);
        AnalysisStackFragment stack = openTab();
        Fragment pager = open(stack, R.id.rl_bg, BGAnalysisPager.TAG);
        // The statistics page is the pager's first child fragment.
        View page = pager.getChildFragmentManager().getFragments().get(0).getView();

        View all = row(page, 1);
        assertEquals("4", text(all, R.id.tv_total));
        assertEquals("1", text(all, R.id.tv_low));
        assertEquals("2", text(all, R.id.tv_normal));
        assertEquals("1", text(all, R.id.tv_high));
        assertEquals("7.4", text(all, R.id.tv_avg));
        assertEquals("13.9", text(all, R.id.tv_highest));
        assertEquals("3.3", text(all, R.id.tv_lowest));
        ((RadioGroup) page.findViewById(R.id.rg_days)).check(R.id.rb_day_30);
        assertEquals("5", text(row(page, 1), R.id.tv_total));

        // Back pops the pager off the stack's child fragments and leaves the summary in place.
        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(stack.getChildFragmentManager().findFragmentByTag(BGAnalysisPager.TAG));
        assertNotNull(stack.getChildFragmentManager().findFragmentByTag(AnalysisFragment.TAG));
        assertNotNull(open(stack, R.id.ll_hba1c, HBA1CPager.TAG));
    }

    @Test
    public void floatingTabSwitchesAndFollowsThePage() {
        insert(MeasurementType.BG, System.currentTimeMillis(), 100, BloodGlucoseType.AC, null);
        Fragment pager = open(openTab(), R.id.rl_bg, BGAnalysisPager.TAG);
        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.view_pager);
        // The floating tab is a PopupWindow shown together with the pager, found as the app's
        // latest popup.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RadioGroup tab = (RadioGroup) popup.getContentView();

        // The link works both ways: tapping rb_trend moves the pager to page 1, and moving the
        // pager back to page 0 checks rb_statistics.
        tab.findViewById(R.id.rb_trend).performClick();
        assertEquals(1, viewPager.getCurrentItem());
        viewPager.setCurrentItem(0);
        assertEquals(R.id.rb_statistics, tab.getCheckedRadioButtonId());
    }

    @Test
    public void hctPageShowsHematocritStatistics() {
        long now = System.currentTimeMillis();
        insert(MeasurementType.HEMATOCRIT, now - HOUR, 40, BloodGlucoseType.HEMATOCRIT, null);
        insert(MeasurementType.HEMATOCRIT, now - 2 * HOUR, 44, BloodGlucoseType.HEMATOCRIT, null);
        insert(MeasurementType.HEMATOCRIT, now - 3 * HOUR, 48, BloodGlucoseType.HEMATOCRIT, null);
        View page = open(openTab(), R.id.rl_hct, HCTFragment.TAG).getView();

        // The readings 40, 44 and 48 give an average of 44, a highest of 48 and a lowest of 40,
        // all shown without decimals.
        View hct = row(page, 1);
        assertEquals("3", text(hct, R.id.tv_total));
        assertEquals("44", text(hct, R.id.tv_avg));
        assertEquals("48", text(hct, R.id.tv_highest));
        assertEquals("40", text(hct, R.id.tv_lowest));
    }
}
