/*
 * Shows a full-screen waiting dialog with a message line and a progress bar, whose text can be
 * changed later through updateMsg. msg and tag are plain fields set by newInstance, not arguments,
 * so they are null in a dialog the system makes again.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.R;

public class DataProcessing extends FullScreenDialogFragmentBase {

	public String tag;

	private String msg;

	private TextView mTvDesc;

	private ProgressBar mPb;

	public static DataProcessing newInstance(String msg, String tag) {
		DataProcessing f = new DataProcessing();
		f.msg = msg;
		f.tag = tag;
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
		View view = inflater.inflate(R.layout.data_processing, container, false);
		findViews(view);
		init();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	private void findViews(View view) {
		mPb = (ProgressBar)view.findViewById(R.id.pb);
		mTvDesc = (TextView) view.findViewById(R.id.tv_desc);

	}

	private void init() {

		// A null or empty message keeps the text from the layout.
		if (!TextUtils.isEmpty(msg)) {
			mTvDesc.setText(msg);
		}
		mPb.setIndeterminate(false);
		mPb.setProgressDrawable(this.getResources().getDrawable(R.anim.progress));
		mPb.setIndeterminateDrawable(this.getResources().getDrawable(R.anim.progress));
		mPb.setMinimumHeight(20);
		mPb.setVisibility(View.VISIBLE);
	}


	/**
	 * Must be called after onCreateView, since mTvDesc is set there; msg is stored either way. An
	 * empty message leaves the shown text as it was.
	 */
	public void updateMsg(String msg) {
		this.msg = msg;
		if (!TextUtils.isEmpty(msg)) {
			mTvDesc.setText(msg);
		} 
	}


}
