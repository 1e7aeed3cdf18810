/*
 * Shows the trend chart of the six rolling glucose averages and their HbA1c estimates, with unit
 * labels taken from the user's settings. onCreateView inflates its own layout, binds the views and
 * the back button, and only then calls init. init runs the parent's computation before filling the
 * labels and the chart.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.view.BgHba1cTrendChartView;
import com.velveria.tdlink.glucorx_hct.view.TrendChartYAxisView;

public class HBA1CTrendFragment extends HBA1CParentFragment {
    public final static String TAG = HBA1CTrendFragment.class.getSimpleName();
    private BgHba1cTrendChartView mChartView;
    private ImageButton mBack;
    private TextView mTvBgUnit;
    private TextView mTvHba1cUnit;
    private TrendChartYAxisView mTrendChartYAxisView;

    public static HBA1CTrendFragment newInstance() {
        HBA1CTrendFragment f = new HBA1CTrendFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.bg_hba1c_trend, container, false);
        findViews(view);
        setListeners();
        // init must follow findViews, because it writes to the unit labels and the chart view.
        init();
        return view;
    }


    private void findViews(View view) {
        mBack = (ImageButton) view.findViewById(R.id.btn_back);
        mTvBgUnit = (TextView) view.findViewById(R.id.tv_bg_unit);
        mTvHba1cUnit = (TextView) view.findViewById(R.id.tv_hba1c_unit);
        mChartView = (BgHba1cTrendChartView) view.findViewById(R.id.trend_chart_view);
        mTrendChartYAxisView = (TrendChartYAxisView) view.findViewById(R.id.trend_chart_y_axix_view);
    }

    private void setListeners() {
        mBack.setOnClickListener(mBackOnClickListener);
    }


    @Override
    protected void init() {
        super.init();
        // Both labels start with their default resources and are switched only when the matching
        // setting is mmol/L.
        mTvBgUnit.setText(R.string.mg_dl);
        if (mBGUnit == TDLinkEnum.GlucoseUnit.mmolL) {
            mTvBgUnit.setText(R.string.mmol_l);
        }
        mTvHba1cUnit.setText("(" + getString(R.string.po) + ")");

        if (mHba1cUnit == TDLinkEnum.Hba1cUnit.mmolL) {
            mTvHba1cUnit.setText("(" + getString(R.string.mol) + ")");
        }

        // The chart gets the full lists, including the trailing entries beyond the six windows.
        // The Y-axis labels are read from it only after its data is set.
        mChartView.setData(BG_ave, HbA1c_ave);
        mTrendChartYAxisView.setYLabels(mChartView.getBgYLabels());
    }

    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaving pops the back stack of the enclosing pager's fragment manager.
            onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        }
    };


}
