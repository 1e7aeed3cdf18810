/*
 * Builds the HbA1c analysis screen as a vertical pager of two child fragments, with the estimate
 * page first and the trend page second. onCreateView lets the base pager build its view, then
 * attaches an HBA1CFloatingTabPopupWindow built from mLayout. setViewPagers installs the adapter
 * on sViewPager and resets both the shown item and sCurrentPage to page 0.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapterVertical;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.popupwindow.HBA1CFloatingTabPopupWindow;

public class HBA1CPager extends BaseAnalysisPager {
    public static String TAG = HBA1CPager.class.getSimpleName();
    private PagerAdapter mPagerAdapter;

    public HBA1CPager() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        sFloatingTabWindows = new HBA1CFloatingTabPopupWindow(mLayout, getActivity());
        return view;
    }

    @Override
    protected void setViewPagers() {
        // The child fragment manager is used because both pages are fragments nested inside this
        // one.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        sViewPager.setAdapter(mPagerAdapter);
        sViewPager.setCurrentItem(0);
        sCurrentPage = 0;
    }

    public static HBA1CPager newInstance() {
        return new HBA1CPager();
    }

    /**
     * Pager adapter holding the HbA1c estimate page and the HbA1c trend page.
     */
    private class PagerAdapter extends FragmentPagerAdapterVertical {
        private static final String TAG = "PagerAdapter";
        /**
         * Must match the cases in getItem, since any position without a case yields null.
         */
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
            switch (position) {
                case 0:
                    f = HBA1CFragment.newInstance();
                    break;
                case 1:
                    f = HBA1CTrendFragment.newInstance();
                    break;
                default:
                    break;
            }

            return f;
        }

    }

}
