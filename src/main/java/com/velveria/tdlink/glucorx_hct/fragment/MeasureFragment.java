/*
 * Hosts the measurement screen. When its view is created it reads the demo-mode flag, opens the
 * database and builds an ImportService from them, then loads five daily reference times with
 * fallback defaults. Once the view exists it creates a fresh MeasureObj and initializes it only
 * when a one-shot trigger is pending. The trigger is either pressByTab(), which must be called
 * before the view is created, or the static AudioObj.mInsertByMeter flag.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.obj.AudioObj;
import com.velveria.tdlink.glucorx_hct.obj.MeasureObj;
import com.velveria.tdlink.glucorx_hct.service.ImportService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class MeasureFragment extends Fragment {
    public static final String TAG = "MeasureFragment";
    private Map<String, String> mTimeMap;
    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;
    private ImportService mImportService;
    private boolean mIsDemo;
    private boolean pressByTab;
    private MainActivity mActivity;
    private MeasureObj measureObj;

    public static MeasureFragment newInstance() {
        MeasureFragment measureFragment = new MeasureFragment();
        return measureFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.measure, container, false);
        // The host must be a MainActivity or the cast throws. The reference must be set before the
        // two calls below, which both read mActivity.
        mActivity = (MainActivity) getActivity();
        setInstance();
        initTimeMap();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void setInstance(){
        // The stored value goes through toString and Boolean.valueOf, so only text equal to "true"
        // (ignoring case) turns demo mode on.
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.valueOf(false)).toString());
        //get db
        mDbHelper = DbHelper.getDbHelper(mActivity);
        mDb = mDbHelper.openDb();
        //import
        mImportService = new ImportService(mDb, mIsDemo, mActivity);
    }

    private void initTimeMap(){
        mTimeMap = new HashMap<>();
        // Each time falls back to its default when unset, e.g. "07:00" for get-up.
        mTimeMap.put("GET_UP_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "GET_UP_TIME", "07:00")));
        mTimeMap.put("BREAKFAST_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "BREAKFAST_TIME", "08:00")));
        mTimeMap.put("LUNCH_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "LUNCH_TIME", "12:00")));
        mTimeMap.put("DINNER_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DINNER_TIME", "18:00")));
        mTimeMap.put("SLEEP_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "SLEEP_TIME", "23:00")));
    }

    public void pressByTab() {
        pressByTab = true;
    }


    private void init() {

        measureObj = new MeasureObj(mActivity);
        // The tab trigger wins and also runs pressMeasure. If both flags are set, mInsertByMeter
        // stays true for the next view creation.
        if (pressByTab) {
            pressByTab = false;
            measureObj.init();
            mActivity.getAudioObj().pressMeasure();
        } else if (AudioObj.mInsertByMeter) {
            AudioObj.mInsertByMeter = false;
            measureObj.init();
        }
    }

    /**
     * Returns null before the view is created. Afterwards it may return an object whose init() was
     * never called.
     */
    public MeasureObj getMeasureObj() {
        return measureObj;
    }
}
