package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.R;

/**
 * The Analysis tab (tag "AnalysisFragment" in the activity): the analysis summary and the
 * screens it pushes, all in the child container R.id.fragment_stack.
 */
public class AnalysisStackFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stack, container, false);
	}
}
