/*
 * Robolectric tests that drive MainActivity's Data tab over four records saved before each test.
 * Each test opens the tab with openDataTab and then acts on the list, the record dialogs or the
 * export button. Results are checked against the adapter's rows, the widgets' text and records
 * read back from the database. The database handle is opened in the setup method, while controller
 * and activity are set only by openDataTab. Any helper or assertion that touches the activity
 * therefore needs openDataTab to have run first in the same test.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.service.DataLayerTest;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The Data tab as the app joins it: MainActivity's tab, on records saved through the data layer. */
@RunWith(RobolectricTestRunner.class)
public class DataTabTest {
    /**
     * One hour in milliseconds, used to space the records' times so that the newest-first order is
     * known.
     */
    private static final long HOUR = 3600000L;
    /**
     * Granted before each test; the permission test also expects exactly this array, in this
     * order, to be requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Integer division and then multiplication drop the seconds and milliseconds, so 12:34:56.789
     * becomes 12:34:00.000 and every record time is on a whole minute.
     */
    private final long now = System.currentTimeMillis() / 60000 * 60000;
    /**
     * Opened anew before each test and shared by the dao in setup and by stored().
     */
    private SQLiteDatabase db;
    /**
     * Set only by openDataTab; recordDialogAfterRotation reads the rebuilt activity through it
     * after recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Saves a hematocrit and its glucose reading (ids 1 and 2), a ketone with a note (3) and an older glucose (4). */
    @Before
    public void saveRecords() {
        // With every permission granted the Data tab finds none missing; the permission test
        // denies one afterwards to see the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        db = DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb();
        MedicalRecordDao dao = new MedicalRecordDao(db);
        // The hematocrit has the same time as glucose record 2, which is how the list and the CSV
        // pair the value 42 with that glucose row. Slots 1 and 2 come out as "AC" and "PC" in the
        // export, and slot 0 leaves that cell empty. recStatus 1 shows "Uploaded" and 0 shows "Not
        // uploaded" in the dialogs.
        dao.insertMedicalRecord(record(MeasurementType.HEMATOCRIT, now - 2 * HOUR, 42, 0, null, 1));
        dao.insertMedicalRecord(record(MeasurementType.BG, now - 2 * HOUR, 126, 1, null, 1));
        dao.insertMedicalRecord(record(MeasurementType.KT, now - HOUR, 15.6, 0, "after a run", 0));
        dao.insertMedicalRecord(record(MeasurementType.BG, now - 3 * HOUR, 90, 2, null, 0));
    }

    /**
     * Builds the base record through DataLayerTest.record, then sets the note as content and the
     * upload status; the note is null for every record except the ketone.
     */
    private static MedicalRecord record(MeasurementType type, long time, double value, int slot, String note, int recStatus) {
        MedicalRecord record = DataLayerTest.record(type, time, value, slot);
        record.setContent(note);
        record.setRecStatus(recStatus);
        return record;
    }

    /** FileProvider keeps the folders it first reads for the process, and each test here has new ones: forget them. */
    public static void forgetFileProviderRoots() throws Exception {
        // Reads the private static field by that exact name, so a support library without it
        // throws NoSuchFieldException here. Clearing the map makes the provider resolve its
        // folders again, against this test's cache directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Each call builds a new activity and replaces controller and activity. The permission test
     * relies on that to open the tab twice.
     */
    private Fragment openDataTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.changeTab(MainActivity.TAB_DATA);
        // The tab change is committed as a fragment transaction, so the looper must run before the
        // fragment can be found by its tag.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_DATA);
    }

    private static ListView list(Fragment data) {
        return (ListView) data.getView().findViewById(R.id.record_list);
    }

    /**
     * The adapter pads the list with null items: here its count is 10 but only three items are
     * records. The loop stops at the first null, so the result is {3, 2, 4}. The hematocrit record
     * 1 never gets a row of its own.
     */
    private static int[] shownIds(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount() && adapter.getItem(i) != null; i++) {
            ids.add(((MedicalRecordVO) adapter.getItem(i)).getMedicalRecordId());
        }
        // Copies into an int array so that assertArrayEquals can compare the ids in order.
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads a record back from the database, so the assertions see what was saved and not what the
     * adapter holds.
     */
    private MedicalRecord stored(int id) {
        return new MedicalRecordDao(db).findMedicalRecordByMedicalRecordId(String.valueOf(id), false);
    }

    @Test
    public void listShowsEachCategoryNewestFirstWithThePairedHematocrit() {
        Fragment data = openDataTab();
        ListView list = list(data);
        // Newest first: ketone 3 at now-1h, glucose 2 at now-2h, glucose 4 at now-3h. The count of
        // 10 includes the padding rows.
        assertArrayEquals(new int[] {3, 2, 4}, shownIds(list));
        assertEquals(10, list.getAdapter().getCount());

        View ketone = list.getAdapter().getView(0, null, list);
        assertEquals("Ketone", text(ketone, R.id.tv_type));
        // The row shows "1.5" for the ketone stored with value 15.6.
        assertEquals("1.5", text(ketone, R.id.result));
        // The ketone has recStatus 0 and its upload_state2 marker is visible; the glucose has
        // recStatus 1 and the marker is invisible, though it keeps its space.
        assertEquals(View.VISIBLE, ketone.findViewById(R.id.upload_state2).getVisibility());
        assertEquals(View.GONE, ketone.findViewById(R.id.rl_hct).getVisibility());
        View glucose = list.getAdapter().getView(1, null, list);
        assertEquals("Glucose", text(glucose, R.id.tv_type));
        // 126 mg/dL is shown as 7.0 mmol/L (126 / 18 = 7.0), and the paired hematocrit 42 fills
        // rl_hct.
        assertEquals("7.0", text(glucose, R.id.result));
        assertEquals("42", text(glucose, R.id.hct_result));
        assertEquals(View.VISIBLE, glucose.findViewById(R.id.rl_hct).getVisibility());
        assertEquals(View.INVISIBLE, glucose.findViewById(R.id.upload_state2).getVisibility());
        // Row 3 is a padding row, so its type text is empty.
        assertEquals("", text(list.getAdapter().getView(3, null, list), R.id.tv_type));

        // The bg filter leaves glucose rows 2 and 4 in time order; kt then leaves only ketone 3.
        data.getView().findViewById(R.id.bg).performClick();
        assertArrayEquals(new int[] {2, 4}, shownIds(list));
        data.getView().findViewById(R.id.kt).performClick();
        assertArrayEquals(new int[] {3}, shownIds(list));
    }

    @Test
    public void glucoseNoteIsSavedWhenTheDialogClosesAndTheRowIsRefreshed() {
        Fragment data = openDataTab();
        ListView list = list(data);
        // Position 1 is glucose record 2; the dialog is added to the Data fragment's child manager
        // and only appears once the looper has run.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) data.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
        assertTrue(dialog instanceof BGRecordDialogFragmet);
        View view = dialog.getView();
        assertEquals("7.0", text(view, R.id.tv_result));
        assertEquals("42", text(view, R.id.tv_hct));
        assertEquals("Uploaded", text(view, R.id.tv_upload_message));

        TextView note = (TextView) view.findViewById(R.id.lv_notes);
        // Focus is given before the text changes, as it would be when a user types.
        note.requestFocus();
        note.setText("before breakfast");
        // Closing saves the note; the looper run lets the dismissal and the list refresh take
        // effect before the checks.
        view.findViewById(R.id.iv_close).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("before breakfast", stored(2).getContent());
        // Editing the note moves recStatus from 1 to 2. The adapter's row at position 1 carries
        // the same content and status without reopening the tab.
        assertEquals(2, stored(2).getRecStatus());
        MedicalRecordVO row = (MedicalRecordVO) list.getAdapter().getItem(1);
        assertEquals("before breakfast", row.getContent());
        assertEquals(2, row.getRecStatus());
        assertNull(data.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG"));
    }

    @Test
    public void ketoneNoteIsSavedOnImeBackAndWhenTheKeyboardHides() {
        Fragment data = openDataTab();
        // Position 0 is ketone record 3, which already holds the note "after a run".
        list(data).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) data.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
        assertTrue(dialog instanceof KTRecordDialogFragmet);
        View view = dialog.getView();
        assertEquals("after a run", text(view, R.id.lv_notes));
        assertEquals("Not uploaded", text(view, R.id.tv_upload_message));

        TextView note = (TextView) view.findViewById(R.id.lv_notes);
        note.requestFocus();
        note.setText("after a short run");
        // The pre-IME back key saves at once: the check follows with no looper run in between.
        note.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("after a short run", stored(3).getContent());

        note.requestFocus();
        note.setText("after a long run");
        // Laying the root out at a height of 300 and then 600 makes it grow by 300 px, which the
        // layout takes as the keyboard hiding; that alone saves the second edit.
        KeyboardAwareRelativeLayout root = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        root.layout(0, 0, 400, 300);
        root.layout(0, 0, 400, 600);

        assertEquals("after a long run", stored(3).getContent());
        // The ketone's recStatus stays 0 after its note is saved, unlike the glucose, which went
        // to 2.
        assertEquals(0, stored(3).getRecStatus());
    }

    /** Opens the record dialog of this row, rotates, and returns the dialog's view in the new activity. */
    private View recordDialogAfterRotation(int row) {
        // The dialog is opened on the first activity, and recreate then destroys it and builds a
        // new one. The field activity still points to the old activity, so the lookup goes through
        // controller.get().
        list(openDataTab()).performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        Fragment data = controller.get().getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_DATA);
        return ((DialogFragment) data.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG")).getView();
    }

    @Test
    public void aGlucoseDialogShowsItsReadingAgainAfterRotationAndCloses() {
        // Row 1 is glucose record 2, so the rebuilt dialog must show its 7.0 mmol/L and hematocrit
        // 42.
        View view = recordDialogAfterRotation(1);
        assertEquals("7.0", text(view, R.id.tv_result));
        assertEquals("42", text(view, R.id.tv_hct));
        // Closing after recreation runs the close path on the restored dialog; the test has no
        // assertion after it.
        view.findViewById(R.id.iv_close).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aKetoneDialogShowsItsReadingAgainAfterRotationAndCloses() {
        View view = recordDialogAfterRotation(0);
        assertEquals("1.5", text(view, R.id.tv_result));
        view.findViewById(R.id.iv_close).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exportWritesTheRecordsToCsvAndOpensTheShareChooser() throws Exception {
        // Runs before the tab opens, so the provider maps its folders to this test's cache
        // directory.
        forgetFileProviderRoots();
        Fragment data = openDataTab();
        data.getView().findViewById(R.id.btn_export).performClick();
        // Adds the progress dialog fragment now, so it can be found before the export finishes.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG"));

        Intent chooser = null;
        for (int i = 0; i < 250 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        Uri uri = (Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The path must match the SEND_CSV_FILE preference character for character, including the
        // leading space in the name.
        File csv = new File(activity.getCacheDir(), " GlucoRxHCT.csv"); // the app's own, shared through its provider
        assertEquals(csv.getAbsolutePath(), SharePreferencesUtils.getValueFromSharedPreferences(activity, "SEND_CSV_FILE", ""));
        assertEquals("content", uri.getScheme());
        // The progress dialog is gone once the chooser has started.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG"));

        // Reads the file through the content resolver by its content URI, which goes through the
        // provider and not the file path.
        List<String> lines = new BufferedReader(new InputStreamReader(activity.getContentResolver().openInputStream(uri), StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
        assertEquals("\ufeffDate,Time,Type,Value,Unit,Hct,Slot,Note", lines.get(0));
        List<String> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            assertTrue(line, line.startsWith("\""));
            // Strips the first two quoted cells, date and time, because they depend on now. For
            // example, "\"d\",\"t\",\"Ketone\",..." becomes "\"Ketone\",...".
            rows.add(line.replaceFirst("^\"[^\"]*\",\"[^\"]*\",", ""));
        }
        List<String> expected = new ArrayList<>();
        // Rows follow the list order, ketone 3 and then glucose 2 and 4. Empty cells are left
        // unquoted, and the hematocrit appears only as the Hct cell of glucose 2.
        expected.add("\"Ketone\",\"1.5\",\"mmol/L\",,,\"after a run\"");
        expected.add("\"Glucose\",\"7.0\",\"mmol/L\",\"42\",\"AC\",");
        expected.add("\"Glucose\",\"5.0\",\"mmol/L\",,\"PC\",");
        assertEquals(expected, rows);
    }

    @Test
    public void exportThatCannotWriteTheFileClosesTheProgressDialog() throws Exception {
        Fragment data = openDataTab();
        // Creating " GlucoRxHCT.csv" as a directory, with a child inside, puts a folder where the
        // export writes its file, so the write cannot succeed.
        assertTrue(new File(activity.getCacheDir(), " GlucoRxHCT.csv/in the way").mkdirs());
        data.getView().findViewById(R.id.btn_export).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG"));

        // Polls for at most about 5 s, stopping as soon as the progress dialog has been removed.
        for (int i = 0; i < 250 && activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG") != null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG"));
        // A failed write starts no activity, so no chooser follows.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exportWhenOfflineOnlyAsksToConnect() {
        Fragment data = openDataTab();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the export see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        data.getView().findViewById(R.id.btn_export).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Please connect to the internet.", shadowOf(alert).getMessage().toString());
        // Offline, the export shows only the alert: no progress dialog and no chooser.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dataTabAsksForTheRuntimePermissionsOnlyWhenOneIsMissing() {
        openDataTab();
        // With all permissions granted the field reads 2 and no request is made.
        assertEquals(2, activity.needRequestPermission);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Denying one permission and opening the tab again in a new activity turns the field to 1.
        // The request then lists all three permissions in PERMISSIONS order, not only the missing
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openDataTab();
        assertEquals(1, activity.needRequestPermission);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
