/*
 * Shows and edits the user's daily schedule and unit choices, writing each change to the
 * preferences as it is made. Each of the five time buttons opens a time picker bounded by the
 * neighbouring times, so the stored times stay in day order. The chosen time is stored as HH:mm
 * and shown on its button. The three radio groups share one listener that saves the eat time as a
 * Float and the units as "0" or "1", then recolours the group's buttons. Unit changes also go to
 * the setting table.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.service.SettingService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.view.ATimePickerDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The daily times (get up, meals, sleep) and the time after a meal, which give a reading its time
 * slot, and the uric acid and cholesterol units. Each change is saved at once.
 */
public class ProfileFragment extends Fragment {
    /* in day order: each time is kept between its neighbours */
    private static final String[] TIME_KEYS = {"GET_UP_TIME", "BREAKFAST_TIME", "LUNCH_TIME", "DINNER_TIME", "SLEEP_TIME"};
    /**
     * TIME_DEFAULTS and TIME_VIEWS are parallel to TIME_KEYS: index i gives one time's default and
     * its button.
     */
    private static final String[] TIME_DEFAULTS = {PreferenceDefaultValue.GET_UP_TIME, PreferenceDefaultValue.BREAKFAST_TIME,
            PreferenceDefaultValue.LUNCH_TIME, PreferenceDefaultValue.DINNER_TIME, PreferenceDefaultValue.SLEEP_TIME};
    private static final int[] TIME_VIEWS = {R.id.btn_get_up_time, R.id.btn_breakfast_time, R.id.btn_lunch_time,
            R.id.btn_dinner_time, R.id.btn_sleep_time};

    /**
     * Filled in onCreateView in TIME_KEYS order; the click listener finds a time's index by the
     * button's position here.
     */
    private final Button[] mTimeButtons = new Button[TIME_KEYS.length];

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile, container, false);
        for (int i = 0; i < TIME_KEYS.length; i++) {
            mTimeButtons[i] = (Button) v.findViewById(TIME_VIEWS[i]);
            mTimeButtons[i].setText(getTime(i));
            mTimeButtons[i].setOnClickListener(mTimeOnClickListener);
        }
        // The stored EAT_TIME must be a Float, as the listener below writes it. A value matching
        // neither half an hour nor two hours selects the one-hour button.
        float eatTime = (Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "EAT_TIME", PreferenceDefaultValue.EAT_TIME);
        initGroup(v, R.id.eat_time, eatTime == TDLinkEnum.EatTime.HalfHour.getValue() ? R.id.eat_time_half
                : eatTime == TDLinkEnum.EatTime.TwoHours.getValue() ? R.id.eat_time_two : R.id.eat_time_one);
        // A stored "0" selects mg/dL; any other value selects the other unit.
        initGroup(v, R.id.ua_unit, "0".equals(getPref("UA_UNIT", PreferenceDefaultValue.UA_UNIT)) ? R.id.ua_mgdl : R.id.ua_umol);
        initGroup(v, R.id.chol_unit, "0".equals(getPref("CHOL_UNIT", PreferenceDefaultValue.CHOL_UNIT)) ? R.id.chol_mgdl : R.id.chol_mmol);
        ((ImageButton) v.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back pops the parent's child back stack, so this fragment must be hosted
                // as a child fragment.
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });
        return v;
    }

    private String getPref(String key, String defaultValue) {
        return String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, defaultValue));
    }

    private String getTime(int index) {
        return getPref(TIME_KEYS[index], TIME_DEFAULTS[index]);
    }

    /**
     * Expects HH:mm, with characters 0–1 as the hour and 3–4 as the minute, so "07:30" gives 7 and
     * 30. The date stays today, and any other shape makes parseInt throw.
     */
    private static Calendar toCalendar(String time) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
        return calendar;
    }

    private void initGroup(View v, int groupId, int checkedId) {
        RadioGroup group = (RadioGroup) v.findViewById(groupId);
        // The listener is set before check, so when check changes the selection the listener runs
        // and recolours the buttons. The eat time is written again unchanged, and saveUnit returns
        // early.
        group.setOnCheckedChangeListener(mOnCheckedChangeListener);
        group.check(checkedId);
    }

    private View.OnClickListener mTimeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked button's position in mTimeButtons is its index into TIME_KEYS.
            final int index = Arrays.asList(mTimeButtons).indexOf(v);
            Calendar time = toCalendar(getTime(index));
            ATimePickerDialog dialog = new ATimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Locale.US keeps ASCII digits, so the text always has the HH:mm shape that
                    // toCalendar parses; hour 7 and minute 5 give "07:05".
                    String value = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), TIME_KEYS[index], value);
                    mTimeButtons[index].setText(value);
                }
            }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
            // One minute after the time before and one before the time after; the day's bounds
            // are 00:00 and 00:00, which the dialog reads as the end of the day.
            Calendar min = index == 0 ? toCalendar("00:00") : toCalendar(getTime(index - 1));
            if (index > 0)
                min.add(Calendar.MINUTE, 1);
            Calendar max = index == TIME_KEYS.length - 1 ? toCalendar("00:00") : toCalendar(getTime(index + 1));
            if (index < TIME_KEYS.length - 1)
                max.add(Calendar.MINUTE, -1);
            dialog.SetMinCalendar(min);
            dialog.SetMaxCalendar(max);
            dialog.show();
        }
    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.eat_time_half:
                case R.id.eat_time_one:
                case R.id.eat_time_two:
                    // Anything but the half-hour and two-hour buttons maps to one hour.
                    TDLinkEnum.EatTime eatTime = checkedId == R.id.eat_time_half ? TDLinkEnum.EatTime.HalfHour
                            : checkedId == R.id.eat_time_two ? TDLinkEnum.EatTime.TwoHours : TDLinkEnum.EatTime.OneHour;
                    SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "EAT_TIME", Float.valueOf(eatTime.getValue()));
                    break;
                case R.id.ua_mgdl:
                case R.id.ua_umol:
                    // "0" stands for mg/dL, matching how onCreateView reads the setting back.
                    saveUnit("UA_UNIT", checkedId == R.id.ua_mgdl ? "0" : "1");
                    break;
                case R.id.chol_mgdl:
                case R.id.chol_mmol:
                    saveUnit("CHOL_UNIT", checkedId == R.id.chol_mgdl ? "0" : "1");
                    break;
            }
            // Every child of the group is cast to RadioButton; the checked one turns white and the
            // rest gray.
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton btn = (RadioButton) group.getChildAt(i);
                btn.setTextColor(btn.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };

    /**
     * The units are kept in the preferences and in the setting table, as HealthTargetFragment
     * keeps the glucose unit.
     */
    private void saveUnit(String key, String value) {
        // An unchanged value writes nothing, which also covers the first check in onCreateView.
        if (value.equals(getPref(key, "")))
            return;
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, value);
        // Whatever type DEMO_MODE is stored as, its text is parsed, so only "true" in any letter
        // case gives true; a missing key gives false.
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        // The one-entry map updates only this key in the setting table of the store that isDemo
        // selects.
        new SettingService(DbHelper.getDbHelper(getActivity()).openDb(), isDemo).updateSettingConfig(map);
    }
}
