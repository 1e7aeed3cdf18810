package com.velveria.tdlink.glucorx_hct;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TabHost;

import com.velveria.tdlink.glucorx_hct.fragment.ManualImportDialogFragment;

/**
 * The start: a tab bar with the Measure, Data, Analysis and Settings screens.
 */
public class MainActivity extends FragmentActivity implements ManualImportDialogFragment.OnManualImportClickListener {
    public static final String TAB_MEASURE = "TAB_MEASURE";
    public static final String TAB_DATA = "TAB_DATA";
    // The floating-tab popups look the Analysis screen up under this tag.
    public static final String TAB_ANALYSIS = "AnalysisFragment";
    public static final String TAB_SETTING = "TAB_SETTING";

    private static final int REQUEST_ENABLE_BT = 2;
    private static final String FRAGMENT_MANUAL_IMPORT = "FRAGMENT_MANUAL_IMPORT";
    /** Set by the manual import dialog when Bluetooth is off: the enable request comes from there. */
    public static boolean sCallFromManualImportEnabledBtRequest;

    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(TAB_MEASURE, R.string.tab_measure, Fragment.class);
        addTab(TAB_DATA, R.string.tab_data, Fragment.class);
        addTab(TAB_ANALYSIS, R.string.tab_analysis, Fragment.class);
        addTab(TAB_SETTING, R.string.tab_setting, Fragment.class);
    }

    private void addTab(String tag, int labelId, Class<?> fragmentClass) {
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(labelId)), fragmentClass, null);
    }

    public TabHost getTabBar() {
        return mTabHost;
    }

    public String getCurrentTabTag() {
        return mTabHost.getCurrentTabTag();
    }

    public void changeTab(String tag) {
        mTabHost.setCurrentTabByTag(tag);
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
}
