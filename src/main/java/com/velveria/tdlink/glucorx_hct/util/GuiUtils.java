package com.velveria.tdlink.glucorx_hct.util;

import android.content.Context;
import android.util.TypedValue;

public class GuiUtils {
    /** A value in the given TypedValue unit (dp, sp, ...) in pixels. */
    public static float convertTypeValueToPixel(Context context, float value, int unit) {
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }
}
