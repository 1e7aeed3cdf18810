/*
 * Fills the BG statistics page on each start and on each change of the 7/14/30-day group. It reads
 * the glucose unit, asks AnalysisService for per-slot figures from the period's first day up to
 * now, adds a header row and four slot rows, and redraws a pie of the All low, normal and high
 * counts. The static helpers scaleDay, isDemo, getAnalysisService and addRow are package-visible
 * and take the fragment as an argument.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.ScaleDay;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.SlotType;
import com.velveria.tdlink.glucorx_hct.service.AnalysisService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.PieUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.view.PieDetailsItem;
import com.velveria.tdlink.glucorx_hct.vo.BGStatisticsChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Page 0 of the BG pager: for the last 7, 14 or 30 days, the low, normal and high counts,
 * average, highest and lowest of all BG readings and of the General, AC and PC slots, with a pie
 * of all readings.
 */
public class BGStatisticsFragment extends Fragment {
	public static final String TAG = BGStatisticsFragment.class.getSimpleName();

	/**
	 * SLOT_TITLES and SLOTS are parallel. Index 0 is All, which init fills in from the other three
	 * slots.
	 */
	private static final int[] SLOT_TITLES = {R.string.all, R.string.gen, R.string.ac, R.string.pc};
	private static final SlotType[] SLOTS = {SlotType.All, SlotType.Gen, SlotType.AC, SlotType.PC};

	private RadioGroup mRgDays;
	private TextView mTvUnit;
	private LinearLayout mLlRows;
	private ImageView mIvPie;

	private GlucoseUnit mUnit;

	public static BGStatisticsFragment newInstance() {
		return new BGStatisticsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bg_statistics, container, false);
		mRgDays = (RadioGroup) view.findViewById(R.id.rg_days);
		mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
		mLlRows = (LinearLayout) view.findViewById(R.id.ll_rows);
		mIvPie = (ImageView) view.findViewById(R.id.iv_pie);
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
		// The unit is read again on every init, so a changed setting shows the next time the page
		// starts.
		mUnit = MedicalRecordUtils.getGlucoseUnitSetting(getActivity());
		mTvUnit.setText(mUnit == GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l);

		Calendar end = Calendar.getInstance();
		Calendar start = (Calendar) end.clone();
		// Goes back days minus 1 days and keeps the current time of day: 7 days on the 10th starts
		// on the 4th, covering the 4th through the 10th.
		start.add(Calendar.DAY_OF_MONTH, 1 - scaleDay(mRgDays).getValue());
		HashMap<SlotType, BGStatisticsChartVO> map = getAnalysisService(this).findBGStatisticsChartInformation(
				start.getTime(), end.getTime(), getActivity(), isDemo(this));

		// A null map gives empty figures for every row and for the pie.
		BGStatisticsChartVO all = map == null ? new BGStatisticsChartVO() : map.get(SlotType.All);
		// The service counts and averages All but leaves its highest and lowest to the slots.
		for (int i = 1; map != null && i < SLOTS.length; i++) {
			BGStatisticsChartVO vo = map.get(SLOTS[i]);
			if (vo.getTotalCount() > 0) {
				all.setHighest(Math.max(all.getHighest(), vo.getHighest()));
				all.setLowest(all.getLowest() == 0 ? vo.getLowest() : Math.min(all.getLowest(), vo.getLowest()));
			}
		}

		// Rows are cleared first, so calling init again does not stack another table.
		mLlRows.removeAllViews();
		// A null vo makes addRow add the header row.
		addRow(this, mLlRows, null, null, null, null, null);
		for (int i = 0; i < SLOTS.length; i++) {
			BGStatisticsChartVO vo = i == 0 ? all : map == null ? new BGStatisticsChartVO() : map.get(SLOTS[i]);
			addRow(this, mLlRows, getString(SLOT_TITLES[i]), vo, glucose(vo.getAvg()), glucose(vo.getHighest()),
					glucose(vo.getLowest()));
		}

		List<PieDetailsItem> items = new ArrayList<PieDetailsItem>();
		// The pie slices are low, normal and high, in that order, each in its matching text color.
		items.add(new PieDetailsItem(all.getLowCount(), getResources().getColor(R.color.statistics_low_text_color)));
		items.add(new PieDetailsItem(all.getNormalCount(), getResources().getColor(R.color.statistics_normal_text_color)));
		items.add(new PieDetailsItem(all.getHighCount(), getResources().getColor(R.color.statistics_high_text_color)));
		int size = getResources().getDimensionPixelSize(R.dimen.pie_size);
		mIvPie.setImageBitmap(PieUtils.drawPie(getActivity(), size, items, all.getTotalCount(), true, true));
	}

	private String glucose(double mgdl) {
		// Converts a mg/dL figure into the unit read in init.
		return String.valueOf(MedicalRecordUtils.getGlucoseValue((float) mgdl, mUnit, getResources()));
	}

	/** The period checked in a rg_days group: 30, 14 or else 7 days. */
	static ScaleDay scaleDay(RadioGroup days) {
		int checked = days.getCheckedRadioButtonId();
		// Any other id, including -1 when nothing is checked, gives seven days.
		return checked == R.id.rb_day_30 ? ScaleDay.Thirdty : checked == R.id.rb_day_14 ? ScaleDay.Foruteen : ScaleDay.Seven;
	}

	static boolean isDemo(Fragment f) {
		return Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(f.getActivity(), "DEMO_MODE", false).toString());
	}

	/** A service on this application's database (the shared newInstance keeps the first one it was given). */
	static AnalysisService getAnalysisService(Fragment f) {
		// A new service is built on each call, on the database that DbHelper opens.
		return new AnalysisService(DbHelper.getDbHelper(f.getActivity()).openDb(), isDemo(f));
	}

	/**
	 * Adds one row of layout statistics_row: the title, the total, low, normal and high counts,
	 * and the given average, highest and lowest ("--" when there are no readings). A null vo adds
	 * the header row.
	 */
	static void addRow(Fragment f, ViewGroup rows, String title, BGStatisticsChartVO vo, String avg, String highest,
			String lowest) {
		View row = LayoutInflater.from(f.getActivity()).inflate(R.layout.statistics_row, rows, false);
		// none holds only for a real row with no readings. Its counts still show 0, but the
		// average, highest and lowest show "--".
		boolean none = vo != null && vo.getTotalCount() == 0;
		setText(row, R.id.tv_title, vo == null ? "" : title);
		setText(row, R.id.tv_total, vo == null ? f.getString(R.string.total) : String.valueOf(vo.getTotalCount()));
		setText(row, R.id.tv_low, vo == null ? f.getString(R.string.low) : String.valueOf(vo.getLowCount()));
		setText(row, R.id.tv_normal, vo == null ? f.getString(R.string.normal) : String.valueOf(vo.getNormalCount()));
		setText(row, R.id.tv_high, vo == null ? f.getString(R.string.high) : String.valueOf(vo.getHighCount()));
		setText(row, R.id.tv_avg, vo == null ? f.getString(R.string.average) : none ? "--" : avg);
		setText(row, R.id.tv_highest, vo == null ? f.getString(R.string.highest) : none ? "--" : highest);
		setText(row, R.id.tv_lowest, vo == null ? f.getString(R.string.lowest) : none ? "--" : lowest);
		rows.addView(row);
	}

	private static void setText(View row, int id, String text) {
		((TextView) row.findViewById(id)).setText(text);
	}
}
