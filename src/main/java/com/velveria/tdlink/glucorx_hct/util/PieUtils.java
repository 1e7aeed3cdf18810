/*
 * Renders a pie chart into a bitmap: a PieChartView is built, configured with the data and flags,
 * then drawn directly onto a Canvas over a new ARGB_8888 bitmap, which is returned.
 */
package com.velveria.tdlink.glucorx_hct.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.velveria.tdlink.glucorx_hct.view.PieChartView;
import com.velveria.tdlink.glucorx_hct.view.PieDetailsItem;

import java.util.List;

public class PieUtils {
	public static Bitmap drawPie(Context context, int mPieChartSize, List<PieDetailsItem> pieDetailsItem, double total, boolean needText, boolean needShadow){
		int mPieBgColor = context.getResources().getColor(android.R.color.transparent);
		int size = 0;
		// A shadow adds 12 pixels to the bitmap and view size but not to the chart geometry, so a
		// chart of size 200 gives a 212 by 212 bitmap.
		if(needShadow)
			size = 12;
        Bitmap mBackgroundImage = Bitmap.createBitmap(mPieChartSize + size, mPieChartSize + size, Bitmap.Config.ARGB_8888);
        PieChartView pie = new PieChartView(context);
        pie.setLayoutParams(new FrameLayout.LayoutParams(mPieChartSize + size, mPieChartSize + size));
        pie.setGeometry(mPieChartSize, mPieChartSize, 0, 0, 0, 0);
        pie.setSkinParams(mPieBgColor);
        pie.setData(pieDetailsItem, total);
        pie.setDrawPercentText(needText);
        pie.setDrawShadow(needShadow);
        pie.invalidate();
        pie.draw(new Canvas(mBackgroundImage));
        return mBackgroundImage;
	}
}
