/*
 * Runs ImportActivity under Robolectric against a paired Bluetooth meter whose records come from a
 * temporary file named by a system property, and checks what is stored and what the user is told.
 * setUp writes three records and registers the import service's binder, so the activity's
 * bindService reaches a real service instance. runImport builds the activity with a meter address
 * and idles until the activity finishes or its import fragment shows an alert. assertAlert then
 * checks the alert's text and that its OK button ends the screen.
 */
package com.velveria.tdlink.glucorx_hct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // sBound is static and would carry over between tests, so it is reset before each one.
        ImportMeterRecordService.sBound = false;
        // Three records of three different types, so a full import is expected to store three
        // rows.
        standInMeter(folder, app, "2026-12-01 07:30,HCT,42\n2026-12-01 07:30,BG,112\n2026-12-02 12:15,KT,5\n");
        // Unbinding then does not trigger onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Pairs the stand-in Bluetooth meter holding these records and binds the import service to it. */
    static void standInMeter(TemporaryFolder folder, Application app, String records) throws Exception {
        File file = folder.newFile("meter.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(records);
        }
        // The property names the records file; tearDown clears it so it does not carry into other
        // tests.
        System.setProperty(AndroidBluetoothConnection.RECORDS_PROPERTY, file.getPath());
        pairStandInMeter(app);
    }

    /** Pairs the stand-in Bluetooth meter and binds the import service. */
    static void pairStandInMeter(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeterDialogTest.pair("TD-4279", MeterDialogTest.METER);
        // setupService creates the service and runs onCreate; its binder is then returned for the
        // import service's intent, so the activity binds to this instance.
        ImportMeterRecordService service = Robolectric.setupService(ImportMeterRecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ImportMeterRecordService.class),
                new ComponentName(app, ImportMeterRecordService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        System.clearProperty(AndroidBluetoothConnection.RECORDS_PROPERTY);
    }

    /** Imports from the meter at this address (lower case, as the meter lists hand it on). */
    static ImportActivity runImport(Application app, String address) throws Exception {
        final ImportActivity activity = Robolectric.buildActivity(ImportActivity.class,
                new Intent(app, ImportActivity.class).putExtra(ImportActivity.METER_MAC_ADDRESS, address)).setup().get();
        // Either outcome ends the wait: a finishing activity on success, or an alert on failure.
        MeterDialogTest.idleUntil(() -> activity.isFinishing() || alert(activity) != null);
        return activity;
    }

    private static AlertDialog alert(ImportActivity activity) {
        // The alert is a child fragment of the import fragment, so it is looked up in that
        // fragment's child manager.
        Fragment importFragment = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT");
        Fragment alert = importFragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        return alert == null ? null : (AlertDialog) ((DialogFragment) alert).getDialog();
    }

    @Test
    public void importSavesTheMeterReadingsOnceAndASecondImportAddsNothing() throws Exception {
        // The address is passed in lower case here, while assertAlert passes it as listed.
        assertTrue(runImport(app, MeterDialogTest.METER.toLowerCase()).isFinishing());
        assertEquals(Arrays.asList("2:42.0", "1:112.0", "3:5.0"), MeasureTest.rows(app));
        assertEquals(app.getString(R.string.import_message_successful, 3), ImportMeterRecordService.sLastMessage);
        // After success, both static flags are back to false.
        assertTrue(!ImportActivity.sStartImport && !ImportMeterRecordService.sBound);

        // Importing the same records again stores nothing new, and the message is the no-record
        // one rather than a count of zero.
        assertTrue(runImport(app, MeterDialogTest.METER.toLowerCase()).isFinishing());
        assertEquals(Arrays.asList("2:42.0", "1:112.0", "3:5.0"), MeasureTest.rows(app));
        assertEquals(app.getString(R.string.import_message_no_record), ImportMeterRecordService.sLastMessage);
    }

    /** Shows the alert of a failed import and checks its text; its OK ends the import screen. */
    private void assertAlert(int message) throws Exception {
        ImportActivity activity = runImport(app, MeterDialogTest.METER);
        AlertDialog alert = alert(activity);
        assertEquals(app.getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work of the OK click run on the main looper before the activity is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing() && !ImportMeterRecordService.sBound);
    }

    @Test
    public void failedImportsShowTheirMessage() throws Exception {
        // Without the records property, the import is expected to end with the no-answer message.
        System.clearProperty(AndroidBluetoothConnection.RECORDS_PROPERTY);
        assertAlert(R.string.import_message_no_answer);

        // The cases run in order and each change stays for the next: the pairing set by pair()
        // with no arguments, then Bluetooth turned off, then Bluetooth unsupported.
        MeterDialogTest.pair();
        assertAlert(R.string.confirm_pairing_and_selected_list);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertAlert(R.string.import_failed_confirm_bluetooth_turned_on);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertAlert(R.string.android_device_not_support_bluetooth);
        // None of the four failed imports stored a row.
        assertEquals(Arrays.asList(), MeasureTest.rows(app));
    }
}
