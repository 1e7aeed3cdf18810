package com.velveria.tdlink.glucorx_hct;

import android.Manifest;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabHost;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.fragment.DataFragment;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.fragment.AboutFragment;
import com.velveria.tdlink.glucorx_hct.fragment.AnalysisStackFragment;
import com.velveria.tdlink.glucorx_hct.fragment.HealthTargetFragment;
import com.velveria.tdlink.glucorx_hct.fragment.ManualImportDialogFragment;
import com.velveria.tdlink.glucorx_hct.fragment.MeasureFragment;
import com.velveria.tdlink.glucorx_hct.fragment.SettingFragment;
import com.velveria.tdlink.glucorx_hct.fragment.SettingStackFragment;
import com.velveria.tdlink.glucorx_hct.obj.AudioObj;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

/**
 * The start: a tab bar with the Measure, Data, Analysis and Settings screens.
 */
public class MainActivity extends FragmentActivity implements ManualImportDialogFragment.OnManualImportClickListener {
    public static final String TAB_MEASURE = "TAB_MEASURE";
    public static final String TAB_DATA = "TAB_DATA";
    // The floating-tab popups look the Analysis screen up under this tag.
    public static final String TAB_ANALYSIS = "AnalysisFragment";
    public static final String TAB_SETTING = "TAB_SETTING";

    // The runtime permissions the app asks for all at once: the meter on the headset jack, the CSV
    // export into Pictures, and paired Bluetooth meters.
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT};

    private static final int REQUEST_ENABLE_BT = 2;
    private static final String FRAGMENT_MANUAL_IMPORT = "FRAGMENT_MANUAL_IMPORT";
    /** Set by the manual import dialog when Bluetooth is off: the enable request comes from there. */
    public static boolean sCallFromManualImportEnabledBtRequest;

    private FragmentTabHost mTabHost;
    // 0: not asked yet, 1: asked, 2: all granted; set by DataFragment.onStart.
    public int needRequestPermission = 0;
    private AudioObj mAudioObj;
    private boolean mPressByTab;
    private final ProcessDemo mProcessDemo = new ProcessDemo();
    // Shows the first-run help and the meter list that follows it.
    private SettingFragment mFirstRunSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(TAB_MEASURE, R.string.tab_measure, MeasureFragment.class);
        addTab(TAB_DATA, R.string.tab_data, DataFragment.class);
        addTab(TAB_ANALYSIS, R.string.tab_analysis, AnalysisStackFragment.class);
        addTab(TAB_SETTING, R.string.tab_setting, SettingStackFragment.class);
        // A press on the Measure tab measures once the tab's screen is made.
        mTabHost.getTabWidget().getChildTabViewAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TAB_MEASURE.equals(getCurrentTabTag())) {
                    MeasureFragment frag = getMeasureFrag();
                    if (frag != null) {
                        frag.pressByTab();
                    } else {
                        mPressByTab = true;
                    }
                    changeTab(TAB_MEASURE);
                }
            }
        });
        // In demo mode the demo records are brought up to date before a tab's screen reads them.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mProcessDemo.createDemoData(MainActivity.this);
            }
        });
        // Listens for the meter on the headset jack from the start.
        getAudioObj();
        // On the first start, the help on pairing a meter shows, then the meter list.
        if (savedInstanceState == null && !Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, "HELP_DIALOG_CONFIRMED", false).toString())) {
            mFirstRunSetting = SettingFragment.newInstance();
            mFirstRunSetting.showHelpDialog(this, false);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (mPressByTab && fragment instanceof MeasureFragment) {
            mPressByTab = false;
            ((MeasureFragment) fragment).pressByTab();
        }
    }

    @Override
    protected void onDestroy() {
        if (mAudioObj != null) {
            mAudioObj.destroy();
        }
        super.onDestroy();
    }

    /** Back first leaves a screen pushed inside the current tab (the tab's child back stack). */
    @Override
    public void onBackPressed() {
        Fragment tab = getSupportFragmentManager().findFragmentByTag(getCurrentTabTag());
        Fragment page = getSettingPage();
        // The settings pages with a save prompt leave through it.
        if (page instanceof HealthTargetFragment) {
            ((HealthTargetFragment) page).onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        } else if (page instanceof AboutFragment) {
            ((AboutFragment) page).onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        } else if (tab == null || !tab.getChildFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    private void addTab(final String tag, int labelId, Class<?> fragmentClass) {
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(labelId)), fragmentClass, null);
        // A tap on the tab goes through changeTab, so a settings page with unsaved changes asks first.
        mTabHost.getTabWidget().getChildTabViewAt(mTabHost.getTabWidget().getTabCount() - 1)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeTab(tag);
                    }
                });
    }

    public TabHost getTabBar() {
        return mTabHost;
    }

    public String getCurrentTabTag() {
        return mTabHost.getCurrentTabTag();
    }

    /**
     * Leaving the Settings tab from a page with unsaved changes hands the switch to the page, which
     * asks whether to save and then switches through getTabBar().
     */
    public void changeTab(String tag) {
        Fragment page = TAB_SETTING.equals(tag) ? null : getSettingPage();
        if (page instanceof HealthTargetFragment && ((HealthTargetFragment) page).isModify()) {
            ((HealthTargetFragment) page).onBackPressed(TDLinkEnum.LeavePageState.Tab, tag);
        } else if (page instanceof AboutFragment && ((AboutFragment) page).isModify()) {
            ((AboutFragment) page).onBackPressed(TDLinkEnum.LeavePageState.Tab, tag);
        } else {
            mTabHost.setCurrentTabByTag(tag);
        }
    }

    public boolean checkPermissions() {
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions() {
        requestPermissions(PERMISSIONS, 1);
    }

    /** The page on top of the Settings tab's stack while that tab shows, else null. */
    private Fragment getSettingPage() {
        Fragment stack = getSupportFragmentManager().findFragmentByTag(TAB_SETTING);
        return stack == null || !TAB_SETTING.equals(getCurrentTabTag()) ? null
                : stack.getChildFragmentManager().findFragmentById(R.id.fragment_stack);
    }

    /** The meter list waits for the Bluetooth permission answer, handed on through SettingFragment. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment stack = getSupportFragmentManager().findFragmentByTag(TAB_SETTING);
        Fragment setting = stack == null ? null : stack.getChildFragmentManager().findFragmentByTag(SettingFragment.TAG);
        if (setting != null) {
            ((SettingFragment) setting).requestedPermission();
        }
        if (mFirstRunSetting != null) {
            mFirstRunSetting.requestedPermission();
        }
    }

    public ProcessDemo getProcessDemo() {
        return mProcessDemo;
    }

    /** Opens the paired-meter list; with Bluetooth off it asks to turn it on and opens the list again. */
    public void showManualImportDialog() {
        ManualImportDialogFragment.newInstance().show(getSupportFragmentManager(), FRAGMENT_MANUAL_IMPORT);
        getSupportFragmentManager().executePendingTransactions();
        if (sCallFromManualImportEnabledBtRequest) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && sCallFromManualImportEnabledBtRequest) {
            sCallFromManualImportEnabledBtRequest = false;
            Fragment emptyList = getSupportFragmentManager().findFragmentByTag(FRAGMENT_MANUAL_IMPORT);
            if (emptyList != null) {
                ((ManualImportDialogFragment) emptyList).dismiss();
            }
            if (resultCode == RESULT_OK) {
                showManualImportDialog();
            }
        }
    }

    @Override
    public void OnManualImportClicked(String address) {
        startActivity(new Intent(this, ImportActivity.class).putExtra(ImportActivity.METER_MAC_ADDRESS, address));
    }

    public AudioObj getAudioObj() {
        if (mAudioObj == null) {
            mAudioObj = new AudioObj(this);
        }
        return mAudioObj;
    }

    public MeasureFragment getMeasureFrag() {
        return (MeasureFragment) getSupportFragmentManager().findFragmentByTag(TAB_MEASURE);
    }

    /** After a reading: the Analysis summary shows it (or the QC reading held). */
    public void afterMeasure(PCLinkLibraryEnum.BloodGlucoseType stripType) {
        changeTab(TAB_ANALYSIS);
    }

    /** Leaves the Measure tab for the Data tab; on another tab, makes that tab's screen again. */
    public void navigationOrForceRefresTab() {
        Fragment current = getSupportFragmentManager().findFragmentByTag(getCurrentTabTag());
        if (TAB_MEASURE.equals(getCurrentTabTag())) {
            changeTab(TAB_DATA);
        } else if (current != null) {
            getSupportFragmentManager().beginTransaction().detach(current).attach(current).commit();
        }
    }
}
