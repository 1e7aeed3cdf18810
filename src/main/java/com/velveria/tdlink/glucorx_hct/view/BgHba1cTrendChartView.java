/*
 * Draws a six-month trend chart of blood glucose and HbA1c averages as a ViewGroup that stacks
 * four private child views: date labels, a grid, a shaded target band and the trend lines. Styling
 * comes from TrendChartView attributes, the band from stored glucose targets and the data from
 * setData. Layout is manual: setSubViewLayout sizes the children and derives the pixel scales,
 * then updatePos turns the averages into points and paths that TrendView draws. Both steps rerun
 * on a size change and on each setData, in that order, because the point math reads the scales and
 * the grid view's bounds.
 */
package com.velveria.tdlink.glucorx_hct.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkConst;
import com.velveria.tdlink.glucorx_hct.fragment.HealthTargetFragment;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.MathUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BgHba1cTrendChartView extends ViewGroup {

    private static final String TAG = "BgHba1cTrendChartView";

    /**
     * The four layers, created and added by initViews and positioned only by setSubViewLayout.
     */
    private GridLineView mGridLineView;
    private XLabelView mXLabelView;
    private TargetRangeView mTargetRangeView;
    private TrendView mTrendView;

    // Attributes
    private int mTextColor;
    private float mTextSize;
    private int mGridLineColor;
    private float mGridLineWidth;
    private float mGridInnerLineWidth;
    private int mGridInnerLineAlpha;
    private int mBgColor;
    private float mBgLineWidth;
    private int mHba1cColor;
    private float mHba1cWidth;
    private float mPointRadius;
    private int mTargetRangeColor;

    private float mTopYAxis, mBottomYAxis; // useful info for drawing trend
    private float mLeftXAxis, mRightXAxis; // useful info for drawing trend
    /**
     * Pixels per unit of the glucose axis, set in setSubViewLayout from the grid height and the
     * span of mYLabels.
     */
    private float mBgYInterval;
    /**
     * Pixels per unit of the HbA1c axis, derived the same way from mYLabels2.
     */
    private float mHba1cYInterval;
    /**
     * Width of one monthly column, a sixth of the grid width.
     */
    private float mXInterval;
    /**
     * Target band edges in glucose axis units, set once by setTargetRange during init.
     */
    private float mTargetRangeLow;
    private float mTargetRangeHigh;
    private String[] mYLabels; // values list
    /**
     * Fixed HbA1c axis labels, top value first, as with mYLabels.
     */
    private String[] mYLabels2;

    private Paint mGridLinePaint;
    private Paint mGridInnerLinePaint;
    private Paint mTextPaint;
    private Paint mBgLinePaint;
    private Paint mHba1cLinePaint;

    /**
     * Points and paths rebuilt by updatePos in chart coordinates and read by TrendView.onDraw.
     */
    private List<PointF> mBgPoints;
    private List<PointF> mHba1cPoints;
    private Path mBgPath;
    private Path mHba1cPath;

    /**
     * Date span of the x labels, from the first day-part of the start month to the end of today.
     */
    private Calendar mStartCal;
    private Calendar mEndCal;
    /**
     * Monthly averages, one per column, with index 0 drawn in the rightmost column; a value of 0
     * gets no point.
     */
    private List<Float> BG_ave, HbA1c_ave;
    private Context mContext;

    private int mWidthInOnePage;

    /**
     * Without an AttributeSet, initAttrs is skipped, so every styling field keeps its zero default
     * and each paint's width and size fallbacks apply.
     */
    public BgHba1cTrendChartView(Context context) {
        super(context);
        init(context);
    }

    public BgHba1cTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init(context);
    }

    public BgHba1cTrendChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init(context);
    }

    /**
     * Children are positioned only in setSubViewLayout, which runs from onSizeChanged and setData.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // sub-views are laid out manually in onSizeChanged
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setSubViewLayout(w, h);
        // Points are recomputed here, and in setData, after the children have their bounds, because
        // updatePos reads the grid view's width and bottom.
        updatePos();
    }

    // View-related initialization

    private void initAttrs(Context context, AttributeSet attrs) {
        // Each attribute falls back to black or a small pixel value when not set in XML.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TrendChartView, 0, 0);

        try {
            mTextColor = a.getColor(R.styleable.TrendChartView_trendTextColor, 0xFF000000);
            mTextSize = a.getDimension(R.styleable.TrendChartView_trendTextSize, 10f);
            mGridLineColor = a.getColor(R.styleable.TrendChartView_trendGridLineColor, 0xFF000000);
            mGridLineWidth = a.getDimension(R.styleable.TrendChartView_trendGridLineWidth, 2f);
            mGridInnerLineWidth = a.getDimension(R.styleable.TrendChartView_trendGridInnerLineWidth, 2f);
            mGridInnerLineAlpha = a.getInt(R.styleable.TrendChartView_trendGridInnerLineAlpha, 100);
            mBgColor = a.getColor(R.styleable.TrendChartView_trendBgLineColor, 0xFF000000);
            mBgLineWidth = a.getDimension(R.styleable.TrendChartView_trendBgLineWidth, 2f);
            mHba1cColor = a.getColor(R.styleable.TrendChartView_trendHba1cLineColor, 0xFF000000);
            mHba1cWidth = a.getDimension(R.styleable.TrendChartView_trendHba1cLineWidth, 2f);
            mPointRadius = a.getDimension(R.styleable.TrendChartView_trendPointRadius, 2f);
            mTargetRangeColor = a.getColor(R.styleable.TrendChartView_trendTargetRangeColor, 0xFF000000);
        } finally {
            a.recycle();
        }
    }

    /**
     * Picks the glucose axis scale: starting from a copy of the first scale in
     * TDLinkConst.TrendChartYAxis, it finds the largest average and takes the first scale whose
     * top label minus 20 is at least that value. For example, with a maximum of 280, a scale
     * topped by "300" qualifies because 280 <= 280. With no data, an all-zero maximum or no scale
     * that fits, the first scale is kept. Copies are returned, so changes to the result do not
     * reach the constants.
     */
    private String[] getYAxisList() {
        float value_max = 0;
        String[] rtn_array = Arrays.copyOf(TDLinkConst.TrendChartYAxis.get(0), TDLinkConst.TrendChartYAxis.get(0).length);

        if (null != BG_ave && BG_ave.size() > 0) {
            value_max = BG_ave.get(0);
            for (int i = 1; i < BG_ave.size(); i++) {
                float vo = BG_ave.get(i);
                if (value_max < vo) {
                    value_max = vo;
                }
            }
        } else {
            return rtn_array;
        }

        if (0 != value_max) {
            for (String[] list : TDLinkConst.TrendChartYAxis) {
                if (value_max <= (Integer.valueOf(list[0]) - 20)) {
                    rtn_array = Arrays.copyOf(list, list.length);
                    break;
                }
            }
        }
        return rtn_array;
    }

    private String[] getYAxisList2() {
        // Ten labels, 18.0 down to 0.0 in steps of 2.0, so the HbA1c scale spans 18 units.
        String[] rtn_array = { "18.0", "16.0", "14.0", "12.0", "10.0", "8.0", "6.0", "4.0", "2.0", "0.0" };
        return rtn_array;
    }

    private void init(Context context) {
        mContext = context;
        BG_ave = new ArrayList<Float>();
        HbA1c_ave = new ArrayList<Float>();
        mBgPoints = new ArrayList<PointF>();
        mHba1cPoints = new ArrayList<PointF>();

        // The end is today at 23:59:59 and the start is five months earlier at 00:00:00, which
        // gives the six monthly columns the labels and points use.
        mEndCal = Calendar.getInstance();
        mEndCal.set(Calendar.HOUR_OF_DAY, 23);
        mEndCal.set(Calendar.MINUTE, 59);
        mEndCal.set(Calendar.SECOND, 59);
        mStartCal = Calendar.getInstance();
        mStartCal.setTime(mEndCal.getTime());
        mStartCal.add(Calendar.MONTH, -5);
        mStartCal.set(Calendar.HOUR_OF_DAY, 0);
        mStartCal.set(Calendar.MINUTE, 0);
        mStartCal.set(Calendar.SECOND, 0);

        if (isInEditMode()) {
            mYLabels = new String[] { "450", "400", "350", "300", "250", "200", "150", "100", "50", "0" };
        } else {
            // BG_ave is still the empty list here, so this yields the first scale. setData
            // picks the scale again for the data.
            mYLabels = getYAxisList();
        }

        mYLabels2 = getYAxisList2();

        initPaints();
        initViews();
        setTargetRange();
    }

    private void initPaints() {
        initGridLinePaint();
        initGridInnerLinePaint();
        initXLabelTextPaint();
        initBgLinePaint();
        initHba1cLinePaint();
    }

    private void initGridLinePaint() {
        mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridLinePaint.setStyle(Style.FILL_AND_STROKE);
        mGridLinePaint.setColor(mGridLineColor);
        // A non-positive width, as left by the context-only constructor, falls back to 0.5 dp; the
        // other paints fall back in the same way to their own defaults.
        if (mGridLineWidth > 0.0F) {
            mGridLinePaint.setStrokeWidth(mGridLineWidth);
        } else {
            mGridLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.5f,
                    TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initGridInnerLinePaint() {
        mGridInnerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridInnerLinePaint.setStyle(Style.FILL_AND_STROKE);
        mGridInnerLinePaint.setColor(mGridLineColor);
        mGridInnerLinePaint.setAlpha(mGridInnerLineAlpha);
        if (mGridInnerLineWidth > 0.0F) {
            mGridInnerLinePaint.setStrokeWidth(mGridInnerLineWidth);
        } else {
            mGridInnerLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 0.2f,
                    TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initXLabelTextPaint() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Style.FILL_AND_STROKE);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextAlign(Align.CENTER);
        if (mTextSize > 0.0F) {
            mTextPaint.setTextSize(mTextSize);
        } else {
            mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
        }
    }

    private void initBgLinePaint() {
        mBgLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgLinePaint.setStyle(Style.FILL_AND_STROKE);
        mBgLinePaint.setColor(mBgColor);
        if (mBgLineWidth > 0.0F) {
            mBgLinePaint.setStrokeWidth(mBgLineWidth);
        } else {
            mBgLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 2.5f,
                    TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initHba1cLinePaint() {
        mHba1cLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHba1cLinePaint.setStyle(Style.FILL_AND_STROKE);
        mHba1cLinePaint.setColor(mHba1cColor);
        if (mHba1cWidth > 0.0F) {
            mHba1cLinePaint.setStrokeWidth(mHba1cWidth);
        } else {
            mHba1cLinePaint.setStrokeWidth(GuiUtils.convertTypeValueToPixel(getContext(), 2.5f,
                    TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    /**
     * Children draw in the order they are added, so the target band is painted over the grid and
     * the trend lines over both.
     */
    private void initViews() {
        mXLabelView = new XLabelView(getContext());
        addView(mXLabelView);

        mGridLineView = new GridLineView(getContext());
        addView(mGridLineView);

        mTargetRangeView = new TargetRangeView(getContext());
        addView(mTargetRangeView);

        mTrendView = new TrendView(getContext());
        addView(mTrendView);
    }

    /**
     * Reads a low and a high target for each of the three kinds (AC, PC, GEN) from a pair of
     * preference keys and their matching defaults.
     */
    private void setTargetRange() {
        float[] targetLow = new float[3];
        float[] targetHigh = new float[3];
        float valueLow_f, valueHigh_f;

        for (int i = 0; i < 3; i++) {
            valueLow_f = valueHigh_f = 0;
            switch (i) {
                case 0: // AC
                    valueLow_f = HealthTargetFragment.getValueByPref(getContext(), "AC_LOW_POS",
                            PreferenceDefaultValue.AC_LOW_POS);
                    valueHigh_f = HealthTargetFragment.getValueByPref(getContext(), "AC_HIGH_POS",
                            PreferenceDefaultValue.AC_HIGH_POS);
                    break;
                case 1: // PC
                    valueLow_f = HealthTargetFragment.getValueByPref(getContext(), "PC_LOW_POS",
                            PreferenceDefaultValue.PC_LOW_POS);
                    valueHigh_f = HealthTargetFragment.getValueByPref(getContext(), "PC_HIGH_POS",
                            PreferenceDefaultValue.PC_HIGH_POS);
                    break;
                case 2: // GEN
                    valueLow_f = HealthTargetFragment.getValueByPref(getContext(), "GEN_LOW_POS",
                            PreferenceDefaultValue.GEN_LOW_POS);
                    valueHigh_f = HealthTargetFragment.getValueByPref(getContext(), "GEN_HIGH_POS",
                            PreferenceDefaultValue.GEN_HIGH_POS);
                    break;
                default:
                    break;
            }
            targetLow[i] = valueLow_f;
            targetHigh[i] = valueHigh_f;
        }

        // The band's bottom is element 0 of the low values and its top is element 2 of the high
        // values, after MathUtils.quick has reordered each array. Targets are mmol/L; the axis is mg/dL.
        MathUtils.quick(targetLow);
        MathUtils.quick(targetHigh);
        // Dividing by the mmol/L value of 1 mg/dL turns each target into mg/dL.
        mTargetRangeLow = targetLow[0] / (float) MedicalRecordUtils.convertMgdlToMmol(1);
        mTargetRangeHigh = targetHigh[2] / (float) MedicalRecordUtils.convertMgdlToMmol(1);
}

    // call layout() for sub-views to position them
    private void setSubViewLayout(float width, float height) {
        // Before the first measure the size is 0, so a setData call then only stores data, and the
        // work happens when onSizeChanged arrives.
        if (width <= 0.0F || height <= 0.0F)
            return;

        float yMax, yMin;

        Rect bounds = new Rect();
        // The x-label strip is 1.5 times the height of a sample "00/00" date; the grid stops above
        // it.
        mTextPaint.getTextBounds("00/00", 0, 5, bounds);
        RectF rectXLabel = new RectF(0.0F, height - 1.5F * bounds.height(), width, height);

        // The grid is inset by half the point radius on every side so that circles drawn at its
        // edges are not cut off.
        mTopYAxis = mPointRadius / 2;
        mBottomYAxis = height - rectXLabel.height() - mPointRadius / 2;
        mLeftXAxis = mPointRadius / 2;
        mRightXAxis = width - mPointRadius / 2;
        RectF rectGridLine = new RectF(mLeftXAxis, mTopYAxis, mRightXAxis, mBottomYAxis);

        {
            mXInterval = rectGridLine.width() / 6.0f;

            yMax = Float.valueOf(mYLabels[0]);
            yMin = Float.valueOf(mYLabels[mYLabels.length - 1]);
            // For example, labels 400 down to 0 on a 400 px grid give 1 px per mg/dL; a value's
            // height is measured from the grid bottom.
            mBgYInterval = rectGridLine.height() / (yMax - yMin);
            yMax = Float.valueOf(mYLabels2[0]);
            yMin = Float.valueOf(mYLabels2[mYLabels2.length - 1]);
            mHba1cYInterval = rectGridLine.height() / (yMax - yMin);

            // Band edges use the same mapping as the points; with targets 70 and 180 at 1 px per
            // unit and a bottom of 400, the band runs from y 220 to y 330 across the full width.
            float tempLow = mBottomYAxis - mTargetRangeLow * mBgYInterval;
            float tempHigh = mBottomYAxis - mTargetRangeHigh * mBgYInterval;
            RectF rectTargetRange = new RectF(0.0F, tempHigh, width, tempLow);
            // The trend view starts at the chart's origin, so points computed from the grid view's
            // bounds in chart coordinates can be drawn on it unchanged.
            RectF rectTrend = new RectF(0.0F, 0.0F, width, rectXLabel.top);

            mXLabelView.layout((int) rectXLabel.left, (int) rectXLabel.top, (int) rectXLabel.right, (int) rectXLabel.bottom);
            mGridLineView.layout((int) rectGridLine.left, (int) rectGridLine.top, (int) rectGridLine.right, (int) rectGridLine.bottom);
            mTargetRangeView.layout((int) rectTargetRange.left, (int) rectTargetRange.top, (int) rectTargetRange.right,
                    (int) rectTargetRange.bottom);
            mTrendView.layout((int) rectTrend.left, (int) rectTrend.top, (int) rectTrend.right, (int) rectTrend.bottom);
        }
    }

    // computes the points and paths of the trend lines
    private void updatePos() {
        float x, y, xInterval;

        mBgPoints.clear();
        mHba1cPoints.clear();
        mBgPath = new Path();
        mHba1cPath = new Path();

        // Both the column width taken from the grid view here and mXInterval are a sixth of the
        // grid width.
        xInterval = mGridLineView.getWidth() / 6.0f;
        if (BG_ave != null) {
            // At most six entries are used; entry i sits at the centre of column 5 - i, so with a
            // grid from x 1 to 601 entry 0 lands at x 551 and entry 1 at x 451.
            for (int i = 0; i < 6 && i < BG_ave.size(); i++) {
                float value = BG_ave.get(i);
                if (value != 0) {
                    x = mGridLineView.getRight() - xInterval / 2.0f - i * mXInterval;
                    y = mGridLineView.getBottom() - mBgYInterval * value;
                    mBgPoints.add(new PointF(x, y));
                    // The first point that is kept starts the path and each later one extends it,
                    // so a skipped zero is bridged by a straight segment between its neighbours.
                    if (1 == mBgPoints.size()) {
                        mBgPath.moveTo(x, y);
                    } else {
                        mBgPath.lineTo(x, y);
                    }
                }
            }
        }
        if (HbA1c_ave != null) {
            for (int i = 0; i < 6 && i < HbA1c_ave.size(); i++) {
                float value = HbA1c_ave.get(i);
                if (value != 0) {
                    x = mGridLineView.getRight() - (xInterval / 2.0f) - (i * mXInterval);
                    y = mGridLineView.getBottom() - mHba1cYInterval * value;
                    mHba1cPoints.add(new PointF(x, y));
                    if (1 == mHba1cPoints.size()) {
                        mHba1cPath.moveTo(x, y);
                    } else {
                        mHba1cPath.lineTo(x, y);
                    }
                }
            }
        }
    }

    /**
     * Only the list references are stored and the BG axis scale is picked for them. A view that
     * already has its size is laid out again, its points are computed and the grid and trend are
     * redrawn; otherwise this happens when the view gets its size.
     */
    public void setData(List<Float> BG_ave, List<Float> HbA1c_ave) {
        this.BG_ave = BG_ave;
        this.HbA1c_ave = HbA1c_ave;
        mYLabels = getYAxisList();
        // The labels must be chosen before the layout, which reads them for the scale, and the
        // layout must come before updatePos, which reads the children's bounds.
        setSubViewLayout(getWidth(), getHeight());
        updatePos();
        mGridLineView.invalidate();
        mTrendView.invalidate();
    }

    /**
     * Returns the array the grid and scale use, not a copy.
     */
    public String[] getBgYLabels() {
        return mYLabels;
    }

    // helpers

    private class XLabelView extends View {
        public XLabelView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Rect bounds = new Rect();
            mTextPaint.getTextBounds("00/00", 0, 5, bounds);

            // Labels sit at the column centres, starting with the month of mStartCal; after five
            // monthly steps the last label falls under the month of mEndCal, where entry 0 of the
            // data is drawn.
            float xInterval = getWidth() / 6.0f;

            Calendar cal = Calendar.getInstance();
            cal.setTime(BgHba1cTrendChartView.this.mStartCal.getTime());

            for (int i = 0; i < 6; i++) {
                String strDate = String.format("%02d/%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                float x = xInterval / 2.0f + i * xInterval;
                float y = bounds.height();
                canvas.drawText(strDate, x, y, mTextPaint);
                cal.add(Calendar.MONTH, 1);
            }
        }
    }

    private class GridLineView extends View {
        public GridLineView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawVerticalLines(canvas);
            drawHorizontalLines(canvas);
        }

        private void drawVerticalLines(Canvas canvas) {
            // Faint lines run every quarter column from the left edge, and the solid lines sit at
            // the column centres so that they pass through the labels and points.
            float interval = getWidth() / 6.0f;
            float innerInterval = interval / 4.0f;
            for (float x = 0; x <= getWidth(); x += innerInterval) {
                canvas.drawLine(x, 0, x, getHeight(), mGridInnerLinePaint);
            }
            float x;
            for (int i = 0; i < 6; ++i) {
                x = i * interval + (interval / 2.0f);
                canvas.drawLine(x, 0, x, getHeight(), mGridLinePaint);
            }
        }

        private void drawHorizontalLines(Canvas canvas) {
            // With n labels there are n - 1 bands; ten labels on a 450 px grid give a 50 px band
            // and faint lines every 12.5 px, with solid lines at y 0, 50 and so on down to 450.
            float interval = getHeight() / (float) (mYLabels.length - 1);
            float innerInterval = interval / 4.0f;
            for (float y = innerInterval; y <= getHeight(); y += innerInterval) {
                canvas.drawLine(0, y, getWidth(), y, mGridInnerLinePaint);
            }
            float y;
            for (int i = 0; i < mYLabels.length; ++i) {
                y = i * interval;
                canvas.drawLine(0, y, getWidth(), y, mGridLinePaint);
            }
        }
    }

    private class TargetRangeView extends View {

        public TargetRangeView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The view's bounds are the band itself, so filling the whole canvas with the range
            // colour is enough.
            canvas.drawColor(mTargetRangeColor);
        }

    }

    private class TrendView extends View {

        public TrendView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Each series is drawn only when it has points; the BG series is skipped without
            // returning so that the HbA1c series is still drawn.
            if (mBgPoints == null || mBgPoints.size() <= 0) {
            } else {
                for (PointF f : mBgPoints) {
                    canvas.drawCircle(f.x, f.y, mPointRadius, mBgLinePaint);
                }
                // The path is drawn with a STROKE copy of the paint, since the shared
                // FILL_AND_STROKE paint would fill the area the path encloses; the circles keep
                // the filled style.
                Paint p = new Paint(mBgLinePaint);
                p.setStyle(Style.STROKE);
                canvas.drawPath(mBgPath, p);
            }
            if (mHba1cPoints == null || mHba1cPoints.size() <= 0) {
                return;
            } else {
                for (PointF f : mHba1cPoints) {
                    canvas.drawCircle(f.x, f.y, mPointRadius, mHba1cLinePaint);
                }
                Paint p = new Paint(mHba1cLinePaint);
                p.setStyle(Style.STROKE);
                canvas.drawPath(mHba1cPath, p);
            }
        }
    }
}
