/*
 * Draws the glucose readings of a day window ending today on a trend chart, and redraws it
 * whenever the period or slot choice changes. onCreateView binds the views and sends both radio
 * groups to init. onStart also calls init, so the views must be bound before any init runs. init
 * reads the unit setting and the checked slot, builds the window, and fetches records through
 * BGStatisticsFragment's helpers. It then filters the records and hands parallel time and value
 * lists to the chart.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.view.BGTrendChartView;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Page 1 of the BG pager: the glucose readings of the last 7, 14 or 30 days over time, all of
 * them (the overview) or those of one slot.
 */
public class BGTrendFragment extends Fragment {
	public static final String TAG = BGTrendFragment.class.getSimpleName();

	private RadioGroup mRgDays;
	private RadioGroup mRgSlot;
	private TextView mTvUnit;
	private BGTrendChartView mChart;

	public static BGTrendFragment newInstance() {
		return new BGTrendFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bg_trend, container, false);
		mRgDays = (RadioGroup) view.findViewById(R.id.rg_days);
		mRgSlot = (RadioGroup) view.findViewById(R.id.rg_slot);
		mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
		mChart = (BGTrendChartView) view.findViewById(R.id.trend_chart);
		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any change in either group rebuilds the whole chart from a fresh query.
				init();
			}
		};
		mRgDays.setOnCheckedChangeListener(listener);
		mRgSlot.setOnCheckedChangeListener(listener);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		init();
	}

	/** Shows all the readings of the period, whatever their slot. */
	public void selectOverView() {
		// This is null until onCreateView has run. If the overview button was not already checked,
		// the check fires the group listener, which redraws the chart.
		if (mRgSlot != null) {
			mRgSlot.check(R.id.rb_overview);
		}
	}

	private void init() {
		GlucoseUnit unit = MedicalRecordUtils.getGlucoseUnitSetting(getActivity());
		mTvUnit.setText(unit == GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l);

		int checked = mRgSlot.getCheckedRadioButtonId();
		// The overview button, or no checked button, gives null, which means no slot filter below.
		BloodGlucoseType slot = checked == R.id.rb_gen ? BloodGlucoseType.General
				: checked == R.id.rb_ac ? BloodGlucoseType.AC : checked == R.id.rb_pc ? BloodGlucoseType.PC : null;

		Calendar end = Calendar.getInstance();
		Calendar start = (Calendar) end.clone();
		// Going back one day fewer than the period keeps today in the window: with a value of 7,
		// start moves back 6 days and is then set to midnight, giving 7 calendar days.
		start.add(Calendar.DAY_OF_MONTH, 1 - BGStatisticsFragment.scaleDay(mRgDays).getValue());
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		List<MedicalRecordVO> vos = BGStatisticsFragment.getAnalysisService(this).findGlucoseMedicalRecords(
				start.getTime(), end.getTime(), BGStatisticsFragment.isDemo(this));

		// Readings outside 20..600 mg/dL and QC readings are left out, as in the statistics.
		List<Long> times = new ArrayList<Long>();
		List<Float> values = new ArrayList<Float>();
		for (MedicalRecordVO vo : vos) {
			if (!(vo instanceof BGRecordVO) || ((BGRecordVO) vo).getMeasurementType() != MeasurementType.BG) {
				continue;
			}
			BGRecordVO bg = (BGRecordVO) vo;
			// Both bounds are inclusive, so 20 and 600 are kept while 19 and 601 are dropped. A
			// reading of another slot is skipped only when a slot is chosen.
			if (bg.getGlucose() < 20 || bg.getGlucose() > 600 || bg.getSlot() == BloodGlucoseType.QC
					|| (slot != null && bg.getSlot() != slot)) {
				continue;
			}
			// times and values grow together, so index i of each describes the same reading; the
			// value is in the unit shown in mTvUnit.
			times.add(bg.getMeasureDate().getTime());
			values.add(unit == GlucoseUnit.mgdL ? (float) bg.getGlucose()
					: (float) MedicalRecordUtils.convertMgdlToMmol(bg.getGlucose()));
		}
		mChart.setData(start.getTimeInMillis(), end.getTimeInMillis(), times, values);
	}
}
