/*
 * Extends the platform time picker dialog so that, when both bounds are set, a time picked outside
 * a minimum and maximum time of day is moved back to the bound it passed. Only the hour and minute
 * of each bound Calendar are read, and while either bound is null the picker is not restricted.
 */
package com.velveria.tdlink.glucorx_hct.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

public class ATimePickerDialog extends TimePickerDialog {

    private Calendar mMinCalendar;
    private Calendar mMaxCalendar;
    /**
     * Set while onTimeChanged adjusts the picker, so any onTimeChanged call made during that
     * adjustment skips the clamping.
     */
    private boolean onTimeChangedFlag;

    public ATimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }

    public ATimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView,
            Calendar minCalendar, Calendar maxCalendar) {
        super(context, theme, callBack, hourOfDay, minute, is24HourView);
        this.mMinCalendar = minCalendar;
        this.mMaxCalendar = maxCalendar;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        if (true != onTimeChangedFlag) {
            onTimeChangedFlag = true;
            if (null != mMinCalendar && null != mMaxCalendar) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                long minTime = (mMinCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mMinCalendar.get(Calendar.MINUTE));
                // An end hour of 0 counts as 24, so a maximum of 00:30 gives 24*60+30 = 1470
                // minutes, and every time of the day passes the upper check.
                long maxTime = ((mMaxCalendar.get(Calendar.HOUR_OF_DAY) == 0 ? 24 : mMaxCalendar.get(Calendar.HOUR_OF_DAY)) * 60 + mMaxCalendar
                        .get(Calendar.MINUTE));
                int tempValue = hourOfDay * 60 + minute;
                // Times compare as minutes since midnight: a minimum of 08:00 gives 480, so
                // picking 07:15 (435) resets the picker to 08:00.
                if (tempValue < minTime) {
                    view.setCurrentHour(mMinCalendar.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(mMinCalendar.get(Calendar.MINUTE));
                } else if (tempValue > maxTime) {
                    view.setCurrentHour(mMaxCalendar.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(mMaxCalendar.get(Calendar.MINUTE));
                }
            }
            onTimeChangedFlag = false;
        }
    }

    /**
     * 設置限制的最小的時間
     * 
     * @param cal
     */
    public void SetMinCalendar(Calendar cal) {
        this.mMinCalendar = cal;
    }

    /**
     * 設置限制的最大的時間
     * 
     * @param cal
     */
    public void SetMaxCalendar(Calendar cal) {
        this.mMaxCalendar = cal;
    }

}
