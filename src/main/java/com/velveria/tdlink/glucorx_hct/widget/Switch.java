package com.velveria.tdlink.glucorx_hct.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An on/off control that can be inflated from a layout.
 */
public class Switch extends android.widget.Switch {
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
