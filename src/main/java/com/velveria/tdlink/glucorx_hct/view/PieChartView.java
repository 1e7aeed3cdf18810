/*
 * Callers set the geometry, background colour, data and flags, and the view paints them in onDraw.
 * The paint order is a background fill, an optional offset shadow oval, then one wedge per item
 * going clockwise from the top. Each wedge's sweep is its share of 360 degrees. The setters do not
 * invalidate, so a caller changing a shown view must request the redraw itself.
 */
package com.velveria.tdlink.glucorx_hct.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie of slices sized count / total, starting at 12 o'clock, optionally with a shadow and each
 * slice's percentage.
 */
public class PieChartView extends View {
    private static final int SHADOW_OFFSET = 12;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private List<PieDetailsItem> mItems = new ArrayList<PieDetailsItem>();
    private double mTotal;
    private int mWidth;
    private int mHeight;
    private int mGapLeft;
    private int mGapTop;
    private int mBgColor = Color.TRANSPARENT;
    private boolean mDrawPercentText;
    private boolean mDrawShadow;

    public PieChartView(Context context) {
        super(context);
    }

    /**
     * The drawing area is the given size minus the gaps. Example: a width of 300 with left and
     * right gaps of 20 leaves a 260-wide oval starting at x 20.
     */
    public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop, int gapBottom) {
        mWidth = width - gapLeft - gapRight;
        mHeight = height - gapTop - gapBottom;
        mGapLeft = gapLeft;
        mGapTop = gapTop;
    }

    public void setSkinParams(int bgColor) {
        mBgColor = bgColor;
    }

    public void setData(List<PieDetailsItem> items, double total) {
        mItems = items;
        mTotal = total;
    }

    public void setDrawPercentText(boolean drawPercentText) {
        mDrawPercentText = drawPercentText;
    }

    public void setDrawShadow(boolean drawShadow) {
        mDrawShadow = drawShadow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mBgColor);
        mOval.set(mGapLeft, mGapTop, mGapLeft + mWidth, mGapTop + mHeight);
        mPaint.setStyle(Paint.Style.FILL);
        if (mDrawShadow) {
            mPaint.setColor(0x40000000);
            canvas.drawOval(new RectF(mOval.left + SHADOW_OFFSET, mOval.top + SHADOW_OFFSET,
                    mOval.right + SHADOW_OFFSET, mOval.bottom + SHADOW_OFFSET), mPaint);
        }
        // A zero or negative total draws nothing but the background and the shadow, and avoids
        // dividing by zero.
        if (mTotal <= 0) {
            return;
        }
        // In Canvas angles -90 degrees is 12 o'clock, and positive sweeps go clockwise.
        float start = -90;
        for (PieDetailsItem item : mItems) {
            // Example: a count of 25 out of a total of 100 sweeps 90 degrees. When the counts sum
            // to less than the total, the pie is left open.
            float sweep = (float) (item.count / mTotal * 360);
            mPaint.setColor(item.color);
            canvas.drawArc(mOval, start, sweep, true, mPaint);
            if (mDrawPercentText && item.count > 0) {
                double middle = Math.toRadians(start + sweep / 2);
                // Each label sits a third of the smaller side from the centre, along the wedge's
                // middle angle; for a round pie that is two thirds of the radius.
                float radius = Math.min(mWidth, mHeight) / 3f;
                mPaint.setColor(Color.WHITE);
                mPaint.setTextSize(Math.max(10, mWidth / 10f));
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Each slice's percentage is rounded on its own, so the labels may not add up to
                // 100.
                canvas.drawText(Math.round(item.count / mTotal * 100) + "%",
                        mOval.centerX() + (float) (radius * Math.cos(middle)),
                        mOval.centerY() + (float) (radius * Math.sin(middle)), mPaint);
            }
            start += sweep;
        }
    }
}
