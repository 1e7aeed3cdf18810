/*
 * Supplies the text for a wheel picker of glucose target values. Items are integers stepping from
 * a minimum to a maximum, shown as mg/dL or, when the stored glucose unit setting is mmol/L,
 * converted and shown with one decimal. The shorter constructors fill in defaults and chain to the
 * five-argument one. That constructor reads the unit setting only once, so later changes to the
 * setting need a new adapter.
 */
package com.velveria.tdlink.glucorx_hct.adapter;

import android.content.Context;

import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.util.MathUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.widget.wheel.adapter.AbstractWheelTextAdapter;

public class TargetValueWheelPickerAdapter extends AbstractWheelTextAdapter {
    public static final int DEFAULT_MAX_VALUE = 9;
    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int INTERVAL = 1;
    
    private int mMinValue = 0;
    private int mMaxValue = 0;
    private int mInterval = 0;
    private String mFormat;
    private TDLinkEnum.GlucoseUnit mGlucoseUnit;
    
    public TargetValueWheelPickerAdapter(Context context) {
    	this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }
    
    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue) {
    	this(context, minValue, maxValue, INTERVAL);
    }
    
    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue, int interval) {
    	this(context, minValue, maxValue, interval, null);
    }
    
    /**
     * Constructor
     * @param context the context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param interval the step between wheel values
     * @param format the value format, replaced by the format of the glucose unit setting
     */
    public TargetValueWheelPickerAdapter(Context context, int minValue, int maxValue,
    		int interval, String format) {
    	super(context);
    	
    	mMinValue = minValue;
    	mMaxValue = maxValue;
    	mInterval = interval;
    	mFormat = format;
    	
    	mGlucoseUnit = MedicalRecordUtils.getGlucoseUnitSetting(context);
    	
    	// The format argument is overwritten for both units handled here and kept only for a unit
    	// not listed. A null unit makes this switch throw NullPointerException.
    	switch(mGlucoseUnit) {
    	case mmolL:
    		mFormat = "#0.0";
    		break;
    	case mgdL:	
    		mFormat = "###";
    		break;
    	}
    }

    @Override
    public int getItemsCount() {
        // Counts from mMinValue to mMaxValue in whole steps, dropping any partial last step. For
        // example, min 0, max 10 and interval 3 give 10/3+1 = 4 items (0, 3, 6, 9), and the
        // defaults give 10. An interval of 0 throws ArithmeticException.
        return (mMaxValue - mMinValue) / mInterval + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
    	String result = null;
    	
    	if (index >= 0 && index < getItemsCount()) {
    		double value = getItemValue(index);
    		
    		// Only the text is converted; getItemValue still returns the mg/dL integer whichever
    		// unit is shown.
    		if (mGlucoseUnit.equals(TDLinkEnum.GlucoseUnit.mmolL)) {
    			value = MedicalRecordUtils.convertMgdlToMmol(value);
    		}
    		
    		result = MathUtils.convertValueToString(value, mFormat);
    	}
        return result;
    }
    
    public int getItemValue(int index) {
    	return mMinValue + mInterval * index;
    }

}
