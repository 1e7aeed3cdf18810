package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stack made again from saved state, as after a rotation, gets its screens back from it.
		if (savedInstanceState == null) {
			// The summary is added without a back-stack entry, so back never removes it.
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.fragment_stack, AnalysisFragment.newInstance(), AnalysisFragment.TAG);
			ft.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stack, container, false);
	}
}
