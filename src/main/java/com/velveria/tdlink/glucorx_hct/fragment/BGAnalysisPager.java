/*
 * Blood-glucose analysis screen built on BaseAnalysisPager with two vertically paged fragments,
 * statistics at position 0 and trend at position 1. onCreateView lets the base class build the
 * view, then installs the blood-glucose floating tab popup; setViewPagers attaches the adapter and
 * starts on page 0. The adapter creates each page fragment the first time it is requested and
 * caches it in a field, which lets selectTrendFrag reach the trend page directly.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapterVertical;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.popupwindow.BGFloatingTabPopupWindow;

//统计分析
public class BGAnalysisPager extends BaseAnalysisPager {

	public static String TAG = "BGAnalysisPager";

	private PagerAdapter mPagerAdapter;

	private BGStatisticsFragment mFrag1;
	private BGTrendFragment mFrag2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Built after the base onCreateView has run, since it uses the base class's mLayout.
		sFloatingTabWindows = new BGFloatingTabPopupWindow(mLayout, getActivity());

		return view;
	}

	@Override
	protected void setViewPagers() {

		// The child fragment manager is used because the pages are nested inside this fragment.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		sViewPager.setAdapter(mPagerAdapter);
		sViewPager.setCurrentItem(0);
		// sCurrentPage is kept in step with the pager's starting item.
		sCurrentPage = 0;
	}

	public static BGAnalysisPager newInstance() {
		BGAnalysisPager fragment = new BGAnalysisPager();

		return fragment;
	}

	public void selectTrendFrag() {
		// Moves to index 1, the trend page, and calls selectOverView only if that fragment has
		// already been created.
		changeFloatingTab(1);
		if (mFrag2 != null) {
			mFrag2.selectOverView();
		}
	}

	private class PagerAdapter extends FragmentPagerAdapterVertical {

		private static final String TAG = "PagerAdapter";
		private int mPages = 2;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mPages;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			// Only positions 0 and 1 exist, matching getCount; any other position yields null.
			switch (position) {
			case 0: {
				if (mFrag1 == null)
				{
					mFrag1 = BGStatisticsFragment.newInstance();
				}
				f = mFrag1;
				break;
			}
			case 1: {
				if (mFrag2 == null)
				{
					mFrag2 = BGTrendFragment.newInstance();
				}
				f = mFrag2;
				break;
			}

			default:
				break;
			}

			return f;
		}

	}

}
