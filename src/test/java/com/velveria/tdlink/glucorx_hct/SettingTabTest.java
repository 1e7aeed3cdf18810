/*
 * Runs each test on the settings tab of a visible MainActivity. page() finds the current page
 * inside that tab's child fragment stack, and click, answer and back presses move between pages
 * the way a person would. Saved values are checked in both the shared preferences (pref) and the
 * setting table (settingRow, through SettingService), because the pages write to both. The
 * temporary folder and the cleared records property serve the import test, which reads readings
 * back from medical_record after the profile change.
 */
package com.velveria.tdlink.glucorx_hct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.fragment.AboutFragment;
import com.velveria.tdlink.glucorx_hct.fragment.DataTabTest;
import com.velveria.tdlink.glucorx_hct.fragment.HealthTargetFragment;
import com.velveria.tdlink.glucorx_hct.fragment.ProfileFragment;
import com.velveria.tdlink.glucorx_hct.fragment.SettingFragment;
import com.velveria.tdlink.glucorx_hct.fragment.UploadServiceFragment;
import com.velveria.tdlink.glucorx_hct.model.Hba1c;
import com.velveria.tdlink.glucorx_hct.service.Hba1cService;
import com.velveria.tdlink.glucorx_hct.service.SettingService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.widget.Switch;
import com.velveria.tdlink.glucorx_hct.widget.wheel.WheelView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Settings tab as MainActivity hosts it: the menu, its pages, and leaving them. */
@RunWith(RobolectricTestRunner.class)
public class SettingTabTest {
    /**
     * Holds the file the profile test gives to its meter import; it is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void openSettings() {
        // visible() attaches the window, so views are measured and laid out; the wheel taps below
        // depend on the wheel's height.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        activity.changeTab(MainActivity.TAB_SETTING);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Set by the import test for its meter records. Clearing it keeps those records from
        // reaching later tests.
        System.clearProperty(AndroidBluetoothConnection.RECORDS_PROPERTY);
    }

    private Fragment page() {
        // The settings tab is one fragment with its own child stack; the page shown is whatever
        // fills R.id.fragment_stack there.
        Fragment stack = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_SETTING);
        return stack.getChildFragmentManager().findFragmentById(R.id.fragment_stack);
    }

    private View view(int id) {
        return page().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails unless the latest alert is still showing, then presses the button given as a
     * DialogInterface constant and drains the looper.
     */
    private void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Object pref(String key) {
        // A missing key returns the string "unset", so an untouched preference can be told apart
        // from a saved empty value.
        return SharePreferencesUtils.getValueFromSharedPreferences(activity, key, "unset");
    }

    private Object settingRow(String key, int type) {
        // In these tests type 0 returns an Integer, type 1 a String and type 2 a Float.
        return new SettingService(DbHelper.getDbHelper(activity).openDb(), false).findSettings(Arrays.asList(key), type).get(key);
    }

    private int records(boolean demo) {
        // demo selects the demo records or the real ones.
        return new SettingService(DbHelper.getDbHelper(activity).openDb(), demo).findMedicalRecordCount(demo);
    }

    @Test
    public void theMenuOpensEachPageAndBackReturnsAndExportShares() throws Exception {
        assertTrue(page() instanceof SettingFragment);
        // buttons and pages are paired by index. After each page, Back must return to the menu.
        int[] buttons = {R.id.btn_upload, R.id.btn_profile, R.id.btn_target, R.id.btn_about};
        Class<?>[] pages = {UploadServiceFragment.class, ProfileFragment.class, HealthTargetFragment.class, AboutFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(pages[i], page().getClass());
            click(R.id.btn_back);
            assertTrue(page() instanceof SettingFragment);
        }
        DataTabTest.forgetFileProviderRoots();
        click(R.id.btn_export); // the Data tab's CSV export
        Intent chooser = null;
        // The export finishes in the background. The loop polls up to 250 times every 20 ms, about
        // five seconds, for the started chooser, whose wrapped intent shares several files.
        for (int i = 0; i < 250 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void afterRotationTheTabShowsOneMenu() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().changeTab(MainActivity.TAB_SETTING);
        ShadowLooper.idleMainLooper();
        c.recreate();
        ShadowLooper.idleMainLooper();
        Fragment stack = c.get().getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_SETTING);
        // The restored tab must hold exactly one page, not the restored menu plus a newly added
        // one.
        assertEquals(1, ((ViewGroup) stack.getView().findViewById(R.id.fragment_stack)).getChildCount());
    }

    @Test
    public void aTargetPickedOnTheWheelIsSavedOnYes() {
        click(R.id.btn_target);
        TextView low = (TextView) view(R.id.ac_target_low);
        assertEquals("4.0", low.getText().toString());
        low.performClick();
        ShadowLooper.idleMainLooper();
        WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_1);
        // A tap at 70% of the wheel's height, below the middle, selects the item after the current
        // one, so 4.0 becomes 4.1.
        float below = wheel.getHeight() * 0.7f; // the item under the current one
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, below, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, below, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("4.1", low.getText().toString());
        // Switching glucose to mg/dL and the HbA1c unit to its second choice disables the HbA1c
        // high field.
        click(R.id.mgdl);
        click(R.id.hba1c_unit2);
        assertEquals("mg/dL", ((TextView) view(R.id.ac_target_unit)).getText().toString());
        assertTrue(!view(R.id.et_hba1c_high).isEnabled()); // the limit is typed in percent only

        // Back with unsaved changes asks first; the positive answer saves and returns to the menu.
        click(R.id.btn_back);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page() instanceof SettingFragment);
        // The wheel position 8 is saved, not 4.1, in both stores; getValueByPref turns it back
        // into 4.1.
        assertEquals(8, pref("AC_LOW_POS"));
        assertEquals(8, settingRow("AC_LOW_POS", 0));
        assertEquals(4.1f, HealthTargetFragment.getValueByPref(activity, "AC_LOW_POS", 0), 0.001f);
        // mg/dL is saved as "0" and the second HbA1c unit as "1". HBA1C_HIGH is still saved as 7.0
        // even though its field was disabled.
        assertEquals("0", settingRow("GLUCOSE_UNIT", 1));
        assertEquals("1", pref("HBA1C_UNIT"));
        assertEquals(7.0f, pref("HBA1C_HIGH"));
    }

    @Test
    public void targetsShowAndArePickedInMgdlOnceMgdlIsChecked() {
        click(R.id.btn_target);
        click(R.id.mgdl);
        TextView low = (TextView) view(R.id.ac_target_low);
        assertEquals("72", low.getText().toString()); // 4.0 mmol/L
        assertEquals("126", ((TextView) view(R.id.ac_target_high)).getText().toString());
        // The wheel opens from the mg/dL display, yet one step down still moves one mmol/L
        // position, from 4.0 to 4.1.
        low.performClick();
        ShadowLooper.idleMainLooper();
        WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_1);
        float below = wheel.getHeight() * 0.7f; // the item under 4.0
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, below, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, below, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("74", low.getText().toString()); // 4.1 mmol/L
    }

    @Test
    public void leavingWithoutSavingKeepsTheOldValue() {
        click(R.id.btn_target);
        ((TextView) view(R.id.et_kt_high)).setText(","); // read as 0.0, like "."
        activity.onBackPressed(); // the system Back key asks too
        ShadowLooper.idleMainLooper();
        // The neutral button leaves without saving. KT_HIGH stays absent from the preferences, the
        // table keeps 1.5, and reopening the page shows 1.5 again.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(page() instanceof SettingFragment);
        assertEquals("unset", pref("KT_HIGH"));
        assertEquals(1.5f, settingRow("KT_HIGH", 2));
        click(R.id.btn_target);
        assertEquals("1.5", ((TextView) view(R.id.et_kt_high)).getText().toString());
    }

    @Test
    public void switchingTabsWithChangesAsksFirst() {
        click(R.id.btn_target);
        ((TextView) view(R.id.et_kt_high)).setText("2.5");
        // Tab 1 is the data tab. The switch waits for the save question and happens only after the
        // positive answer, which writes 2.5 to both stores.
        activity.getTabBar().getTabWidget().getChildTabViewAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.TAB_SETTING, activity.getCurrentTabTag());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.TAB_DATA, activity.getCurrentTabTag());
        assertEquals(2.5f, pref("KT_HIGH"));
        assertEquals(2.5f, settingRow("KT_HIGH", 2));
    }

    @Test
    public void theDemoSwitchAsksOnLeavingTheTabAndCancelStays() {
        click(R.id.btn_about);
        ((Switch) view(R.id.sw_demo)).setChecked(true);
        activity.changeTab(MainActivity.TAB_DATA);
        ShadowLooper.idleMainLooper();
        // Cancel keeps both the tab and the About page, and DEMO_MODE stays unset. The second
        // attempt, answered positively, saves it and switches tabs.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.TAB_SETTING, activity.getCurrentTabTag());
        assertTrue(page() instanceof AboutFragment);
        assertEquals("unset", pref("DEMO_MODE"));
        activity.changeTab(MainActivity.TAB_DATA);
        ShadowLooper.idleMainLooper();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.TAB_DATA, activity.getCurrentTabTag());
        assertEquals(true, pref("DEMO_MODE"));
        // There are no real records, yet the data tab lists some, so the rows shown are demo
        // records.
        assertEquals(0, records(false));
        assertTrue(shownOnTheDataTab() > 0); // the demo records
    }

    private int shownOnTheDataTab() {
        Fragment data = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_DATA);
        ListAdapter list = ((ListView) data.getView().findViewById(R.id.record_list)).getAdapter();
        int shown = 0;
        // Counts items up to the first null, so null entries after the records are not counted.
        while (shown < list.getCount() && list.getItem(shown) != null)
            shown++;
        return shown;
    }

    @Test
    public void demoClearsTheDemoRecords() {
        // Demo mode is set directly, and the visit to the data tab is what the test relies on for
        // demo records to exist.
        SharePreferencesUtils.setValueToSharedPreferences(activity, "DEMO_MODE", true);
        activity.changeTab(MainActivity.TAB_DATA);
        activity.changeTab(MainActivity.TAB_SETTING);
        ShadowLooper.idleMainLooper();
        assertTrue(records(true) > 0);
        click(R.id.btn_about);
        // Clicking the about text reveals the button row that holds the demo and reset buttons.
        click(R.id.about);
        assertEquals(View.VISIBLE, view(R.id.button_layout).getVisibility());
        // The demo button deletes the demo records and sets DEMO_UPDATED_DATE to -1.
        click(R.id.demo);
        assertEquals(0, records(true));
        assertEquals(-1L, pref("DEMO_UPDATED_DATE"));
    }

    @Test
    public void resetClearsTheAccountTheMeterAndTheHba1cEntries() {
        SharePreferencesUtils.setValueToSharedPreferences(activity, "SERIAL_NO", "SN0042");
        SharePreferencesUtils.setValueToSharedPreferences(activity, "USERNAME", "ann");
        SharePreferencesUtils.setValueToSharedPreferences(activity, "METER", "meter");
        Hba1cService hba1c = new Hba1cService(DbHelper.getDbHelper(activity).openDb(), false);
        Hba1c entry = new Hba1c();
        entry.setValue(6.5);
        entry.setMeasureDateTime(System.currentTimeMillis());
        hba1c.insertRecord(entry);

        click(R.id.btn_about);
        assertTrue(((TextView) view(R.id.about)).getText().toString().endsWith("Version 1.0 (build 1)"));
        TextView serial = (TextView) view(R.id.tv_serial_no);
        assertEquals("SN0042", serial.getText().toString());
        // Reset clears the serial shown on the page and empties SERIAL_NO, USERNAME and METER. It
        // also removes the HbA1c entry added above.
        click(R.id.about);
        click(R.id.reset);
        assertEquals("", serial.getText().toString());
        assertEquals("", pref("SERIAL_NO"));
        assertEquals("", pref("USERNAME"));
        assertEquals("", pref("METER"));
        assertTrue(hba1c.findRecord(false).isEmpty());
    }

    @Test
    public void aBreakfastTimePickedInProfileMovesTheNextImportedReadingToAfterBreakfast() throws Exception {
        click(R.id.btn_profile);
        click(R.id.btn_breakfast_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 0); // before the 07:00 get-up time: kept at 07:01
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("07:01", ((TextView) view(R.id.btn_breakfast_time)).getText().toString());

        // a 07:40 reading, before breakfast at the default 08:00, is now after it
        ImportTest.standInMeter(folder, activity.getApplication(), "2026-12-01 07:40,BG,112\n");
        // Imports a single 07:40 reading from the paired meter; the import activity must end by
        // finishing.
        assertTrue(ImportTest.runImport(activity.getApplication(), MeterDialogTest.METER).isFinishing());
        Cursor cursor = DbHelper.getDbHelper(activity).openDb().rawQuery("SELECT value_5, measure_slot FROM medical_record", null);
        assertTrue(cursor.moveToFirst());
        // With breakfast now at 07:01, the 07:40 reading is stored as PC in the after-breakfast
        // slot.
        assertEquals(TDLinkEnum.GlucoseTimeSlot.PC.getValue(), cursor.getInt(0));
        assertEquals(TDLinkEnum.MeasureSlot.AfterBreakfast.getValue(), cursor.getInt(1));
        cursor.close();
    }

    @Test
    public void theUnitsGoToThePreferencesAndTheSettingTable() {
        click(R.id.btn_profile);
        // Units are saved as strings in both stores: mg/dL as "0" and mmol/L as "1".
        click(R.id.ua_mgdl);
        click(R.id.chol_mmol);
        assertEquals("0", pref("UA_UNIT"));
        assertEquals("0", settingRow("UA_UNIT", 1));
        assertEquals("1", pref("CHOL_UNIT"));
        assertEquals("1", settingRow("CHOL_UNIT", 1));
    }
}
