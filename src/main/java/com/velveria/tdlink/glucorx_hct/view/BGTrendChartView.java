/*
 * Plots glucose readings as points joined by a line. setData stores the period and the parallel
 * time and value lists, works out the grid top and requests a redraw. onDraw sets its margins from
 * the text size and draws the axes, the top and zero labels and the two dates. It then places each
 * reading, with x by its time within start..end and y by its value over the grid top.
 */
package com.velveria.tdlink.glucorx_hct.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The BG trend: readings joined in time order over the period, on a grid from 0 to a little
 * above the highest reading, with the period's first and last day under it.
 */
public class BGTrendChartView extends View {
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mStart;
    private long mEnd;
    /**
     * mTimes and mValues are parallel: the value at index i belongs to the time at index i.
     */
    private List<Long> mTimes = new ArrayList<Long>();
    private List<Float> mValues = new ArrayList<Float>();
    /** The top of the grid: a little above the highest reading, or 10 without one. */
    private float mMax = 10;

    public BGTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStrokeWidth(density);
        mLinePaint.setColor(0xFF1565C0);
        mLinePaint.setStrokeWidth(2 * density);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    /** Readings at the given times, newest first as the service returns them, between start and end. */
    public void setData(long start, long end, List<Long> times, List<Float> values) {
        mStart = start;
        mEnd = end;
        // The lists are stored as given, not copied, so later changes to them show on the next
        // draw.
        mTimes = times;
        mValues = values;
        float max = 0;
        for (float v : values) {
            max = Math.max(max, v);
        }
        // Example: a highest reading of 143 gives ceil(157.3) = 158. No readings, or none above
        // zero, gives 10, which keeps onDraw from dividing by zero.
        mMax = max <= 0 ? 10 : (float) Math.ceil(max * 1.1f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float max = mMax;
        // The left margin fits a four-digit y label plus 4 px, and the bottom margin leaves two
        // text heights for the date labels.
        float left = mTextPaint.measureText("0000") + 4;
        float top = mTextPaint.getTextSize();
        float right = getWidth() - mTextPaint.getTextSize();
        float bottom = getHeight() - 2 * mTextPaint.getTextSize();
        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
        canvas.drawLine(left, top, left, bottom, mAxisPaint);
        canvas.drawText(String.valueOf((int) max), 0, top + 4, mTextPaint);
        canvas.drawText("0", 0, bottom, mTextPaint);
        canvas.drawText(DateFormat.format("MM/dd", mStart).toString(), left, getHeight() - 2, mTextPaint);
        String last = DateFormat.format("MM/dd", mEnd).toString();
        canvas.drawText(last, right - mTextPaint.measureText(last), getHeight() - 2, mTextPaint);

        // The span is at least 1 ms, so a period whose start equals its end does not divide by
        // zero.
        float span = Math.max(1, mEnd - mStart);
        float prevX = 0;
        float prevY = 0;
        // Walking from the end of the lists draws newest-first data oldest to newest. Each point
        // after the first is joined to the one drawn before it.
        for (int i = mTimes.size() - 1; i >= 0; i--) {
            float x = left + (right - left) * (mTimes.get(i) - mStart) / span;
            float y = bottom - (bottom - top) * mValues.get(i) / max;
            canvas.drawCircle(x, y, mLinePaint.getStrokeWidth() * 1.5f, mLinePaint);
            if (i < mTimes.size() - 1) {
                canvas.drawLine(prevX, prevY, x, y, mLinePaint);
            }
            prevX = x;
            prevY = y;
        }
    }
}
