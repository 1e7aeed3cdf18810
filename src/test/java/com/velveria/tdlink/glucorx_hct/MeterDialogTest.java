/*
 * Checks the dialogs that pick a Bluetooth meter. setUp turns the Robolectric adapter on and bonds
 * two devices, the meter and a second one. The tests open the settings BLE dialog, the first-start
 * help with its meter list, and the manual import dialog through MainActivity. The lists are
 * expected to show only the meter and to stay empty until the BLUETOOTH_CONNECT permission is
 * granted. The manual import search runs on its own thread, so those tests poll with idleUntil;
 * METER is also used by SettingTabTest.
 */
package com.velveria.tdlink.glucorx_hct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.velveria.tdlink.glucorx_hct.fragment.MeterPreferenceDialog;
import com.velveria.tdlink.glucorx_hct.fragment.SettingFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MeterDialogTest {
    /**
     * The meter's address. The import test expects it lowercased in the intent extra.
     */
    static final String METER = "00:11:22:33:44:55";
    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Of these two bonded devices, the lists below are expected to show one entry.
        pair("TD-4279", METER, "Headset", "AA:BB:CC:DD:EE:FF");
    }

    /** Bonds devices given as name, address, name, address... with the system adapter. */
    static void pair(String... namesAndAddresses) {
        // Each call replaces the whole bonded set, so pair() with no arguments leaves no bonded
        // device.
        HashSet<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        for (int i = 0; i < namesAndAddresses.length; i += 2) {
            // The device comes from its address, and its name is set through the shadow; the name
            // may be null.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(namesAndAddresses[i + 1]);
            shadowOf(device).setName(namesAndAddresses[i]);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    /** Runs the main looper until done holds; the paired-meter search runs on its own thread. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Polls at most 300 times with 10 ms sleeps, about three seconds. It returns without
        // failing, so a timeout shows up in the caller's next assert.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private Fragment manualImport() {
        return activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_MANUAL_IMPORT");
    }

    @Test
    public void bleButtonOpensTheMeterDialogWhichKeepsTheChosenMeterAfterThePermissionAnswer() {
        // The device reports Bluetooth LE support. Without the permission, the dialog opens with
        // an empty list and requests only BLUETOOTH_CONNECT.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        activity.changeTab(MainActivity.TAB_SETTING);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_ble).performClick();
        ShadowLooper.idleMainLooper();
        SettingFragment setting = (SettingFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_SETTING)
                .getChildFragmentManager().findFragmentByTag(SettingFragment.TAG);
        ListView list = (ListView) setting.meterDialog.getDialog().findViewById(R.id.meter_list);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(asked));
        assertEquals(0, list.getCount());

        // Granting the permission and delivering the result by hand fills the list with the meter
        // alone, shown as name/address.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(MeterPreferenceDialog.REQUEST_BLUETOOTH_PERMISSION, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list.getCount());
        assertEquals("TD-4279/" + METER, list.getItemAtPosition(0));
        // Picking it stores the address under index 0, and the paired-device count becomes 1.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(METER, MeterPreferenceDialog.getKeptValue(activity, "BLE_PAIRED_METER_ADDR_0"));
        assertEquals(1, MeterPreferenceDialog.getPairedDeviceCount(activity));

        // Reopening the dialog checks position 0, so the saved choice comes back.
        activity.findViewById(R.id.btn_ble).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ListView) setting.meterDialog.getDialog().findViewById(R.id.meter_list)).getCheckedItemPosition());
    }

    @Test
    public void firstStartShowsTheHelpThenTheMeterListOnlyOnce() {
        // On first start the help dialog and the meter list open together. Even with the
        // permission granted, the list stays empty until the help is confirmed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG");
        DialogFragment meters = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        ListView list = (ListView) meters.getDialog().findViewById(R.id.meter_list);
        assertEquals(0, list.getCount());
        help.getDialog().findViewById(R.id.btn_help_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG"));
        assertEquals(1, list.getCount());

        // A second start in the same app must not show the help again.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG"));
    }

    @Test
    public void manualImportWithNoPairedMeterShowsTheAlert() throws Exception {
        // Empties the bonded set, so the search finds no meter.
        pair();
        activity.showManualImportDialog();
        // The search runs off the main thread, so the alert appears only after some polling.
        idleUntil(() -> manualImport().getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null);
        DialogFragment alert = (DialogFragment) manualImport().getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertEquals(activity.getString(R.string.confirm_pairing_and_selected_list),
                shadowOf((AlertDialog) alert.getDialog()).getMessage().toString());
    }

    @Test
    public void manualImportListsTheMeterBesideADeviceWithNoName() throws Exception {
        // A bonded device with a null name must not break the search; only the meter is listed.
        pair("TD-4279", METER, null, "AA:BB:CC:DD:EE:FF");
        activity.showManualImportDialog();
        // Waits for either outcome, so an unexpected alert fails on the count check instead of
        // polling to the limit.
        idleUntil(() -> manualImport().getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG") != null
                || ((ListView) ((DialogFragment) manualImport()).getDialog().findViewById(R.id.meter_list)).getCount() > 0);
        assertEquals(1, ((ListView) ((DialogFragment) manualImport()).getDialog().findViewById(R.id.meter_list)).getCount());
    }

    @Test
    public void manualImportClosedDuringTheSearchDropsTheSearchResult() throws Exception {
        activity.showManualImportDialog();
        ((DialogFragment) manualImport()).dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(manualImport());
    }

    @Test
    public void importChooserStartsTheImportOfThePickedMeter() throws Exception {
        activity.changeTab(MainActivity.TAB_SETTING);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_import).performClick();
        ListView chooser = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.meter_list);
        // The chooser's last entry opens the manual import dialog.
        chooser.performItemClick(null, chooser.getCount() - 1, 0);
        idleUntil(() -> ((ListView) ((DialogFragment) manualImport()).getDialog().findViewById(R.id.meter_list)).getCount() > 0);
        ListView meters = (ListView) ((DialogFragment) manualImport()).getDialog().findViewById(R.id.meter_list);
        meters.performItemClick(null, 0, 0);
        // Picking the listed meter starts ImportActivity with the address in lowercase.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(METER.toLowerCase(), started.getStringExtra(ImportActivity.METER_MAC_ADDRESS));
    }

    @Test
    public void manualImportWithBluetoothOffAsksToTurnItOnThenLists() throws Exception {
        // With the adapter off, opening manual import requests ACTION_REQUEST_ENABLE. RESULT_OK,
        // returned once the adapter is on, lets the search run and list the meter.
        shadowOf(adapter).setEnabled(false);
        activity.showManualImportDialog();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idleUntil(() -> manualImport() != null && ((DialogFragment) manualImport()).getDialog() != null
                && ((ListView) ((DialogFragment) manualImport()).getDialog().findViewById(R.id.meter_list)).getCount() > 0);
        assertEquals(1, ((ListView) ((DialogFragment) manualImport()).getDialog().findViewById(R.id.meter_list)).getCount());
    }
}
