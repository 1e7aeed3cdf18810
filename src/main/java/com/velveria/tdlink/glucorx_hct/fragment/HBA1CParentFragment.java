/*
 * Turns the last 270 days of blood glucose readings into six rolling three-month averages, a
 * reliability score for each, and HbA1c estimates calibrated against a measured HbA1c. onCreate
 * opens the database and services, and subclasses then call init. init fills BG_ave, BG_ave_HbA1c
 * and HbA1c_reliability in BGAveDataPrepare, may compute and save an offset, and derives HbA1c_ave
 * in Estimate_HbA1c. Index 0 of every list is the window ending today, and larger indexes reach
 * further back. The offset is kept in shared preferences under HBA1C_OFFSET, so it carries across
 * visits.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.model.Hba1c;
import com.velveria.tdlink.glucorx_hct.service.AnalysisService;
import com.velveria.tdlink.glucorx_hct.service.Hba1cService;
import com.velveria.tdlink.glucorx_hct.util.DateUtils;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HBA1CParentFragment extends Fragment {
    /**
     * Number of three-month windows computed. The working lists hold three more 30-day buckets so
     * that window 5 can reach buckets 6 and 7.
     */
    public final static int HbA1c_DISPLAY_NUM = 6;
    protected TDLinkEnum.GlucoseUnit mBGUnit;
    protected TDLinkEnum.Hba1cUnit mHba1cUnit;
    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;
    private AnalysisService mAnalysisService;
    protected Hba1cService mHba1cService;
    protected List<Hba1c> mHba1cRecords;
    protected List<Float> BG_ave;
    protected List<Float> BG_ave_HbA1c;
    protected List<Float> HbA1c_ave;
    /**
     * Per-window score of 0, 40, 65 or 90, chosen from the reading count in the window.
     */
    protected List<Integer> HbA1c_reliability;
    /**
     * Subtracted from each nonzero estimate. It is loaded from preferences in init and replaced by
     * initOffset.
     */
    private float HbA1c_offset;
    /**
     * Both thresholds are strict: a 30-day bucket needs more than 10 readings and more than 10
     * distinct days to count.
     */
    private final int HbA1c_MINNUM_PER_MONTH = 10;
    private final int HbA1c_MINDAY_PER_MONTH = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs in onCreate, so the services exist before any subclass calls init. The demo flag read
     * here is passed to both services, and later queries read and pass it again.
     */
    private void setInstance() {
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "DEMO_MODE",
                        false).toString());
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
        mHba1cService = Hba1cService.newInstance(mDb, isDemo);
    }

    protected void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
        // we need use ParentFragment's FragmentManager here
        getParentFragment().getFragmentManager().popBackStack();
    }

    protected void init() {
        mBGUnit = MedicalRecordUtils.getGlucoseUnitSetting(getActivity());
        mHba1cUnit = MedicalRecordUtils.getHba1cUnitSetting(getActivity());

        /* Prepare Data for Chart Display */
        BGAveDataPrepare();  ////also update HbA1c_reliability value...

        /* Adjust HbA1c Estimation */
        Hba1c measuredHbA1c = getMeasuredHbA1c();
        // Calibration runs only when a measured value exists and no offset is stored, so a saved
        // nonzero offset is reused as is. The first Estimate_HbA1c call therefore runs with offset
        // 0, and the raw estimate is compared with the measurement.
        initHbA1cOffset();
        if ((measuredHbA1c != null) && (measuredHbA1c.getValue() > 0) && (HbA1c_offset == 0)) {
            Estimate_HbA1c(); //update HbA1c_ave
            int index = getMonthIdx(measuredHbA1c.getMeasureDateTime());  //specific month
            // An index past the list, or a window without data, gives 0; initOffset then clears
            // the offset.
            float estimated = (index < HbA1c_ave.size()) ? HbA1c_ave.get(index) : 0f;
            initOffset(index, estimated, (float) measuredHbA1c.getValue());
        }
        // This second pass applies whatever offset is now in force; with no calibration it is the
        // only pass.
        Estimate_HbA1c(); //update HbA1c_ave
    }

    private void BGAveDataPrepare() {
        int i, j, monthago, dayago, dayindex;
        double adjust_bgvalue;

        // Every list is rebuilt with HbA1c_DISPLAY_NUM + 3 = 9 zeroed entries, one per 30-day
        // bucket, so any slot without readings stays 0.
        BG_ave = new ArrayList<>();
        BG_ave_HbA1c = new ArrayList<>();
        HbA1c_reliability = new ArrayList<>();
        HbA1c_ave = new ArrayList<>();
        List<Double> month_bgsum = new ArrayList<>();
        List<Integer> month_bgcount = new ArrayList<>();
        List<Double> bgAvgValue = new ArrayList<>();
        List<List<Boolean>> count_daymonth = new ArrayList<>();
        List<Integer> count_permonth = new ArrayList<>();


        for (i = 0; i < (HbA1c_DISPLAY_NUM + 3); i++) {
            BG_ave.add((float) 0);
            BG_ave_HbA1c.add((float) 0);
            HbA1c_reliability.add(0);
            HbA1c_ave.add((float) 0);
            month_bgsum.add(0.0);
            month_bgcount.add(0);
            bgAvgValue.add(0.0);
            count_permonth.add(0);

            List<Boolean> tmpList = new ArrayList<>();
            // Thirty flags per bucket mark which days had at least one reading.
            for (j = 0; j < 30; j++) {
                tmpList.add(false);
            }
            count_daymonth.add(tmpList);
        }
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "DEMO_MODE",
                        false).toString());
        // The query spans 270 days, from 00:00:00 of the day 269 days ago up to 23:59:59 today.
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(endCal.getTime());
        startCal.add(Calendar.DATE, ((HbA1c_DISPLAY_NUM + 3) * 30) * -1 + 1);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);

        List<MedicalRecordVO> vos = mAnalysisService.findGlucoseMedicalRecords(startCal.getTime(), endCal.getTime(), isDemo);

        if ((vos != null) && (vos.size() > 0)) {
            for (MedicalRecordVO vo : vos) {
                PCLinkLibraryEnum.MeasurementType voType;
                double voValue;
                if (vo instanceof BGRecordVO) {
                    voType = ((BGRecordVO) vo).getMeasurementType();
                    voValue = ((BGRecordVO) vo).getGlucose();
                } else {
                    voType = ((ExtraBGRecordVO) vo).getMeasurementType();
                    voValue = ((ExtraBGRecordVO) vo).getValue();
                }
                // Only BG readings from 20 to 600 inclusive are counted; other types and
                // out-of-range values are dropped.
                if ((voType == PCLinkLibraryEnum.MeasurementType.BG) && (!(voValue < 20.0)) &&
                        (!(voValue > 600.0))) {
                    // The day offset picks the bucket and the day slot: for dayago 47, monthago is
                    // 1 and dayindex is 17.
                    dayago = (int) DateUtils.calculateDifferenceDays(vo.getMeasureDate(), endCal.getTime()) - 1;
                    monthago = (int) Math.floor(dayago / 30);
                    dayindex = dayago % 30;
                    adjust_bgvalue = voValue;
                    // damp high post-meal readings
                    switch (((BGRecordVO) vo).getSlot()) {
                        // For slot PC, a value above 140 is scaled by 0.85 (200 becomes 170), and
                        // a value above 120 up to 140 becomes 119. Values of 120 or below are
                        // kept.
                        case PC:
                            if (adjust_bgvalue > 140)
                                adjust_bgvalue = adjust_bgvalue * 0.85;
                            else if (adjust_bgvalue > 120 && adjust_bgvalue <= 140)
                                adjust_bgvalue = 119;
                            break;
                        default:
                            break;
                    }
                    month_bgsum.set(monthago, month_bgsum.get(monthago) + adjust_bgvalue);
                    month_bgcount.set(monthago, month_bgcount.get(monthago) + 1);
                    count_daymonth.get(monthago).set(dayindex, true);
                }
            }
            // Counts the distinct days with readings in each bucket, from 0 to 30.
            for (i = 0; i < (HbA1c_DISPLAY_NUM + 3); i++) {
                for (j = 0; j < 30; j++) {
                    count_permonth.set(i, count_permonth.get(i) + (count_daymonth.get(i).get(j) ? 1 : 0));
                }
            }
            int month_num = 0;
            double temp_bgsum = 0;
            double temp_bgcount = 0;
            // average over a three-month window
            int average_num = 3;
            // Window month_num covers buckets month_num to month_num + 2, which is 90 days, so
            // window 0 ends today.
            for (month_num = 0; month_num < HbA1c_DISPLAY_NUM; month_num++) {
                bgAvgValue.set(month_num, 0.0);
                BG_ave.set(month_num, (float) 0);
                BG_ave_HbA1c.set(month_num, (float) 0);
                HbA1c_reliability.set(month_num, 0);
                temp_bgsum = 0;
                temp_bgcount = 0;
                for (i = 0; i < average_num; i++) {
                    temp_bgsum = temp_bgsum + month_bgsum.get(month_num + i);
                    temp_bgcount = temp_bgcount + (double) month_bgcount.get(month_num + i);
                }
                // An empty window gives an average of 0 instead of dividing by zero.
                if (temp_bgcount > 0)
                    bgAvgValue.set(month_num, temp_bgsum / temp_bgcount);
                else
                    bgAvgValue.set(month_num, 0.0);

                // BG_ave always receives the plain average, while BG_ave_HbA1c gets it only when
                // the coverage test below passes.
                BG_ave.set(month_num, bgAvgValue.get(month_num).floatValue());

                // Reliability comes from the total readings in the window: 150 gives 90, 80 gives
                // 65, 25 gives 40 and 19 gives 0.
                if (temp_bgcount >= 130)
                    HbA1c_reliability.set(month_num, 90);
                else if (temp_bgcount >= 75)
                    HbA1c_reliability.set(month_num, 65);
                else if (temp_bgcount >= 20)
                    HbA1c_reliability.set(month_num, 40);
                else
                    HbA1c_reliability.set(month_num, 0);

                // Coverage test: the window's newest bucket needs more than 10 days and more than
                // 10 readings. Together with the next bucket it needs more than 15 days and more
                // than 20 readings. For example, 12 days and 25 readings plus 5 days and 3
                // readings passes with 17 days and 28 readings.
                if ((count_permonth.get(month_num) > HbA1c_MINDAY_PER_MONTH) && (month_bgcount.get(month_num) > HbA1c_MINNUM_PER_MONTH)) {
                    if ((count_permonth.get(month_num) + count_permonth.get(month_num + 1)) > (HbA1c_MINDAY_PER_MONTH * 1.5))
                        if ((month_bgcount.get(month_num) + month_bgcount.get(month_num + 1)) > (HbA1c_MINNUM_PER_MONTH * 2)) {
                            BG_ave_HbA1c.set(month_num, BG_ave.get(month_num).floatValue());

                            if (temp_bgcount >= 130)
                                HbA1c_reliability.set(month_num, 90);
                            else if (temp_bgcount >= 75)
                                HbA1c_reliability.set(month_num, 65);
                            else if (temp_bgcount >= 20)
                                HbA1c_reliability.set(month_num, 40);
                            else
                                HbA1c_reliability.set(month_num, 0);
                        }
                }
            }
        }
    }

    /**
     * Needs BGAveDataPrepare first, because it writes into HbA1c_ave by index and reads
     * BG_ave_HbA1c. Each window with a nonzero average gets the mean of two linear conversions
     * minus the offset. An average of 154 gives 6.497 and 6.993, a mean of 6.745, and with offset
     * 0.4 an estimate of 6.345. Windows that failed the coverage test get 0, and entries 6 to 8 of
     * HbA1c_ave are not touched.
     */
    private void Estimate_HbA1c() {
        List<Double> HbA1c_ave_dcct = new ArrayList<>();
        List<Double> HbA1c_ave_adag = new ArrayList<>();

        for (int i = 0; i < HbA1c_DISPLAY_NUM; i++) {
            if (BG_ave_HbA1c != null) {
                HbA1c_ave_dcct.add(0.0);
                HbA1c_ave_adag.add(0.0);
                if (BG_ave_HbA1c.get(i) > 0) {
                    HbA1c_ave_dcct.set(i, (BG_ave_HbA1c.get(i) + 77.30) / 35.60);
                    HbA1c_ave_adag.set(i, (BG_ave_HbA1c.get(i) + 46.70) / 28.70);
                    HbA1c_ave.set(i, (float) ((HbA1c_ave_dcct.get(i) + HbA1c_ave_adag.get(i)) / 2));
                    HbA1c_ave.set(i, HbA1c_ave.get(i) - HbA1c_offset);
                } else
                    HbA1c_ave.set(i, (float) 0);
            }
        }
    }

    /**
     * Returns the first record the service gives, or null when there are none. The full list is
     * kept in the protected mHba1cRecords.
     */
    private Hba1c getMeasuredHbA1c() {
        Hba1c hba1cData = null;
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "DEMO_MODE",
                        false).toString());
        mHba1cRecords = mHba1cService.findRecord(isDemo);

        if ((mHba1cRecords != null) && (mHba1cRecords.size() > 0)) {
            hba1cData = mHba1cRecords.get(0);
        }

        return hba1cData;
    }

    /**
     * The stored value is read back through toString and Float.valueOf, and it is 0 when nothing
     * has been saved.
     */
    private void initHbA1cOffset() {
        HbA1c_offset = Float.valueOf(SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "HBA1C_OFFSET", 0f).toString());

    }

    public float getHbA1cOffset() {
        return HbA1c_offset;
    }

    /**
     * Copies the first six estimates, so it relies on init having filled HbA1c_ave.
     */
    public List<Float> getHbA1c() {
        List<Float> tmpList = new ArrayList<>();

        for (int i = 0; i < HbA1c_DISPLAY_NUM; i++) {
            tmpList.add(HbA1c_ave.get(i));
        }

        return tmpList;
    }

    /**
     * Returns the rolling window that starts at the month of a date, the three months before it
     * was measured. For example, dayago 100 gives monthago 3 and index 3.
     */
    public int getMonthIdx(long measureMillis) {
        // Uses the same end-of-today reference and day arithmetic as BGAveDataPrepare, so the
        // result lines up with its buckets.
        Calendar endCal = Calendar.getInstance();
        int dayago;
        int monthago;
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        dayago = (int) DateUtils.calculateDifferenceDays(new Date(measureMillis), endCal.getTime()) - 1;
        monthago = (int) Math.floor(dayago / 30);

        return monthago;
    }

    /**
     * Offset is the estimate minus the measured value. An estimate of 7.2 with a measured 6.8
     * gives 0.4, which is then subtracted from every nonzero estimate. It is saved so later visits
     * reuse it. Without an estimate (0) the offset is cleared.
     */
    public void initOffset(int index, float inOffset, float value) {
        // An index of 6 or more points past the computed windows and also clears the offset.
        if (index < HbA1c_DISPLAY_NUM && inOffset != 0)
            HbA1c_offset = inOffset - value;
        else
            HbA1c_offset = 0;

        // The result is always written back, including 0, so a cleared offset lets the next init
        // calibrate again.
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                "HBA1C_OFFSET", HbA1c_offset);
    }

}
