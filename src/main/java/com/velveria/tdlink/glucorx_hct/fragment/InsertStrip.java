package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.R;

/**
 * Full-screen dialog asking for a test strip once the meter on the jack is linked.
 */
public class InsertStrip extends FullScreenDialogFragmentBase {

	public static InsertStrip newInstance() {
		return new InsertStrip();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.insert_strip, container, false);
	}
}
