/*
 * Shows average glucose, HbA1c and reliability for three monthly windows, this month and the two
 * before it, and lets the user enter or clear a measured HbA1c for a date. onCreateView finds the
 * views, sets the click listener and calls init, which runs the parent's init and then fills the
 * labels from the BG_ave, HbA1c_ave and HbA1c_reliability lists. The input dialog reports back
 * through mDialogResultListener, which changes mHba1cRecords and mHba1cService together and, after
 * a save, calls init again. mHelpHba1cDlg and mInputMeasuredFrag are null while their dialog is
 * closed, so each opens only once at a time.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.glucorx_hct.interfaces.DialogResultListener;
import com.velveria.tdlink.glucorx_hct.model.Hba1c;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

import java.util.Calendar;
import java.util.List;

public class HBA1CFragment extends HBA1CParentFragment {
	public final static String TAG = "HBA1CFragment";

	private ImageButton mBack;
	private ImageButton mIvHelp;
	private TextView mTvBgUnit;
	private TextView mTvHba1cUnit;
	private TextView mTvReliabilityUnit;
	private TextView mTvThisMonthBg;
	private TextView mTvThisMonthHba1c;
	private TextView mTvThisMonthReliability;
	private TextView mTvMonthAgoBg;
	private TextView mTvMonthAgoHba1c;
	private TextView mTvMonthAgoReliability;
	private TextView mTv2MonthAgoBg;
	private TextView mTv2MonthAgoHba1c;
	private TextView mTv2MonthAgoReliability;
	private Button mBtn;
	private Dialog mHelpHba1cDlg;
	private InputMeasuredDialogFragmet mInputMeasuredFrag;

	public static HBA1CFragment newInstance() {
		HBA1CFragment f = new HBA1CFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.bg_hba1c, container, false);
		findViews(view);
		setListeners();
		init();

		return view;
	}

	private DialogResultListener mDialogResultListener = new DialogResultListener() {
		@Override
		public void onFinish(DialogFragment dialog, int res_id, Object... params) {
			// Each result closes the dialog and clears mInputMeasuredFrag, so the input button can
			// open a new one.
			if (dialog != null) {
				dialog.dismiss();
				mInputMeasuredFrag = null;
				switch (res_id) {
				case R.id.btn_cancel: {
					// Cancel with one Calendar removes the record at that exact time from the
					// store and from the list, keeping the two in step; no match (-1) changes
					// nothing.
					if (params.length == 1) {
						Calendar cal = (Calendar) params[0];
						int findIdx = Hba1c.indexOf(mHba1cRecords,
								cal.getTimeInMillis());
						if (findIdx != -1) {
							mHba1cService.deleteRecord(mHba1cRecords
									.get(findIdx).getId());
							mHba1cRecords.remove(findIdx);
						}

					}
					break;
				}
				case R.id.btn_save: {
					// Boolean.valueOf gives true only for the text true, so the record is marked
					// demo (1) or not (0).
					boolean isDemo = Boolean.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(getActivity(),
									"DEMO_MODE", false).toString());
					// params[0] is the value as text and params[1] its date; text that is not a
					// number throws NumberFormatException here.
					float value = Float.valueOf(params[0].toString());
					Hba1c hba1c;
					Calendar cal = (Calendar) params[1];
					List<Float> est_HbA1c = getHbA1c();
					int index = getMonthIdx(cal.getTimeInMillis());
					// The estimate plus the offset is the raw estimate of that window; a window past
					// the list, or without data, gives 0.
					float estimated = (index < est_HbA1c.size()) ? est_HbA1c.get(index) : 0f;
					// initOffset gets the month index, the raw estimate or 0, and the measured
					// value. Example: estimate 6.5 with offset 0.3 passes 6.8.
					initOffset(index, (estimated == 0) ? 0f : (estimated
							+ getHbA1cOffset()), value);
					hba1c = new Hba1c();
					hba1c.setIsDemo(isDemo ? 1 : 0);
					hba1c.setMeasureDateTime(cal.getTimeInMillis());
					hba1c.setValue(value);
					int findIdx = Hba1c.indexOf(mHba1cRecords,
							cal.getTimeInMillis());
					// A record at the same time is replaced and keeps its id; otherwise the new
					// record is inserted and put at index 0 of the list.
					if (findIdx != -1) {
						hba1c.setId(mHba1cRecords.get(findIdx).getId());
						mHba1cService.updateRecordContent(hba1c);
						mHba1cRecords.set(findIdx, hba1c);
					}else{
						mHba1cService.insertRecord(hba1c);
						mHba1cRecords.add(0, hba1c);
					}

					// Runs init so the three months are worked out and shown again with the
					// changed records.
					init();
					break;
				}
				}
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Closes the help dialog when the fragment stops and clears the field so the help button
		// can show it again.
		if (mHelpHba1cDlg != null) {
			mHelpHba1cDlg.dismiss();
			mHelpHba1cDlg = null;
		}
	}

	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		mIvHelp = (ImageButton) view.findViewById(R.id.iv_help);
		mTvBgUnit = (TextView) view.findViewById(R.id.tv_bg_unit);
		mTvHba1cUnit = (TextView) view.findViewById(R.id.tv_hba1c_unit);
		mTvReliabilityUnit = (TextView) view
				.findViewById(R.id.tv_reliability_unit);
		mTvThisMonthBg = (TextView) view.findViewById(R.id.tv_this_moth_bg);
		mTvThisMonthHba1c = (TextView) view.findViewById(R.id.tv_this_month_hba1c);
		mTvThisMonthReliability = (TextView) view
				.findViewById(R.id.tv_this_month_reliability);
		mTvMonthAgoBg = (TextView) view.findViewById(R.id.tv_month_ago_1_bg);
		mTvMonthAgoHba1c = (TextView) view.findViewById(R.id.tv_month_ago_1_hba1c);
		mTvMonthAgoReliability = (TextView) view
				.findViewById(R.id.tv_month_ago_1_reliability);
		mTv2MonthAgoBg = (TextView) view.findViewById(R.id.tv_month_ago_2_bg);
		mTv2MonthAgoHba1c = (TextView) view.findViewById(R.id.tv_month_ago_2_hba1c);
		mTv2MonthAgoReliability = (TextView) view
				.findViewById(R.id.tv_month_ago_2_reliability);
		mBtn = (Button) view.findViewById(R.id.btn_input_measured);
	}

	private void setListeners() {
		mBack.setOnClickListener(mOnClickListener);
		mIvHelp.setOnClickListener(mOnClickListener);
		mBtn.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back: {
				onBackPressed(TDLinkEnum.LeavePageState.Back, null);
				break;
			}
			case R.id.iv_help: {
				// Only one help dialog at a time; its button closes it and clears the field.
				if (mHelpHba1cDlg == null) {
					mHelpHba1cDlg = GuiUtils.showConfirmDialog(getActivity(), false,
							getString(R.string.hba1c_help_title),
							getString(R.string.hba1c_help),
							new CustomAlertOnClickListener() {
								@Override
								public void onClick(Dialog dialog, View view) {
									if (dialog != null) {
										dialog.dismiss();
										mHelpHba1cDlg = null;
									}
								}
							});
				}
				break;
			}
			case R.id.btn_input_measured: {
				// Opens a single input dialog, passing the listener that handles its result and
				// the current records list.
				if (mInputMeasuredFrag == null) {
					mInputMeasuredFrag = InputMeasuredDialogFragmet
							.newInstance(mDialogResultListener, mHba1cRecords);
					mInputMeasuredFrag.show(getFragmentManager(),
							InputMeasuredDialogFragmet.TAG);
				}
				break;
			}
			}
		}
	};

	@Override
	protected void init() {
		super.init();
		// Labels default to the mg_dl and po strings and switch to mmol_l and mol when the
		// matching unit is mmolL; the reliability label always uses po.
		mTvBgUnit.setText("(" + getString(R.string.mg_dl) + ")");
		if (mBGUnit == TDLinkEnum.GlucoseUnit.mmolL)
			mTvBgUnit.setText("(" + getString(R.string.mmol_l) + ")");
		mTvHba1cUnit.setText("(" + getString(R.string.po) + ")");
		if (mHba1cUnit == TDLinkEnum.Hba1cUnit.mmolL)
			mTvHba1cUnit.setText("(" + getString(R.string.mol) + ")");
		mTvReliabilityUnit.setText("(" + getString(R.string.po) + ")");

		displayBGHbA1c();

	}

	private void displayBGHbA1c() {
		// Index 0 is this month, 1 one month ago and 2 two months ago; each list needs at least
		// three entries.
		displayMonth(BG_ave.get(0), HbA1c_ave.get(0),
				HbA1c_reliability.get(0).intValue(), mTvThisMonthBg, mTvThisMonthHba1c,
				mTvThisMonthReliability);
		displayMonth(BG_ave.get(1), HbA1c_ave.get(1),
				HbA1c_reliability.get(1).intValue(), mTvMonthAgoBg, mTvMonthAgoHba1c,
				mTvMonthAgoReliability);
		displayMonth(BG_ave.get(2), HbA1c_ave.get(2),
				HbA1c_reliability.get(2).intValue(), mTv2MonthAgoBg, mTv2MonthAgoHba1c,
				mTv2MonthAgoReliability);
	}

	private void displayMonth(float bgAve, float hba1c_ave,
			int reliability, TextView tvBg, TextView tvHba1c,
			TextView tvReliability) {
		// A value of 0 stands for no data and shows no_value; reliability was cut to a whole
		// number by intValue, so 87.9 shows as 87.
		if (bgAve == 0)
			tvBg.setText(R.string.no_value);
		else
			tvBg.setText(MedicalRecordUtils.getGlucoseValue(bgAve, mBGUnit,
					getResources()));
		if (hba1c_ave == 0)
			tvHba1c.setText(R.string.no_value);
		else
			tvHba1c.setText(MedicalRecordUtils.getHba1cValue(hba1c_ave,
					mHba1cUnit, getResources()));
		if (reliability == 0)
			tvReliability.setText(R.string.no_value);
		else
			tvReliability.setText(String.valueOf(reliability));
	}
}
