/*
 * Drives whole measurements through MainActivity. Each test sets system properties that describe
 * what the meter on the headset jack will send, builds the activity, and plugs or unplugs the jack
 * with headset-plug broadcasts. The app's decoder runs on its own thread, so runUntil keeps idling
 * the main looper in step with the real clock until the expected tab, dialog or alert appears.
 * Results are checked in the medical_record table through rows, in the alert shown, and in the
 * static MeasureObj.qcBgRecord. unsetMeter clears the properties and that static after each test,
 * because both outlive the activity.
 */
package com.velveria.tdlink.glucorx_hct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.fragment.BgmMeasuring;
import com.velveria.tdlink.glucorx_hct.fragment.StripType;
import com.velveria.tdlink.glucorx_hct.obj.MeasureObj;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Measuring with the stand-in meter on the jack, through MainActivity and the real decoder. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    /**
     * Lists every property a test may set. unsetMeter clears all of them, so one test's meter
     * settings cannot reach the next test's activity.
     */
    private static final String[] SETTINGS = {"meter.reading", "meter.hct", "meter.strip", "meter.error"};

    @After
    public void unsetMeter() {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        // qcBgRecord is static and survives the activity. The unplug test asserts that it is null,
        // which holds only because it is reset here.
        MeasureObj.qcBgRecord = null;
    }

    /**
     * settings come as key, value pairs: start("meter.reading", "123", "meter.hct", "45") sets two
     * properties. They are set before the activity is built, so its first setup already sees them.
     * An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static MainActivity start(String... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends the broadcast for a wired headset with a microphone: state 1 means plugged and 0 means
     * unplugged. It then drains the main looper, so the app's receiver has run before the caller
     * asserts.
     */
    private static void jack(MainActivity a, int state) {
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)
                .putExtra("name", "h2w").putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the decoder's thread and the app's timers run until cond holds. The app's clock moves
     * with the real one, as the decoder's thread does, so a busy machine doesn't time the meter out;
     * by 100 ms at most a step, so neither does a pause of the whole test.
     */
    static void runUntil(MainActivity a, BooleanSupplier cond) throws InterruptedException {
        long last = System.currentTimeMillis();
        // The 90-second limit is measured on the real clock from the first check, not on the
        // looper's clock.
        long end = last + 90000;
        while (!cond.getAsBoolean()) {
            // On timeout the error names the open measuring dialogs, the current tab, the latest
            // alert and the decoder's audio status, which shows where the flow stopped.
            if (last >= end) {
                List<String> dialogs = new ArrayList<>();
                for (String tag : new String[]{"FRAGMENT_PROCESS", "FRAGMENT_INSERT_STRIP", "FRAGMENT_STRIP_TYPE"}) {
                    if (a.getSupportFragmentManager().findFragmentByTag(tag) != null) {
                        dialogs.add(a.getSupportFragmentManager().findFragmentByTag(tag).getClass().getSimpleName());
                    }
                }
                throw new AssertionError("timed out on " + a.getCurrentTabTag() + " with " + dialogs + ", alert "
                        + alertMessage() + ", decoder " + a.getAudioObj().getAudioCtrl().getAudioStatus());
            }
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // The looper advances by the real time since the last pass, capped at 100 ms. A pass
            // that finds 10 ms elapsed advances 10 ms, but after a 5 s pause of the test it
            // advances only 100 ms.
            ShadowLooper.idleMainLooper(Math.min(now - last, 100), TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    private static boolean onTab(MainActivity a, String tag) {
        return tag.equals(a.getCurrentTabTag());
    }

    /** medical_record rows as "m_type:value_1", oldest first. */
    static List<String> rows(Context context) {
        List<String> rows = new ArrayList<>();
        // Rows are ordered by _id, so they come out in insert order. value_1 is read as a double,
        // so a saved 123 appears as "1:123.0".
        Cursor c = DbHelper.getDbHelper(context).openDb().rawQuery("SELECT m_type, value_1 FROM medical_record ORDER BY _id", null);
        while (c.moveToNext()) {
            rows.add(c.getInt(0) + ":" + c.getDouble(1));
        }
        c.close();
        return rows;
    }

    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null unless the latest alert is still showing, so an old, dismissed dialog
        // cannot satisfy a wait in runUntil.
        return d == null || !d.isShowing() ? null : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
    }

    @Test
    public void pluggingInTheMeterMeasuresAndSavesTheReadingAfterItsHematocrit() throws Exception {
        // The test starts on the data tab. Plugging the jack alone must switch to the measure tab
        // and show the hardware-check message.
        final MainActivity a = start("meter.reading", "123", "meter.hct", "45");
        a.changeTab(MainActivity.TAB_DATA);
        ShadowLooper.idleMainLooper();

        jack(a, 1);
        assertEquals(MainActivity.TAB_MEASURE, a.getCurrentTabTag());
        // The meter may already have answered and closed it: the decoder keeps up with the jack.
        assertEquals(a.getString(R.string.check_hardware),
                String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Reaching the analysis tab marks the end of the session.
        runUntil(a, () -> onTab(a, MainActivity.TAB_ANALYSIS));

        // The hematocrit is saved first as type 2, then the glucose reading as type 1.
        assertEquals(Arrays.asList("2:45.0", "1:123.0"), rows(a));
    }

    @Test
    public void aQcReadingTakenFromTheTabIsHeldNotSaved() throws Exception {
        // With the CHOL strip, the first session saves the reading with m_type 7.
        final MainActivity a = start("meter.reading", "180", "meter.strip", "CHOL");
        jack(a, 1);
        runUntil(a, () -> onTab(a, MainActivity.TAB_ANALYSIS));
        assertEquals(Arrays.asList("7:180.0"), rows(a));
        // The tap comes a moment later, as a person's would: by then the first session's decoder
        // thread has stopped, and a read started before that does nothing.
        final long later = System.currentTimeMillis() + 1000;
        // Waits about one second of real time while the looper keeps running.
        runUntil(a, () -> System.currentTimeMillis() > later);

        // Clicking the first tab starts a measurement from the tab instead of from the jack. The
        // wait then needs the BgmMeasuring dialog under the strip-type tag and its view before the
        // QC toggle can be pressed.
        a.getTabBar().getTabWidget().getChildTabViewAt(0).performClick();
        runUntil(a, () -> a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STRIP_TYPE") instanceof BgmMeasuring
                && a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STRIP_TYPE").getView() != null);
        ((ToggleButton) a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STRIP_TYPE").getView()
                .findViewById(R.id.tb_qc)).performClick();
        runUntil(a, () -> onTab(a, MainActivity.TAB_ANALYSIS));

        // The table is unchanged after the QC reading; its value is held only in
        // MeasureObj.qcBgRecord.
        assertEquals(Arrays.asList("7:180.0"), rows(a));
        assertEquals(180.0, ((ExtraBGRecordVO) MeasureObj.qcBgRecord).getValue(), 0);
    }

    /** Shows the dialog as a measurement does, rotates, and returns the dialog's view in the new activity. */
    private static View afterRotation(DialogFragment dialog) {
        // recreate destroys this activity and builds a new one, so the returned view belongs to
        // the restored fragment, not to the instance passed in.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        dialog.show(c.get().getSupportFragmentManager(), "FRAGMENT_STRIP_TYPE");
        ShadowLooper.idleMainLooper();
        c.recreate();
        ShadowLooper.idleMainLooper();
        return c.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_STRIP_TYPE").getView();
    }

    @Test
    public void theStripTypeDialogShowsItsStripAgainAfterRotation() {
        // Passes only if the restored dialog rebuilds the ketone label from its saved arguments or
        // state.
        View view = afterRotation(StripType.newInstance(false, 830, PCLinkLibraryEnum.BloodGlucoseType.KETONE));
        assertEquals(view.getContext().getString(R.string.ketone), ((TextView) view.findViewById(R.id.tv_strip_type)).getText().toString());
    }

    @Test
    public void theMeasuringDialogShowsTheButtonsOfItsStripAgainAfterRotation() {
        // A CHOL strip's measuring dialog must show the QC toggle again. The empty listener
        // ignores any choice.
        View view = afterRotation(BgmMeasuring.newInstance(PCLinkLibraryEnum.BloodGlucoseType.CHOL, 830, false, type -> { }));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tb_qc).getVisibility());
    }

    @Test
    public void aMeterErrorShowsItsMessageAndLeavesForTheDataTab() throws Exception {
        final MainActivity a = start("meter.reading", "100", "meter.error", "3");
        // The expected text is found by position: the index of 3 in audio_error_nums picks the
        // message in audio_errors. Both arrays must have the same length and contain 3, or the
        // loop runs past the end.
        int[] nums = a.getResources().getIntArray(R.array.audio_error_nums);
        String[] texts = a.getResources().getStringArray(R.array.audio_errors);
        assertEquals(nums.length, texts.length);
        int i = 0;
        while (nums[i] != 3) {
            i++;
        }
        final String expected = texts[i];

        jack(a, 1);
        runUntil(a, () -> expected.equals(alertMessage()));
        // Confirming the error alert must move to the data tab with no row saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(MainActivity.TAB_DATA, a.getCurrentTabTag());
        assertEquals(Arrays.asList(), rows(a));
    }

    @Test
    public void unpluggingLeavesTheMeasureTabForTheDataTab() {
        // No properties are set. Plugging and then unplugging shows the hardware-not-found alert
        // right away, and confirming it leaves for the data tab without a QC record.
        MainActivity a = start();
        jack(a, 1);
        jack(a, 0);
        assertEquals(a.getString(R.string.hardware_not_found), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(MainActivity.TAB_DATA, a.getCurrentTabTag());
        assertNull(MeasureObj.qcBgRecord);
    }

    @Test
    public void theMeterOnTheJackPlaysAtHalfTheMusicVolumeAndUnpluggingRestoresThePersonsOwn() {
        MainActivity a = start();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Volume 2 is the person's own level. Plugging sets half the maximum by integer division,
        // so a maximum of 15 gives 7. Unplugging must bring back 2, so the level from before the
        // plug has to be kept.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        jack(a, 1);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        jack(a, 0);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aSilentJackIsReportedAsNoMeterWithTheAudioStatus() throws Exception {
        // With no meter properties the jack stays silent. The wait ends on an alert beginning with
        // "volume=", and nothing is saved.
        final MainActivity a = start();
        jack(a, 1);
        runUntil(a, () -> alertMessage() != null && alertMessage().startsWith("volume="));
        assertEquals(Arrays.asList(), rows(a));
    }
}
