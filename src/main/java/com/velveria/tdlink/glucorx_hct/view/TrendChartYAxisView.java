package com.velveria.tdlink.glucorx_hct.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;

/**
 * The y labels of a trend chart, drawn beside it. The labels come in mg/dL, top to bottom, and
 * are shown in the user's glucose unit. They sit on the chart's grid lines: the grid is inset by
 * half the point radius and ends above an x-label strip 1.5 times the height of "00/00", so this
 * view takes the chart's text size and point radius from the same TrendChartView attributes.
 */
public class TrendChartYAxisView extends View {
    private String[] mYLabels = new String[0];
    private Paint mTextPaint;
    private float mPointRadius;
    private final Rect mXLabelBounds = new Rect();

    public TrendChartYAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TrendChartView, 0, 0);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Align.RIGHT);
        try {
            mTextPaint.setColor(a.getColor(R.styleable.TrendChartView_trendTextColor, 0xFF000000));
            mTextPaint.setTextSize(a.getDimension(R.styleable.TrendChartView_trendTextSize, 10f));
            mPointRadius = a.getDimension(R.styleable.TrendChartView_trendPointRadius, 2f);
        } finally {
            a.recycle();
        }
        mTextPaint.getTextBounds("00/00", 0, 5, mXLabelBounds);
    }

    public void setYLabels(String[] labels) {
        mYLabels = new String[labels.length];
        TDLinkEnum.GlucoseUnit unit = MedicalRecordUtils.getGlucoseUnitSetting(getContext());
        for (int i = 0; i < labels.length; i++) {
            mYLabels[i] = unit == TDLinkEnum.GlucoseUnit.mmolL
                    ? MedicalRecordUtils.getGlucoseValue(Float.valueOf(labels[i]), unit, getResources()) : labels[i];
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = mTextPaint.measureText("000");
        for (String label : mYLabels) {
            width = Math.max(width, mTextPaint.measureText(label));
        }
        int w = (int) Math.ceil(width) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mYLabels.length < 2)
            return;
        Rect bounds = mXLabelBounds;
        float top = mPointRadius / 2;
        float bottom = getHeight() - 1.5F * bounds.height() - mPointRadius / 2;
        float interval = (bottom - top) / (mYLabels.length - 1);
        float x = getWidth() - getPaddingRight();
        for (int i = 0; i < mYLabels.length; i++) {
            float y = Math.max(top + i * interval + bounds.height() / 2.0F, bounds.height());
            canvas.drawText(mYLabels[i], x, y, mTextPaint);
        }
    }
}
