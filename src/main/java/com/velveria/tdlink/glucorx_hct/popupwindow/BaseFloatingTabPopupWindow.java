/*
 * Popup whose content is a radio group with statistics and trend buttons, mapped to the indexes 0
 * and 1 in both directions. A user's selection is turned into an index and handed to the subclass
 * through onCheckChangedProc. checkedDataPresentationItem selects a button from an index while the
 * popup is shown. onCreate runs from the BetterPopupWindow constructor, before mActivity is
 * assigned here.
 */
package com.velveria.tdlink.glucorx_hct.popupwindow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.velveria.tdlink.glucorx_hct.R;

public abstract class BaseFloatingTabPopupWindow extends BetterPopupWindow implements
        RadioGroup.OnCheckedChangeListener {
    protected Activity mActivity;
    private RadioGroup mRG;

    public BaseFloatingTabPopupWindow(View anchor, Activity activity) {
        super(anchor);
        mActivity = activity;
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown button id falls through the switch and is reported as index 0.
        int index = 0;
        switch (checkedId) {
            case R.id.rb_statistics:
                index = 0;
            break;
            case R.id.rb_trend:
                index = 1;
            break;
        }
        onCheckChangedProc(index);
    }

    protected abstract void onCheckChangedProc(int idx);

    /**
     * Does nothing while hidden. Any index other than 0 or 1 leaves id at 0. RadioGroup.check
     * fires onCheckedChanged when the selection changes, so a programmatic choice is also
     * forwarded to the subclass.
     */
    public void checkedDataPresentationItem(int index) {
        if (isShowing()) {
            int id = 0;
            switch (index) {
                case 0:
                    id = R.id.rb_statistics;
                break;
                case 1:
                    id = R.id.rb_trend;
                break;
            }
            mRG.check(id);
        }
    }

    private void findViews() {
        // The layout root is a RadioGroup, inflated without a parent; mAnchor is already set by
        // the superclass when this runs.
        mRG = (RadioGroup) LayoutInflater.from(mAnchor.getContext()).inflate(R.layout.floating_tab, null);
    }

    private void setListeners() {
        mRG.setOnCheckedChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate() {
        findViews();
        setListeners();
        setContentView(mRG);
    }

}
