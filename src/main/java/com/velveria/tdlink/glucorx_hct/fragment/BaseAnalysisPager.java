package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.popupwindow.BaseFloatingTabPopupWindow;
import com.velveria.tdlink.glucorx_hct.view.VerticalViewPager;

/**
 * A vertical two-page pager with the floating statistics/trend tab. The subclass fills the pager
 * in setViewPagers() and creates sFloatingTabWindows on mLayout after super.onCreateView. The
 * tab shows while the pager is shown, follows the page, and closes 3 s after the last touch.
 */
public abstract class BaseAnalysisPager extends Fragment {
    protected static BaseFloatingTabPopupWindow sFloatingTabWindows;
    protected static VerticalViewPager sViewPager;
    protected static int sCurrentPage;

    protected View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.analysis_pager, container, false);
        sViewPager = (VerticalViewPager) mLayout.findViewById(R.id.view_pager);
        sViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                changeFloatingTab(position);
            }
        });
        sViewPager.setOnTouchWatcher(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showFloatingTab();
                return false;
            }
        });
        setViewPagers();
        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    showFloatingTab();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sFloatingTabWindows != null) {
            sFloatingTabWindows.dismiss();
        }
    }

    protected abstract void setViewPagers();

    /** Shows the tab on the current page, or restarts its 3 s timer if it shows already. */
    private void showFloatingTab() {
        if (sFloatingTabWindows == null || mLayout.getWindowToken() == null) {
            return;
        }
        if (sFloatingTabWindows.isShowing()) {
            sFloatingTabWindows.resetFloatingTabTimer();
        } else {
            sFloatingTabWindows.showFloatingTab();
            sFloatingTabWindows.checkedDataPresentationItem(sCurrentPage);
        }
    }

    /** Moves the tab and the pager to page idx. */
    protected void changeFloatingTab(int idx) {
        if (sFloatingTabWindows != null) {
            sFloatingTabWindows.checkedDataPresentationItem(idx);
        }
        changeDataPage(idx);
    }

    /** Moves the pager to page idx (the floating tab calls this). */
    public void changeDataPage(int idx) {
        sCurrentPage = idx;
        if (sViewPager.getCurrentItem() != idx) {
            sViewPager.setCurrentItem(idx);
        }
    }
}
