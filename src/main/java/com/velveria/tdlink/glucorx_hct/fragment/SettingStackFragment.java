/*
 * Hosts the settings flow as a stack: its layout supplies the R.id.fragment_stack container, and
 * on first creation it adds SettingFragment there under SettingFragment.TAG; that fragment later
 * pushes its child screens into the same container.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.R;

public class SettingStackFragment extends Fragment {
	public static final String TAG = SettingStackFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stack made again from saved state, as after a rotation, gets its screens back from it.
		if (savedInstanceState == null) {
			// The first screen is not put on the back stack, so it stays as the base that pushed
			// screens return to.
			Fragment newFragment = SettingFragment.newInstance();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.fragment_stack, newFragment, SettingFragment.TAG);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stack, container, false);
        return view;
    }
}
