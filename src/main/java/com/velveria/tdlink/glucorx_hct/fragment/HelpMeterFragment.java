package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.R;

/**
 * First-run help on pairing a meter. It shows the given layout until its OK button is tapped,
 * then tells the listener, which goes on with the meter setup.
 */
public class HelpMeterFragment extends DialogFragment {

	public interface onFinishListener {
		void onFinished();
	}

	private onFinishListener mListener;

	public static HelpMeterFragment newInstance(onFinishListener listener, int layoutResId) {
		HelpMeterFragment fragment = new HelpMeterFragment();
		fragment.mListener = listener;
		Bundle args = new Bundle();
		args.putInt("LAYOUT_RES_ID", layoutResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getArguments().getInt("LAYOUT_RES_ID"), container, false);
		view.findViewById(R.id.btn_help_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onFinished();
				}
			}
		});
		return view;
	}
}
