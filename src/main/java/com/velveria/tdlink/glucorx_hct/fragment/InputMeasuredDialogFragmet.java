/*
 * Lets the user pick a day up to today, shows any HbA1c entry kept for that day, and reports a
 * save, delete or cancel to the listener. onCreateView binds the views, limits and sets up the
 * date picker, lists every given record under a heading and calls showEntry. Each later date
 * change calls showEntry again. getDate turns the picked day into the midnight key that
 * Hba1c.indexOf looks up, and onClick checks the typed value before reporting.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.interfaces.DialogResultListener;
import com.velveria.tdlink.glucorx_hct.model.Hba1c;
import com.velveria.tdlink.glucorx_hct.util.MathUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Entry of a measured HbA1c (%) with its date. Entries are keyed by the day at 00:00:00.000.
 * The listener gets R.id.btn_save with the value text and the Calendar, R.id.btn_cancel with the
 * Calendar (the entry of that day, if any, is deleted), or R.id.btn_cancel alone when the dialog
 * is cancelled by Back.
 */
public class InputMeasuredDialogFragmet extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "InputMeasuredDialogFragmet";
    private DialogResultListener mListener;
    private List<Hba1c> mRecords;
    private DatePicker mDpDate;
    private EditText mEtValue;
    private TextView mTvRecords;
    private Button mBtnCancel;
    private Button mBtnSave;

    /**
     * The records list is iterated in onCreateView and the listener is called without a null
     * check, so both must be given.
     */
    public static InputMeasuredDialogFragmet newInstance(DialogResultListener listener, List<Hba1c> records) {
        InputMeasuredDialogFragmet f = new InputMeasuredDialogFragmet();
        f.mListener = listener;
        f.mRecords = records;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.input_measured_dialog, container, false);
        mDpDate = (DatePicker) view.findViewById(R.id.dp_date);
        mEtValue = (EditText) view.findViewById(R.id.et_value);
        mTvRecords = (TextView) view.findViewById(R.id.tv_records);
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnSave = (Button) view.findViewById(R.id.btn_save);
        mBtnCancel.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        Calendar today = Calendar.getInstance();
        // The maximum date keeps future days out of the picker.
        mDpDate.setMaxDate(today.getTimeInMillis());
        mDpDate.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        showEntry();
                    }
                });
        StringBuilder sb = new StringBuilder(getString(R.string.hba1c_measured_entries));
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        for (Hba1c hba1c : mRecords) {
            // Each record takes one line: its medium date, three spaces, the value with one
            // decimal, then the R.string.po text.
            sb.append('\n').append(df.format(new Date(hba1c.getMeasureDateTime()))).append("   ")
                    .append(MathUtils.convertValueToString(hba1c.getValue(), "#0.0")).append(getString(R.string.po));
        }
        mTvRecords.setText(sb);
        // Called once here so that the field and the cancel label match today's entry before any
        // date change.
        showEntry();
        return view;
    }

    /** Shows the value of the picked day's entry; the cancel button then deletes it. */
    private void showEntry() {
        int idx = Hba1c.indexOf(mRecords, getDate().getTimeInMillis());
        // With no entry for the day, the field keeps whatever text it held; only the button label
        // changes.
        if (idx != -1)
            mEtValue.setText(MathUtils.convertValueToString(mRecords.get(idx).getValue(), "#0.0"));
        mBtnCancel.setText(idx != -1 ? R.string.hba1c_delete : R.string.hba1c_cancel);
    }

    private Calendar getDate() {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every time field, milliseconds included, so the result is exactly the
        // day's 00:00:00.000 key that indexOf compares.
        cal.clear();
        cal.set(mDpDate.getYear(), mDpDate.getMonth(), mDpDate.getDayOfMonth());
        return cal;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save: {
                String text = mEtValue.getText().toString().trim();
                float value;
                try {
                    // An empty or non-numeric text throws and becomes 0, so it is rejected
                    // together with zero and negative values. The trimmed text, not the parsed
                    // float, goes to the listener.
                    value = Float.valueOf(text);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                if (value <= 0) {
                    mEtValue.setError(getString(R.string.hba1c_invalid));
                    return;
                }
                mListener.onFinish(this, R.id.btn_save, text, getDate());
                break;
            }
            case R.id.btn_cancel:
                mListener.onFinish(this, R.id.btn_cancel, getDate());
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back reports btn_cancel with no Calendar, which tells it apart from the delete path.
        mListener.onFinish(this, R.id.btn_cancel);
    }
}
