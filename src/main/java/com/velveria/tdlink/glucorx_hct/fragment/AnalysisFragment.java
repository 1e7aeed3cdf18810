/*
 * Shows one measurement record in detail. On each start it resets the views and picks a record: a
 * QC record held in MeasureObj.qcBgRecord takes precedence over the first BG or KT record from
 * DataService. It then fills the title, value, unit, colour, slot icon and QC badge from the map
 * getParams builds. For BG readings it also looks up a HEMATOCRIT record stored just before it and
 * may show a blinking ketone hint. Note edits are saved through DataService when the notes field
 * loses focus, and taps on the summary tiles push the matching analysis screen onto the parent
 * fragment's stack.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.UaUnit;
import com.velveria.tdlink.glucorx_hct.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.obj.MeasureObj;
import com.velveria.tdlink.glucorx_hct.service.DataService;
import com.velveria.tdlink.glucorx_hct.util.DateUtils;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.MathUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.glucorx_hct.view.KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;
import com.velveria.tdlink.glucorx_hct.widget.edittext.LinedEditText;
import com.velveria.tdlink.glucorx_hct.widget.edittext.LinedEditText.LinedEditTextListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisFragment extends Fragment {
	public static final String TAG = AnalysisFragment.class.getSimpleName();
	
	/**
	 * Assigned in onCreateView and used as the Context for unit and target preferences in init and
	 * getParams.
	 */
	private MainActivity mActivity;
	
	private TextView mTvDate;
	
	private ImageView mIvSlot;
	private TextView mTvQc;
	
	private TextView mTvBgTitle;
	private TextView mTvBg;
	private TextView mTvBgUnit;
	private LinearLayout mLlHba1c;
	private TextView mTvKetone;
	private ImageButton mIbKetone;
	
	private TextView mTvHct;
	private TextView mTvHctUnit;
	
	private TextView mTvHb;
	private TextView mTvHbUnit;
	
	private LinedEditText mNotes;
	
	private RelativeLayout mRlBg;
	private RelativeLayout mRlHct;
	private RelativeLayout mRlHb;
	
	private KeyboardAwareRelativeLayout mRoot;
	
	private Dialog mHelpDlg;
	
	/**
	 * Record currently shown. It is null when no record was found; notes then stay disabled and
	 * the BG tile opens BGAnalysisPager.
	 */
	private MedicalRecordVO mVo;
	
	/**
	 * Units are read from preferences at the top of init, before getParams runs, because getParams
	 * picks unit labels and conversions from them.
	 */
	private GlucoseUnit mUnit;
	private GlucoseUnit mCholUnit;
	private UaUnit mUaUnit;
	
	private DataService mDataService;
	
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private boolean mIsDemo;
	
	/**
	 * Last note text known to be stored. The focus listener writes to the database only when the
	 * field differs from it, and init resets it on each start.
	 */
	private String strNotes;
	
	public static AnalysisFragment newInstance() {
		AnalysisFragment f = new AnalysisFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.analysis, container, false);
		
		// Order matters: setInstance creates mDataService, and findViews must fill the view fields
		// before setListeners attaches to them.
		setInstance();
		findViews(view);
		setListeners();
		
		// init, which runs later in onStart, is the first method to read mActivity.
		mActivity = ((MainActivity) getActivity());
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning from a pushed analysis screen re-reads the latest
		// record and settings.
		init();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The ketone help dialog is dismissed so it does not outlive the stopped fragment.
		// Clearing the reference means a later tap creates a fresh dialog.
		if (mHelpDlg != null) {
			mHelpDlg.dismiss();
			mHelpDlg = null;
		}
		
		// Stops the twinkle animation that init may have started for a high BG reading.
		mTvKetone.clearAnimation();
		
		// Dropping focus fires mNotesOnFocusChangeListener, which saves any unsaved note text
		// before the fragment stops.
		mNotes.clearFocus();
	}

	private void setInstance() {
		// Demo mode comes from the DEMO_MODE preference and defaults to false. The DataService
		// below and the record queries in this class are given this flag.
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		
		mDbHelper = DbHelper.getDbHelper(getActivity());
		// The database is opened on each view creation, and the DataService below wraps this
		// handle.
		mDb = mDbHelper.openDb();
		
		mDataService = DataService.newInstance(mDb, mIsDemo);
	}

	private void findViews(View view) {
		mRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
		
		mTvKetone = (TextView) view.findViewById(R.id.tv_ketone);
		mIbKetone = (ImageButton) view.findViewById(R.id.ib_ketone);
		
		mNotes = (LinedEditText) view.findViewById(R.id.lv_notes);
		
		mRlBg = (RelativeLayout) view.findViewById(R.id.rl_bg);
		mLlHba1c = (LinearLayout) view.findViewById(R.id.ll_hba1c);
		mRlHct = (RelativeLayout) view.findViewById(R.id.rl_hct);
		mRlHb = (RelativeLayout) view.findViewById(R.id.rl_hb);
		
		mTvDate = (TextView) view.findViewById(R.id.tv_date);
		mIvSlot = (ImageView) view.findViewById(R.id.iv_slot);
		mTvQc = (TextView) view.findViewById(R.id.tv_qc);
		mTvBgTitle = (TextView) view.findViewById(R.id.tv_bg_title);
		mTvBg = (TextView) view.findViewById(R.id.tv_bg);
		mTvBgUnit = (TextView) view.findViewById(R.id.tv_bg_unit);
		
		mTvHct = (TextView) view.findViewById(R.id.tv_hct);
		mTvHctUnit = (TextView) view.findViewById(R.id.tv_hct_unit);
		
		mTvHb = (TextView) view.findViewById(R.id.tv_hb);
		mTvHbUnit = (TextView) view.findViewById(R.id.tv_hb_unit);
	}

	private void setListeners() {
		mRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		
		mTvKetone.setOnClickListener(mOnClickListener);
		mIbKetone.setOnClickListener(mOnClickListener);
		
		mNotes.setOnFocusChangeListener(mNotesOnFocusChangeListener);
		mNotes.setOnEditTextImeBackListener(mNotesLinedEditTextListener);
		
		mRlBg.setOnClickListener(mOnClickListener);
		mLlHba1c.setOnClickListener(mOnClickListener);
		mRlHct.setOnClickListener(mOnClickListener);
		mRlHb.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Removes itself on the first global layout pass and does nothing else, so it fires at most
	 * once per registration.
	 */
	private OnGlobalLayoutListener mGlobalLayoutListener = new OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			ViewTreeObserver obs = mRoot.getViewTreeObserver();
			
			obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }
	};
	
	private OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener = new OnKeyboardStateChangedListener() {
		@Override
		public void onKeyboardStateChanged(int state) {
			// Hiding the soft keyboard ends note editing; through the focus listener this also
			// saves the text.
			switch (state) {
			case KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE:
				mNotes.clearFocus();
				break;
			}
		}
	};
	
	private OnFocusChangeListener mNotesOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On focus loss the keypad is hidden before the save check below.
			if (!hasFocus) {
				GuiUtils.setKeypadVisibility(getActivity(), mNotes, View.INVISIBLE);
				((EditText) v).clearFocus();
			}
			
			// This check runs on focus gain as well as loss. It writes only when the text changed
			// since init or the last save, so an unchanged field causes no database update.
			if (!strNotes.equals(mNotes.getText().toString())) {
				strNotes = mNotes.getText().toString();
				
				boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
				// The stored record is re-read by the shown record's id and the new note is
				// applied to that copy. The field is enabled only when init found a record, so mVo
				// is set here.
				MedicalRecord medicalRecord = mDataService.findMedicalRecordByMedicalRecordId(mVo.getMedicalRecordId(), isDemo);
				medicalRecord.setContent(strNotes);
				
				mDataService.updateNote(medicalRecord, isDemo);
				
				// A record with status 1 moves to status 2 after its note is edited; any other
				// status is left unchanged.
				if (medicalRecord.getRecStatus() == 1) {
					medicalRecord.setRecStatus(2);
					mDataService.updateMedicalRecordRecStatus(medicalRecord, isDemo);
				}
			}
		}
	};
	
	private LinedEditTextListener mNotesLinedEditTextListener = new LinedEditTextListener() {
		@Override
		public void onImeBack(LinedEditText ctrl, String text) {
			// The IME back key ends editing the same way hiding the keyboard does.
			mNotes.clearFocus();
		}
	};
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment frag = null;
			String tag = "";
			
			switch (v.getId()) {
			case R.id.tv_ketone:
			case R.id.ib_ketone:
				// The dialog is kept in mHelpDlg so onStop can dismiss it. Its button dismisses it
				// and clears the reference.
				mHelpDlg = GuiUtils.showBigConfirmDialog(getActivity(), false, null, getString(R.string.ketone_help),
						new CustomAlertOnClickListener() {
							@Override
							public void onClick(Dialog dialog, View view) {
								if (dialog != null) {
									dialog.dismiss();
									mHelpDlg = null;
								}
							}
						});
				break;
			case R.id.rl_bg:
				// With no record shown, the BG tile falls back to the BG analysis pager.
				if (mVo == null) {
					frag = BGAnalysisPager.newInstance();
					tag = BGAnalysisPager.TAG;
				} else {
					// mVo must be a BGRecordVO or an ExtraBGRecordVO, since anything that is not
					// the first type is cast to the second.
					MeasurementType type = (mVo instanceof BGRecordVO) ? ((BGRecordVO) mVo).getMeasurementType() : ((ExtraBGRecordVO) mVo).getMeasurementType();
					// BG and KT records open the BG pager, while HEMATOCRIT, HB, LACTATE, UA and
					// CHOL records open HCTFragment. Any other type leaves frag null, so the tap
					// does nothing.
					switch (type) {
					case BG:
					case KT:
						frag = BGAnalysisPager.newInstance();
						tag = BGAnalysisPager.TAG;
						break;
					case HEMATOCRIT:
					case HB:
					case LACTATE:
					case UA:
					case CHOL:
						frag = HCTFragment.newInstance();
						tag = "HCTFragment";
						break;
					}
				}
				break;
			case R.id.ll_hba1c:
				frag = HBA1CPager.newInstance();
				tag = HBA1CPager.TAG;
				break;
			case R.id.rl_hct:
			case R.id.rl_hb:
				frag = HCTFragment.newInstance();
				tag = "HCTFragment";
				break;
			}
			
			// The target replaces the content of the parent fragment's fragment_stack container
			// and is added to the back stack, so pressing back returns here. getParentFragment
			// must be non-null, which requires this fragment to be nested.
			if (frag != null) {
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_stack, frag, tag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	};

	/**
	 * Returns the record whose id is one below vo's, but only when it is an ExtraBGRecordVO of
	 * type HEMATOCRIT, and null otherwise. Example: for BG record id 42 it checks record 41.
	 */
	private ExtraBGRecordVO getPairedHctVo(MedicalRecordVO vo) {
		MedicalRecordVO vo2 = mDataService.findMedicalRecordVOByMedicalRecordId(vo.getMedicalRecordId() - 1, mIsDemo);
		if (vo2 instanceof ExtraBGRecordVO) {
			if (((ExtraBGRecordVO) vo2).getMeasurementType() != MeasurementType.HEMATOCRIT)
				vo2 = null;
		} else {
			vo2 = null;
		}
		
		return (ExtraBGRecordVO) vo2;
	}
	
	private void init() {
		mUnit = MedicalRecordUtils.getGlucoseUnitSetting(mActivity);
		mCholUnit = MedicalRecordUtils.getCholUnitSetting(mActivity);
		mUaUnit = MedicalRecordUtils.getUaUnitSetting(mActivity);
		
		mTvBgUnit.setText((mUnit == GlucoseUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l);
		mTvHbUnit.setText((mUnit == GlucoseUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l);
		
		// Everything is reset to the no-record state first, because init runs on each start and
		// values from a previous record would otherwise remain.
		mTvDate.setText("");
		mTvHct.setText(R.string.no_value);
		
		mTvQc.setVisibility(View.GONE);
		
		mIvSlot.setVisibility(View.GONE);
		
		mNotes.setEnabled(false);
		
		mTvKetone.setVisibility(View.GONE);
		mIbKetone.setVisibility(View.GONE);
		
		mVo = null;
		List<MedicalRecordVO> vos = mDataService.findMedicalRecordByMeasureType(null, mIsDemo);
		if (vos != null) {
			// Takes the first record, in the order returned, that is a BGRecordVO or an
			// ExtraBGRecordVO of type KT. Every other ExtraBGRecordVO, HEMATOCRIT included, is
			// skipped.
			for (MedicalRecordVO vo : vos) {
				if (vo instanceof ExtraBGRecordVO) {
					if (((ExtraBGRecordVO) vo).getMeasurementType() == MeasurementType.HEMATOCRIT ||
							((ExtraBGRecordVO) vo).getMeasurementType() != MeasurementType.KT) {
						continue;
					}
				}
				mVo = vo;
				break;
			}
		}
		
		strNotes = "";
		
		mNotes.setText(strNotes);
		
		MeasurementType qcVoType = null;
		// A QC record in MeasureObj.qcBgRecord replaces the record chosen above whenever it
		// reports a measurement type.
		if (MeasureObj.qcBgRecord != null)
			qcVoType = (MeasureObj.qcBgRecord instanceof BGRecordVO)
				? ((BGRecordVO) MeasureObj.qcBgRecord).getMeasurementType() : ((ExtraBGRecordVO) MeasureObj.qcBgRecord).getMeasurementType();
		if (qcVoType != null)
			mVo = MeasureObj.qcBgRecord;
		
		if (mVo != null) {
			mTvDate.setText(DateUtils.getDateString(getActivity(), getResources().getConfiguration().locale, mVo.getMeasureDate(), true, false));
			
			// Notes stay disabled while a QC record is shown, so QC results cannot be annotated
			// here.
			if (MeasureObj.qcBgRecord == null) {
				mNotes.setEnabled(true);
			}
			
			strNotes = mVo.getContent();
			if (strNotes == null)
				strNotes = "";
			
			mNotes.setText(strNotes);
			
			MeasurementType type = (mVo instanceof BGRecordVO) ? ((BGRecordVO) mVo).getMeasurementType() : ((ExtraBGRecordVO) mVo).getMeasurementType();
			
			String strHctValue = "";
			
			// getParams returns every entry as an Object keyed by name, and each is parsed back
			// through toString, so these keys must match the ones put in getParams.
			Map<String, Object> map = getParams(mVo);
			
			int res_tv_unit = Integer.valueOf(map.get("res_tv_unit").toString());
			String strTitle = map.get("strTitle").toString();
			String strValue = map.get("strValue").toString();
			int res_slot = Integer.valueOf(map.get("res_slot").toString());
			int res_value_color = Integer.valueOf(map.get("res_value_color").toString());
			boolean isQC = Boolean.valueOf(map.get("isQC").toString());
			float value = Float.valueOf(map.get("value").toString());
			
			// Any QC record from MeasureObj forces the QC badge, even when its own type is not QC.
			if (MeasureObj.qcBgRecord != null)
				isQC = true;
			
			// For BG, value holds the mmol-converted glucose from getParams, so the ketone
			// threshold of 15 applies to that converted number.
			if (type == MeasurementType.BG) {
				if (value >= 15) {
					mTvKetone.setVisibility(View.VISIBLE);
					mIbKetone.setVisibility(View.VISIBLE);
					
					Animation anim = AnimationUtils.loadAnimation(mTvKetone.getContext(), R.anim.twinkle);
					mTvKetone.startAnimation(anim);
				}
				
				ExtraBGRecordVO vo2 = getPairedHctVo(mVo);
				// The paired HCT value is shown only when it is positive and not marked Invalid.
				// Otherwise the HCT tile keeps the no-value text set at the start.
				if (vo2 != null && vo2.getValue() > 0 && vo2.getValueState() != ValueState.Invalid) {
					Map<String, Object> map2 = getParams(vo2);
					strHctValue = map2.get("strValue").toString();
				}
			}
			
			mTvBgTitle.setText(strTitle);
			mTvBg.setText(strValue);
			
			// Zero means getParams chose no colour, as for HEMATOCRIT or an in-range HB reading.
			// The text then keeps whatever colour it already had.
			if (res_value_color != 0)
				mTvBg.setTextColor(getResources().getColor(res_value_color));
			
			mTvBgUnit.setText(res_tv_unit);
			
			// Only AC and PC BG readings get a slot icon.
			if (res_slot != 0) {
				mIvSlot.setImageResource(res_slot);
				mIvSlot.setVisibility(View.VISIBLE);
			}
			
			if (isQC)
				mTvQc.setVisibility(View.VISIBLE);
			
			if (strHctValue.length() > 0)
				mTvHct.setText(strHctValue);
		}
		
		// The HB tile is hidden on every start, after all other fields are filled.
		mRlHb.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the display parameters for one record: title, unit string id, display text, slot icon
	 * id, colour id (0 for none), QC flag and a numeric value. For BG, KT and LACTATE the returned
	 * value is the mmol-converted figure; for the other types it is the stored value. An unlisted
	 * type returns the defaults.
	 */
	private Map<String, Object> getParams(MedicalRecordVO vo) {
		String strTitle = "";
		int res_tv_unit = 0;
		int res_slot = 0;
		int res_value_color = 0;
		boolean isQC = false;
		String strValue = "";
		float value = 0.0f;
		
		MeasurementType type = (vo instanceof BGRecordVO) ? ((BGRecordVO) vo).getMeasurementType() : ((ExtraBGRecordVO) vo).getMeasurementType();
		
		switch (type) {
		case BG:
			strTitle = getString(R.string.bg);
			
			if (mUnit == GlucoseUnit.mgdL)
				res_tv_unit = R.string.mg_dl;
			else
				res_tv_unit = R.string.mmol_l;
			
			// The raw glucose feeds convertMgdlToMmol. The high and low limits below test the raw
			// figure, while the target ranges test the converted one.
			value = (float) ((BGRecordVO) vo).getGlucose();
			float mmolValue = (float) MedicalRecordUtils.convertMgdlToMmol(value);
			strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(value, mUnit, getResources()));
			
			res_value_color = R.color.statistics_normal_text_color;
			// Above 600 or below 20 the number is replaced by the high or low text. Example: a raw
			// reading of 650 shows the high text in the high colour, unless the target check below
			// changes the colour.
			if (value > 600) {
				strValue = getString(R.string.record_high);
				res_value_color = R.color.statistics_high_text_color;
			} else if (value < 20) {
				strValue = getString(R.string.record_low);
				res_value_color = R.color.statistics_low_text_color;
			}
			
			if (((BGRecordVO) vo).getType1() == BloodGlucoseType.QC)
				isQC = true;
			
			// Targets are compared with mmolValue. The AC pair is read up front, and PC and
			// General reload their own pairs. A slot that is none of the three keeps the colour
			// from the limit check above.
			float valueLowF = HealthTargetFragment.getValueByPref(mActivity, "AC_LOW_POS", PreferenceDefaultValue.AC_LOW_POS);
			float valueHighF = HealthTargetFragment.getValueByPref(mActivity, "AC_HIGH_POS", PreferenceDefaultValue.AC_HIGH_POS);
			if (((BGRecordVO) vo).getSlot() == BloodGlucoseType.AC) {
				res_slot = R.drawable.ic_ac_white;
				if (mmolValue > valueHighF)
					res_value_color = R.color.statistics_high_text_color;
				else if (mmolValue < valueLowF)
					res_value_color = R.color.statistics_low_text_color;
			} else if (((BGRecordVO) vo).getSlot() == BloodGlucoseType.PC) {
				res_slot = R.drawable.ic_pc_white;
				valueLowF = HealthTargetFragment.getValueByPref(mActivity, "PC_LOW_POS", PreferenceDefaultValue.PC_LOW_POS);
				valueHighF = HealthTargetFragment.getValueByPref(mActivity, "PC_HIGH_POS", PreferenceDefaultValue.PC_HIGH_POS);
				if (mmolValue > valueHighF)
					res_value_color = R.color.statistics_high_text_color;
				else if (mmolValue < valueLowF)
					res_value_color = R.color.statistics_low_text_color;
			} else if (((BGRecordVO) vo).getSlot() == BloodGlucoseType.General) {
				valueLowF = HealthTargetFragment.getValueByPref(mActivity, "GEN_LOW_POS", PreferenceDefaultValue.GEN_LOW_POS);
				valueHighF = HealthTargetFragment.getValueByPref(mActivity, "GEN_HIGH_POS", PreferenceDefaultValue.GEN_HIGH_POS);
				if (mmolValue > valueHighF)
					res_value_color = R.color.statistics_high_text_color;
				else if (mmolValue < valueLowF)
					res_value_color = R.color.statistics_low_text_color;
			}
			
			// The converted value is returned so init's ketone threshold compares against it.
			value = mmolValue;
			break;
		case HEMATOCRIT:
			strTitle = getString(R.string.hct);
			res_tv_unit = R.string.po;
			
			value = (float) ((ExtraBGRecordVO) vo).getValue();
			strValue = MathUtils.convertValueToString(value, "###");
			break;
		case HB:
			strTitle = getString(R.string.hb);
			res_tv_unit = R.string.g_dl;
			
			value = (float)((ExtraBGRecordVO) vo).getValue();
			strValue = MathUtils .convertValueToString(value, "#0.0");
			// HB limits come straight from preferences and are compared with the stored value. The
			// casts require those preferences to hold Floats.
			valueLowF = (Float)SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "HB_LOW", PreferenceDefaultValue.HB_LOW);
			valueHighF = (Float)SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "HB_HIGH", PreferenceDefaultValue.HB_HIGH);
			
			if (value > valueHighF)
				res_value_color = R.color.statistics_high_text_color;
			else if (value < valueLowF)
				res_value_color = R.color.statistics_low_text_color;
			break;
		case KT:
			strTitle = getString(R.string.kt);
			res_tv_unit = R.string.mmol_l;

			value = (float) ((ExtraBGRecordVO) vo).getValue();
			// The display text is built from the raw value. The value is then converted, and the 8
			// and 0.1 limits apply to the converted figure.
			strValue = MedicalRecordUtils.getKetoneValue(value, getResources());
			value = (float) MedicalRecordUtils.convertKetoneMgdlToMmol(value);
			
			if (value > 8) {
				strValue = getString(R.string.record_high);
			} else if (value < 0.1f) {
				strValue = getString(R.string.record_low);
			}
			
			valueLowF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
					"KT_LOW",
					PreferenceDefaultValue.KT_LOW);
			valueHighF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
					"KT_HIGH",
					PreferenceDefaultValue.KT_HIGH);
			// Unlike the other extra types, KT always gets a colour, because the final else covers
			// the in-range case.
			if (value > valueHighF) {
				res_value_color = R.color.kt_high; // high
			} else if (value < valueLowF) {
				res_value_color = R.color.kt_normal; // low
			} else {
				res_value_color = R.color.kt_low; // normal
			}
			break;
		case LACTATE:
			strTitle = getString(R.string.lactate);
			res_tv_unit = R.string.mmol_l;
			
			value = (float) ((ExtraBGRecordVO)vo).getValue();
			strValue = MedicalRecordUtils.getLacValue(value, getResources());
			// As with KT, the 23 and 0.3 limits and LACTATE_HIGH apply to the converted value, and
			// only a high colour is ever set.
			value = (float) MedicalRecordUtils.convertLacMgdlToMmol(value);
			
			if (value > 23.0f) {
				strValue = getString(R.string.record_high);
			} else if (value < 0.3f) {
				strValue = getString(R.string.record_low);
			}

			valueHighF = (Float)SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "LACTATE_HIGH", PreferenceDefaultValue.LACTATE_HIGH);
			if (value > valueHighF)
				res_value_color = R.color.statistics_high_text_color;
			break;
		case UA:
			strTitle = getString(R.string.ua);
			if (mUaUnit == UaUnit.mgdL)
				res_tv_unit = R.string.mg_dl;
			else
				res_tv_unit = R.string.µmol_l;

			value = (float) ((ExtraBGRecordVO)vo).getValue();
			strValue = String.valueOf(MedicalRecordUtils.getUaValue(value, mUaUnit, getResources()));

			// The 20 and 3 limits test the stored value, not the unit-converted display text.
			// UA_HIGH below can then raise the colour to high but never clears a low colour.
			if (value > 20) {
				strValue = getString(R.string.record_high);
				res_value_color = R.color.statistics_high_text_color;
			} else if (value < 3) {
				strValue = getString(R.string.record_low);
				res_value_color = R.color.statistics_low_text_color;
			}
			
			valueHighF = (Float)SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "UA_HIGH", PreferenceDefaultValue.UA_HIGH);
			if (value > valueHighF)
				res_value_color = R.color.statistics_high_text_color;
			break;
		case CHOL:
			strTitle = getString(R.string.chol);
			
			if (mCholUnit == GlucoseUnit.mgdL)
				res_tv_unit = R.string.mg_dl;
			else
				res_tv_unit = R.string.mmol_l;
			
			value = (float) ((ExtraBGRecordVO)vo).getValue();
			strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(value, mCholUnit, getResources()));
			
			// Out-of-range cholesterol changes only the text; the colour is set solely by the
			// CHOL_HIGH comparison below.
			if (value > 500) {
				strValue = getString(R.string.record_high);
			} else if (value < 100) {
				strValue = getString(R.string.record_low);
			}
			
			valueHighF = (Float)SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "CHOL_HIGH", PreferenceDefaultValue.CHOL_HIGH);
			if (value > valueHighF)
				res_value_color = R.color.statistics_high_text_color;
			break;
		}
		
		// Boxed values are stored here, and init reads each one back through toString and parsing.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("strTitle", strTitle);
		map.put("res_tv_unit", res_tv_unit);
		map.put("strValue", strValue);
		map.put("res_slot", res_slot);
		map.put("isQC", isQC);
		map.put("res_value_color", res_value_color);
		map.put("value", value);
		
		return map;
	}
}
