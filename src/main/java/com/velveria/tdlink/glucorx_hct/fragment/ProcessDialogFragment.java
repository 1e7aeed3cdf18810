package com.velveria.tdlink.glucorx_hct.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.glucorx_hct.R;

/**
 * A spinner that can't be cancelled, shown while work runs in the background; whoever shows it
 * dismisses it by its tag.
 */
public class ProcessDialogFragment extends DialogFragment {
	public static ProcessDialogFragment newInstance() {
		ProcessDialogFragment fragment = new ProcessDialogFragment();
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.processing));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
