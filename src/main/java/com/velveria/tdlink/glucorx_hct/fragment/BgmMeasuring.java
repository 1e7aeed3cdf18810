/*
 * Shows a full-screen measuring dialog with a moving finger image, a picture of the test strip and
 * a row of toggle buttons, and reports the measurement type the user picks to an onTypeChanged
 * handler. newInstance stores the strip type and code number, onCreate reads them back, and
 * onCreateView finds the views, hooks up the toggles and runs init, which sets the picture and
 * visible toggles and sends General once. All five toggles share one listener that leaves only the
 * pressed toggle checked and ignores its own nested calls. onStart starts the finger animation and
 * onStop cancels it.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.R;

public class BgmMeasuring extends FullScreenDialogFragmentBase {
	/**
	 * Decides in init which strip picture is shown and which toggles are made visible.
	 */
	private PCLinkLibraryEnum.BloodGlucoseType mStripType;
	/**
	 * Code number; for General strips init picks the strip picture from the range it falls in.
	 */
	private int codeNo;
	private boolean mAutoQC;
	/**
	 * Receives the type from init and from the toggle listener; every call to it is behind a null
	 * check.
	 */
	private onTypeChanged mHandler;
	private ImageView mIvFinger;
	private ImageView mIvStrip;
	private ToggleButton mTbAc;
	private ToggleButton mTbPc;
	private ToggleButton mTbNight;
	private ToggleButton mTbSleep;
	private ToggleButton mTbQc;
	/**
	 * True while the listener is running, so the setChecked calls it makes, which fire the same
	 * listener again, return at once instead of recursing.
	 */
	private boolean runOnCheckedChangeListener;

	/**
	 * The strip type and code go into the arguments, so a dialog the system makes again, as after a
	 * rotation, has them too. mHandler can't: it is null in such a dialog, which then reports no
	 * change.
	 */
	public static BgmMeasuring newInstance(
			PCLinkLibraryEnum.BloodGlucoseType stripType, int codeNo,
			boolean autoQC, onTypeChanged handler) {
		BgmMeasuring f = new BgmMeasuring();
		Bundle args = new Bundle();
		args.putSerializable("STRIP_TYPE", stripType);
		args.putInt("CODE_NO", codeNo);
		f.setArguments(args);
		f.mAutoQC = autoQC;
		f.mHandler = handler;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments that newInstance puts in; a BgmMeasuring made without them has no
		// STRIP_TYPE or CODE_NO to read.
		mStripType = (PCLinkLibraryEnum.BloodGlucoseType) getArguments().getSerializable("STRIP_TYPE");
		codeNo = getArguments().getInt("CODE_NO");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.bgm_measuring, container, false);
		// findViews must come first, since setListeners and init use the fields it fills.
		findViews(view);
		setListeners();
		init();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Moves the finger image up by 150 pixels over two seconds, then starts again from its
		// place, without end.
		TranslateAnimation am = new TranslateAnimation(0, 0, 0, -150);
		am.setDuration(2000);
		am.setRepeatCount(Animation.INFINITE);
		mIvFinger.startAnimation(am);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancels the endless animation so it does not keep running while the dialog is stopped;
		// onStart builds a new one each time.
		if (mIvFinger.getAnimation() != null) {
			mIvFinger.getAnimation().cancel();
		}
	}

	private void findViews(View v) {
		mIvFinger = (ImageView) v.findViewById(R.id.iv_finger);
		mIvStrip = (ImageView) v.findViewById(R.id.iv_strip);
		mTbAc = (ToggleButton) v.findViewById(R.id.tb_ac);
		mTbPc = (ToggleButton) v.findViewById(R.id.tb_pc);
		mTbNight = (ToggleButton) v.findViewById(R.id.tb_night);
		mTbSleep = (ToggleButton) v.findViewById(R.id.tb_sleep);
		mTbQc = (ToggleButton) v.findViewById(R.id.tb_qc);

	}

	private void setListeners() {
		mTbAc.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mTbPc.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mTbNight.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mTbSleep.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mTbQc.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Re-entry guard: the unchecking and rechecking below fire this listener for each
			// changed button, and those nested calls must do nothing.
			if (!runOnCheckedChangeListener) {
				runOnCheckedChangeListener = true;
				// Stays General when a toggle was just unchecked, so clearing the selection
				// reports General.
				PCLinkLibraryEnum.BloodGlucoseType type = PCLinkLibraryEnum.BloodGlucoseType.General;
				// Unchecks every toggle, the pressed one too, then checks only the pressed one
				// again. Example: with AC on, pressing PC unchecks AC and PC, rechecks PC and
				// reports PC.
				if (isChecked) {
					if (mTbAc.isChecked()) {
						mTbAc.setChecked(false);
					}
					if (mTbPc.isChecked()) {
						mTbPc.setChecked(false);
					}
					if (mTbNight.isChecked()) {
						mTbNight.setChecked(false);
					}
					if (mTbSleep.isChecked()) {
						mTbSleep.setChecked(false);
					}
					if (mTbQc.isChecked()) {
						mTbQc.setChecked(false);
					}
					ToggleButton tb = null;
					switch (buttonView.getId()) {
					case R.id.tb_ac: {
						type = PCLinkLibraryEnum.BloodGlucoseType.AC;
						tb = mTbAc;
						break;
					}
					case R.id.tb_pc: {
						type = PCLinkLibraryEnum.BloodGlucoseType.PC;
						tb = mTbPc;
						break;
					}
					case R.id.tb_night: {
						type = PCLinkLibraryEnum.BloodGlucoseType.PC;
						tb = mTbNight;
						break;
					}
					case R.id.tb_sleep: {
						type = PCLinkLibraryEnum.BloodGlucoseType.PC;
						tb = mTbSleep;
						break;
					}
					case R.id.tb_qc: {
						type = PCLinkLibraryEnum.BloodGlucoseType.QC;
						tb = mTbQc;
						break;
					}
					}
					tb.setChecked(true);

				}
				// Reports once per user change, after all nested changes have been made.
				if (mHandler != null) {
					mHandler.onChanged(type);
				}
				runOnCheckedChangeListener = false;
			}

		}
	};

	private void init() {
		int stripResId = 0;
		switch (mStripType) {
		case General:
			mTbAc.setVisibility(View.VISIBLE);
			mTbPc.setVisibility(View.VISIBLE);
			// Only two code ranges give a General strip a picture, 827 to 837 and 849 to 859; any
			// other code, such as 840, leaves stripResId at 0.
			if (codeNo >= 827 && codeNo <= 837) {
				stripResId = R.drawable.strip_4330a;
			} else if (codeNo >= 849 && codeNo <= 859) {
				stripResId = R.drawable.strip_4333;
			}
			break;
		case KETONE:
			stripResId = R.drawable.td_4631a_318c_661_4631100_001;
			break;
		case UA:
			stripResId = R.drawable.ua_td_4653_gold_strip_color_logo_design;
			break;
		case CHOL:
			mTbQc.setVisibility(View.VISIBLE);
			stripResId = R.drawable.uright_chol_td_4642_color_logo_design661_4642100_001;
			break;
		case LACTATE:
			stripResId = R.drawable.lactate_td_4663_gold_strip_color_logo_design_02;
			break;
		default:
			break;
		}
		// 0 means no picture was chosen, so the image from the layout stays.
		if (stripResId > 0) {
			mIvStrip.setImageResource(stripResId);
		}

		// Sends General before any toggle is pressed, so the handler has a type from the start.
		if (mHandler != null) {
			mHandler.onChanged(PCLinkLibraryEnum.BloodGlucoseType.General);
		}

	}

	/**
	 * Callback for the selected type; it gets General at start and whenever the checked toggle is
	 * cleared.
	 */
	public interface onTypeChanged {
		public void onChanged(PCLinkLibraryEnum.BloodGlucoseType type);
	}
}
