/*
 * Builds a table of statistics for six reading types over a window ending now, chosen by the day
 * radio group. onStart and each change of that group call init, which refreshes the two unit
 * fields and computes the window start. It then asks the analysis service for one statistics
 * object per type and rebuilds the rows. value and unit read the unit fields, so they rely on init
 * having set them first.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.HctDay;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.UaUnit;
import com.velveria.tdlink.glucorx_hct.util.MathUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.vo.BGStatisticsChartVO;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Hematocrit and the other readings (Hb, ketone, lactate, uric acid, cholesterol): counts,
 * average, highest and lowest of each for the last 7 or 30 days, 6 months or year.
 */
public class HCTFragment extends Fragment {
	public static final String TAG = "HCTFragment";

	/**
	 * TYPES and TITLES are parallel arrays of the same length; index i pairs a type with its title
	 * and fixes the row order.
	 */
	private static final MeasurementType[] TYPES = {MeasurementType.HEMATOCRIT, MeasurementType.HB,
			MeasurementType.KT, MeasurementType.LACTATE, MeasurementType.UA, MeasurementType.CHOL};
	private static final int[] TITLES = {R.string.hct, R.string.hb, R.string.kt, R.string.lactate, R.string.ua,
			R.string.chol};

	private RadioGroup mRgDays;
	private LinearLayout mLlRows;

	private GlucoseUnit mCholUnit;
	private UaUnit mUaUnit;

	public static HCTFragment newInstance() {
		return new HCTFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hct, container, false);
		mRgDays = (RadioGroup) view.findViewById(R.id.rg_days);
		mLlRows = (LinearLayout) view.findViewById(R.id.ll_rows);
		mRgDays.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				init();
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		init();
	}

	private void init() {
		mCholUnit = MedicalRecordUtils.getCholUnitSetting(getActivity());
		mUaUnit = MedicalRecordUtils.getUaUnitSetting(getActivity());

		Calendar end = Calendar.getInstance();
		Calendar start = (Calendar) end.clone();
		int checked = mRgDays.getCheckedRadioButtonId();
		// rb_day_30, rb_month_6 and rb_year pick their periods; any other checked id, or none,
		// falls back to 7 days.
		switch (checked == R.id.rb_day_30 ? HctDay.Day30 : checked == R.id.rb_month_6 ? HctDay.Month6
				: checked == R.id.rb_year ? HctDay.Year : HctDay.Day7) {
		case Day7:
			// Six days back plus today make 7 days; start keeps the current time of day.
			start.add(Calendar.DAY_OF_MONTH, -6);
			break;
		case Day30:
			start.add(Calendar.DAY_OF_MONTH, -29);
			break;
		case Month6:
			// The longer periods go back by whole calendar months or a year rather than by a day
			// count.
			start.add(Calendar.MONTH, -6);
			break;
		case Year:
			start.add(Calendar.YEAR, -1);
			break;
		}
		HashMap<MeasurementType, BGStatisticsChartVO> map = BGStatisticsFragment.getAnalysisService(this)
				.findElseBgInfo(start.getTime(), end.getTime(), getActivity(), BGStatisticsFragment.isDemo(this));

		// Clearing first keeps repeated init calls from stacking rows; a first row with no title
		// or values goes in ahead of the per-type rows.
		mLlRows.removeAllViews();
		BGStatisticsFragment.addRow(this, mLlRows, null, null, null, null, null);
		for (int i = 0; i < TYPES.length; i++) {
			// Without a map, every type gets an empty statistics object, so its row is still
			// drawn.
			BGStatisticsChartVO vo = map == null ? new BGStatisticsChartVO() : map.get(TYPES[i]);
			String title = getString(TITLES[i]) + " (" + getString(unit(TYPES[i])) + ")";
			BGStatisticsFragment.addRow(this, mLlRows, title, vo, value(TYPES[i], vo.getAvg()),
					value(TYPES[i], vo.getHighest()), value(TYPES[i], vo.getLowest()));
		}
	}

	/** Ketone and lactate statistics are in mmol/L already; UA and CHOL are shown in the user's unit. */
	private String value(MeasurementType type, double value) {
		// Hematocrit is formatted with no decimals and the default case with one decimal; UA and
		// CHOL go through MedicalRecordUtils with the unit read in init.
		switch (type) {
		case HEMATOCRIT:
			return MathUtils.convertValueToString(value, "###");
		case UA:
			return String.valueOf(MedicalRecordUtils.getUaValue((float) value, mUaUnit, getResources()));
		case CHOL:
			return String.valueOf(MedicalRecordUtils.getGlucoseValue((float) value, mCholUnit, getResources()));
		default:
			return MathUtils.convertValueToString(value, "#0.0");
		}
	}

	private int unit(MeasurementType type) {
		switch (type) {
		case HEMATOCRIT:
			return R.string.po;
		case HB:
			return R.string.g_dl;
		case UA:
			// UA and CHOL follow the user's unit settings read in init; every type not named here
			// falls back to mmol/L.
			return mUaUnit == UaUnit.mgdL ? R.string.mg_dl : R.string.µmol_l;
		case CHOL:
			return mCholUnit == GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l;
		default:
			return R.string.mmol_l;
		}
	}
}
