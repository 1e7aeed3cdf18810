package com.velveria.tdlink.glucorx_hct;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.service.DataLayerTest;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.widget.wheel.WheelView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import telehealth.TeleHealthGateway;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would and saves what shows: mvn -q test -Dtest=StartApp [-Dtab=TAB_DATA].
 * With -Dmeter.reading=N the stand-in meter is plugged into the jack and measures N first.
 * With -Dsamples a few readings are saved through the data layer first.
 * With -Dupload the readings are uploaded from the Settings tab to the stand-in tele-health gateway.
 * With -Dpclink.meter.records=FILE a stand-in Bluetooth meter holding FILE's readings is imported from Settings.
 * With -Dtap=id1,id2 the views of those ids are tapped in turn (e.g. -Dtap=ll_hba1c,rb_trend).
 * Not a test: surefire's default naming leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        if (System.getProperty("samples") != null) {
            saveSamples();
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        String tab = System.getProperty("tab");
        if (tab != null && !tab.isEmpty()) {
            a.changeTab(tab);
        }
        ShadowLooper.idleMainLooper();
        if (System.getProperty("meter.reading") != null) {
            measure(a);
        }
        if (System.getProperty("upload") != null) {
            upload(a);
        }
        if (System.getProperty(AndroidBluetoothConnection.RECORDS_PROPERTY) != null) {
            importFromSettings(a);
        }
        String taps = System.getProperty("tap");
        if (taps != null && !taps.isEmpty()) {
            for (String name : taps.split(",")) {
                tap(a, name.trim());
            }
        }
        View root = a.getWindow().getDecorView();
        Bitmap b = screenshot(root);
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot target/start.png, tab " + a.getCurrentTabTag());
        printTexts(root);
    }

    /** Taps the view with that id name in any window shown (the activity, a dialog, a popup), then lets it settle. */
    private static void tap(MainActivity a, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String root : windows.getViewRootNames()) {
            View v = windows.getRootView(root).findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                break;
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        endAnimations(a.getWindow().getDecorView());
    }

    /** A fragment's fade only moves on with a device's frames: end it, as the frames would have. */
    private static void endAnimations(View v) {
        v.clearAnimation();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            g.clearDisappearingChildren();
            for (int i = 0; i < g.getChildCount(); i++) {
                endAnimations(g.getChildAt(i));
            }
        }
    }

    private static Bitmap screenshot(View root) {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    /** Plugs the meter in and lets the session run until it leaves the Measure tab or shows an error. */
    private static void measure(final MainActivity a) throws InterruptedException {
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        final String check = a.getString(R.string.check_hardware);
        MeasureTest.runUntil(a, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            boolean error = d != null && d.isShowing() && !check.equals(shadowOf(d).getMessage().toString());
            return error || !MainActivity.TAB_MEASURE.equals(a.getCurrentTabTag());
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("dialog: " + shadowOf(d).getMessage());
        }
        System.out.println("saved (measurement type:value): " + MeasureTest.rows(a));
    }

    /**
     * Starts the stand-in tele-health gateway, points the Settings tab's upload page at it ("Other"
     * and its URL), uploads, and opens the Data tab.
     */
    private static void upload(MainActivity a) throws Exception {
        TeleHealthGateway gateway = TeleHealthGateway.start(0);
        UploadRecordService service = Robolectric.setupService(UploadRecordService.class);
        shadowOf(a.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(a, UploadRecordService.class), service.onBind(null));
        a.changeTab(MainActivity.TAB_SETTING);
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.btn_upload).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.telehealth_site).performClick();
        ShadowLooper.idleMainLooper();
        WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        wheel.setCurrentItem(wheel.getViewAdapter().getItemsCount() - 1);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        ((TextView) a.findViewById(R.id.et_telehealth_url)).setText(gateway.url());
        a.findViewById(R.id.btn_upload_now).performClick();
        Robolectric.buildActivity(UploadActivity.class, shadowOf(a).getNextStartedActivity()).setup().visible();
        for (int i = 0; i < 3000 && UploadRecordService.sLastState != UploadRecordService.STATE_FINISHED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("upload: " + shadowOf(d).getMessage() + " Records the gateway holds: " + gateway.records().size());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        gateway.stop();
        a.changeTab(MainActivity.TAB_DATA);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pairs a stand-in Bluetooth meter holding the readings of the file that pclink.meter.records
     * names, imports them from the Settings tab (Import, Other paired meter, the meter) and opens the Data tab.
     */
    private static void importFromSettings(MainActivity a) throws Exception {
        ImportTest.pairStandInMeter(a.getApplication());
        a.changeTab(MainActivity.TAB_SETTING);
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.btn_import).performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.meter_list);
        choices.performItemClick(null, choices.getCount() - 1, 0);
        ListView meters = (ListView) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_MANUAL_IMPORT")).getDialog().findViewById(R.id.meter_list);
        MeterDialogTest.idleUntil(() -> meters.getCount() > 0);
        meters.performItemClick(null, 0, 0);
        ImportActivity importing = Robolectric.buildActivity(ImportActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 300 && !importing.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("import: " + ImportMeterRecordService.sLastMessage);
        a.changeTab(MainActivity.TAB_DATA);
        ShadowLooper.idleMainLooper();
    }

    /** A glucose reading with its hematocrit (saved first, one id lower), a ketone with a note, a glucose after a meal. */
    private static void saveSamples() {
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb());
        long now = System.currentTimeMillis();
        dao.insertMedicalRecord(sample(MeasurementType.HEMATOCRIT, now - 7200000L, 42, 0, null));
        dao.insertMedicalRecord(sample(MeasurementType.BG, now - 7200000L, 108, 1, null));
        dao.insertMedicalRecord(sample(MeasurementType.KT, now - 3600000L, 6.2, 0, "after a run"));
        dao.insertMedicalRecord(sample(MeasurementType.BG, now - 1800000L, 162, 2, null));
    }

    private static MedicalRecord sample(MeasurementType type, long time, double value, int slot, String note) {
        MedicalRecord record = DataLayerTest.record(type, time, value, slot);
        record.setContent(note);
        return record;
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
