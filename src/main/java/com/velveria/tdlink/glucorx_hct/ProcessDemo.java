package com.velveria.tdlink.glucorx_hct;

import android.content.Context;

import com.velveria.tdlink.glucorx_hct.service.SettingService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

import java.util.Calendar;

/**
 * The demo records: in demo mode the screens read the demo rows, which this fills up to today from
 * the 30-day demo table, and clearDemoData removes them.
 */
public class ProcessDemo {

    private SettingService getService(Context context) {
        return new SettingService(DbHelper.getDbHelper(context).openDb(), true);
    }

    /**
     * In demo mode, adds the demo days since the last update (the past 30 days the first time).
     */
    public void createDemoData(Context context) {
        if (!Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString()))
            return;
        if (Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_CREATE_DATE", -1L).toString()) == -1L) {
            // The first update counts from 30 days ago, so the 30-day demo cycle starts there.
            Calendar created = Calendar.getInstance();
            created.add(Calendar.DATE, -30);
            SharePreferencesUtils.setValueToSharedPreferences(context, "DEMO_CREATE_DATE", created.getTimeInMillis());
        }
        getService(context).createDemoData(context);
        SharePreferencesUtils.setValueToSharedPreferences(context, "DEMO_UPDATED_DATE", System.currentTimeMillis());
    }

    public void clearDemoData(Context context) {
        getService(context).clearDemoData(context, true);
    }
}
