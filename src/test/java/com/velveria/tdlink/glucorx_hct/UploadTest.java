/*
 * Runs the tele-health upload end to end under Robolectric. Each test seeds medical_record rows in
 * the app database, drives either the Settings upload page or UploadActivity, then checks three
 * things: the result dialog's message, each row's rec_status, and what the in-process
 * TeleHealthGateway received. setUp makes a meter profile, starts a gateway, saves its URL as the
 * upload target and binds a real UploadRecordService in place of the system binding. tearDown
 * stops the gateway. The upload helpers poll UploadRecordService.sLastState, sleeping between
 * main-looper idles, until it reads STATE_FINISHED.
 */
package com.velveria.tdlink.glucorx_hct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.EditText;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.constant.DbConst;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.dao.MeterProfileDao;
import com.velveria.tdlink.glucorx_hct.fragment.UploadServiceFragment;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.widget.wheel.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import telehealth.TeleHealthGateway;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * A fixed measurement time keeps stored times and record order independent of the clock.
     */
    private static final long TIME = 1765000000000L;

    private Application mApp;
    private SQLiteDatabase mDb;
    private TeleHealthGateway mGateway;
    /**
     * Row id of the profile made in setUp. Readings given this id reach the gateway with its
     * serial number as device_id, while a reading with id 0 has no profile.
     */
    private int mMeterId;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mDb = DbHelper.getDbHelper(mApp).openDb();
        // insertMeterProfile returns a long row id, which is cast here because insert takes the
        // profile id as an int.
        mMeterId = (int) new MeterProfileDao(mDb, false).insertMeterProfile("SN0001", "TD-4277", "00:11:22:33:44:55");
        mGateway = TeleHealthGateway.start(0);
        // This is the default target for tests that call upload() directly; tests that need an
        // empty or bad URL overwrite this key.
        SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", mGateway.url());
        // The system binds UploadRecordService for UploadFragment.
        UploadRecordService service = Robolectric.setupService(UploadRecordService.class);
        // Robolectric hands this binder to any bindService call for that component, so the page
        // and UploadActivity reach the real service in-process.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, UploadRecordService.class), service.onBind(null));
        // These static flags outlive the previous test in the same JVM, so clearing them gives
        // each test a fresh bind and upload start.
        UploadRecordService.sBound = false;
        UploadActivity.sStartUpload = false;
    }

    @After
    public void tearDown() {
        mGateway.stop();
    }

    /**
     * Saves one reading through the DAO and returns its _id, read back as MAX(_id). This only
     * holds because nothing else inserts between the two statements.
     */
    private int insert(int type, double value, int meterProfileId, long time) {
        MedicalRecord record = new MedicalRecord();
        record.setMeasurementType(type);
        record.setMeasureDateTime(time);
        record.setValue1(value);
        record.setMeterProfileId(meterProfileId);
        new MedicalRecordDao(mDb).insertMedicalRecord(record);
        Cursor c = mDb.rawQuery("SELECT MAX(_id) FROM medical_record", null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /**
     * Reads one column of a record as text, for example rec_status "0" before an upload and "1"
     * after. The name is pasted into the SQL, so it must be a real column.
     */
    private String column(int id, String name) {
        Cursor c = mDb.rawQuery("SELECT " + name + " FROM medical_record WHERE _id = ?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** Runs UploadActivity to its result dialog, presses OK and returns the dialog's message. */
    private String upload(Intent intent) throws InterruptedException {
        // setup() starts the upload. The loop runs at most 500 rounds of 10 ms, about 5 s, idling
        // the main looper each round so the service's posted callbacks run.
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && UploadRecordService.sLastState != UploadRecordService.STATE_FINISHED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Pressing OK must finish the activity and clear sStartUpload, as asserted below, so the
        // next upload call starts clean.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(false, UploadActivity.sStartUpload);
        return message;
    }

    private String upload() throws InterruptedException {
        // Starts UploadActivity with a bare intent, so the target comes from the URL saved in
        // preferences.
        return upload(new Intent(mApp, UploadActivity.class));
    }

    /** Opens the site wheel, turns it to the item and taps it. */
    private void pickSite(FragmentActivity host, int index) {
        host.findViewById(R.id.telehealth_site).performClick();
        ShadowLooper.idleMainLooper();
        WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        // setCurrentItem only turns the wheel. The down/up pair at its centre is the tap that
        // makes it choose the item.
        wheel.setCurrentItem(index);
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The Settings tab's Upload button opens the page. */
    private FragmentActivity openServicePage() {
        // visible() gives views a size, which pickSite needs because it taps at the wheel centre
        // worked out from getWidth and getHeight.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.changeTab(MainActivity.TAB_SETTING);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn_upload).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void theServicePageKeepsTheSiteItsUrlAndAutoUpload() {
        FragmentActivity host = openServicePage();
        EditText url = (EditText) host.findViewById(R.id.et_telehealth_url);
        // Item 0 is a listed site: it saves the site name and the last entry of
        // DbConst.TELE_HEALTH_URLS as the URL, and disables the URL field.
        pickSite(host, 0);
        assertEquals("Acme demo site", SharePreferencesUtils.getValueFromSharedPreferences(mApp, "TELEHEALTH_SITE_NAME", ""));
        assertEquals(DbConst.TELE_HEALTH_URLS[DbConst.TELE_HEALTH_URLS.length - 1], SharePreferencesUtils.getValueFromSharedPreferences(mApp, "TELEHEALTH_URL", ""));
        assertEquals(false, url.isEnabled());

        // Item 1 is a custom URL: it enables the field, and typed text goes straight into
        // TELEHEALTH_URL with no save step.
        pickSite(host, 1);
        assertEquals(true, SharePreferencesUtils.getValueFromSharedPreferences(mApp, "IS_CUSTOM_TELEHEALTH_URL", false));
        assertTrue(url.isEnabled());
        url.setText(mGateway.url());
        assertEquals(mGateway.url(), SharePreferencesUtils.getValueFromSharedPreferences(mApp, "TELEHEALTH_URL", ""));

        // The checkbox writes AUTO_UPLOAD as soon as it is clicked.
        host.findViewById(R.id.cb_auto_upload).performClick();
        assertEquals(true, SharePreferencesUtils.getValueFromSharedPreferences(mApp, "AUTO_UPLOAD", false));
    }

    @Test
    public void aListedSiteTakesTheReadingsOverHttps() {
        pickSite(openServicePage(), 0);
        assertTrue(SharePreferencesUtils.getValueFromSharedPreferences(mApp, "TELEHEALTH_URL", "").toString().startsWith("https://"));
    }

    @Test
    public void uploadFromTheSettingsTabMarksRecordsUploadedAndTheGatewayHoldsThem() throws Exception {
        // hct and bg share TIME and travel together as one gateway record. kt is a minute later,
        // so it is the newest and comes first.
        int hct = insert(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT.getValue(), 42.0, mMeterId, TIME);
        int bg = insert(PCLinkLibraryEnum.MeasurementType.BG.getValue(), 123.0, mMeterId, TIME);
        int kt = insert(PCLinkLibraryEnum.MeasurementType.KT.getValue(), 0.8, mMeterId, TIME + 60000);
        // A custom URL with an empty saved value means the upload can only reach the gateway
        // through the text typed into the page.
        SharePreferencesUtils.setValueToSharedPreferences(mApp, "IS_CUSTOM_TELEHEALTH_URL", true);
        SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", "");

        FragmentActivity host = openServicePage();
        ((EditText) host.findViewById(R.id.et_telehealth_url)).setText(mGateway.url());
        host.findViewById(R.id.btn_upload_now).performClick();
        // The button does not upload by itself; it starts UploadActivity, and the captured intent
        // is then run by upload(intent).
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());

        assertEquals(mApp.getString(R.string.upload_message_upload_successful), upload(started));
        List<Map<String, String>> held = mGateway.records();
        // Three rows give two gateway records, because the hematocrit is sent inside its glucose
        // record.
        assertEquals(2, held.size());
        // The newest first; the hematocrit travels with its glucose reading.
        assertEquals(String.valueOf(kt), held.get(0).get("record_id"));
        assertEquals("42.0", held.get(1).get("hct"));
        assertEquals("SN0001", held.get(1).get("device_id"));
        // All three rows are marked 1, including the hematocrit, which has no gateway record of
        // its own.
        for (int id : new int[]{hct, bg, kt}) {
            assertEquals("1", column(id, "rec_status"));
        }
        // Both halves of the glucose/hematocrit pair get the same data_sys_id back.
        assertEquals("2", column(bg, "data_sys_id"));
        assertEquals("2", column(hct, "data_sys_id"));
        assertEquals("P1", column(bg, "pid"));
    }

    @Test
    public void aSecondUploadSendsNothing() throws Exception {
        insert(PCLinkLibraryEnum.MeasurementType.BG.getValue(), 123.0, mMeterId, TIME);
        assertEquals(mApp.getString(R.string.upload_message_upload_successful), upload());
        // Once rec_status is 1 the row is not picked again, so the second run finds nothing and
        // the gateway still holds one record.
        assertEquals(mApp.getString(R.string.upload_message_no_record), upload());
        assertEquals(1, mGateway.records().size());
    }

    @Test
    public void aGatewayErrorCodeLeavesTheRecordNotUploadedAndShowsTheError() throws Exception {
        // A reading with no meter profile has no meter id, which the gateway needs.
        int orphan = insert(PCLinkLibraryEnum.MeasurementType.BG.getValue(), 99.0, 0, TIME);
        int bg = insert(PCLinkLibraryEnum.MeasurementType.BG.getValue(), 123.0, mMeterId, TIME + 60000);
        String message = upload();
        // A partial result reports the count uploaded out of the count tried and includes the
        // gateway's code in parentheses; only the rejected row stays at 0.
        assertTrue(message, message.startsWith("1 of 2 records uploaded."));
        assertTrue(message, message.contains("(4007)"));
        assertEquals("0", column(orphan, "rec_status"));
        assertEquals("1", column(bg, "rec_status"));
        assertEquals(1, mGateway.records().size());
    }

    @Test
    public void errorsBeforeSendingShowTheirMessages() throws Exception {
        // The checks run in order: empty URL, malformed URL, then a valid URL with no pending
        // records. Each gives its own message before any network is needed.
        SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", "");
        assertEquals(mApp.getString(R.string.upload_message_unknown_url), upload());
        SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", "htp:/gateway");
        assertEquals(mApp.getString(R.string.upload_message_invalid_url, "htp:/gateway"), upload());
        SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", mGateway.url());
        assertEquals(mApp.getString(R.string.upload_message_no_record), upload());

        int bg = insert(PCLinkLibraryEnum.MeasurementType.BG.getValue(), 123.0, mMeterId, TIME);
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the upload stops with no_internet. The saved NetworkInfo is put
        // back afterwards so the next step gets as far as connecting.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(mApp.getString(R.string.upload_message_no_internet), upload());
        shadowOf(cm).setActiveNetworkInfo(network);

        // With the gateway stopped, connecting fails; the message names the URL and the row stays
        // not uploaded.
        mGateway.stop();
        assertEquals(mApp.getString(R.string.upload_message_connect_fail, mGateway.url()), upload());
        assertEquals("0", column(bg, "rec_status"));
    }
}
