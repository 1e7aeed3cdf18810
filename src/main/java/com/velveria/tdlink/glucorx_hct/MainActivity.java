package com.velveria.tdlink.glucorx_hct;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TabHost;

/**
 * The start: a tab bar with the Measure, Data, Analysis and Settings screens.
 */
public class MainActivity extends FragmentActivity {
    public static final String TAB_MEASURE = "TAB_MEASURE";
    public static final String TAB_DATA = "TAB_DATA";
    // The floating-tab popups look the Analysis screen up under this tag.
    public static final String TAB_ANALYSIS = "AnalysisFragment";
    public static final String TAB_SETTING = "TAB_SETTING";

    // The runtime permissions the app asks for all at once: the meter on the headset jack, the CSV
    // export into Pictures, and paired Bluetooth meters.
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT};

    private FragmentTabHost mTabHost;
    // 0: not asked yet, 1: asked, 2: all granted; set by DataFragment.onStart.
    public int needRequestPermission = 0;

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
}
