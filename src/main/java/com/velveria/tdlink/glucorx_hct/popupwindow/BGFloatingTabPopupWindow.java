/*
 * Floating tab for the blood-glucose analysis screen. It looks up the analysis fragment by tab tag
 * in the activity, then BGAnalysisPager by its tag in that fragment's child manager, and passes it
 * the selected page index. If either fragment is missing, nothing happens.
 */
package com.velveria.tdlink.glucorx_hct.popupwindow;

import android.app.Activity;
import android.view.View;

import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.fragment.AnalysisStackFragment;
import com.velveria.tdlink.glucorx_hct.fragment.BGAnalysisPager;

public class BGFloatingTabPopupWindow extends BaseFloatingTabPopupWindow {
	public BGFloatingTabPopupWindow(View anchor, Activity activity) {
		super(anchor, activity);
	}

    protected void onCheckChangedProc(int idx) {
        // mActivity must be a MainActivity, and the tagged fragment an AnalysisStackFragment, or
        // the casts throw.
        AnalysisStackFragment fragment = (AnalysisStackFragment) ((MainActivity) mActivity).getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ANALYSIS);
        if (fragment != null) {
            BGAnalysisPager sub_fragment = (BGAnalysisPager) fragment.getChildFragmentManager().findFragmentByTag(BGAnalysisPager.TAG);
            if (sub_fragment != null) {
                sub_fragment.changeDataPage(idx);
            }
        }
    }
}
