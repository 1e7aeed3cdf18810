/*
 * Turns a non-editable text field into a button that opens a bottom sheet with two wheels for
 * picking a glucose range: a min wheel, and a max wheel whose choices start just above the chosen
 * min. Both wheels draw from one list of one-decimal strings built from integer tenths, and the
 * max wheel is rebuilt whenever the min wheel stops scrolling. Before each opening the result
 * listener is asked to supply starting values through setCurrentValues. A click on either wheel
 * reports the pair shown on both wheels and closes the sheet, and every dismissal also reports 0,
 * 0.
 */
package com.velveria.tdlink.glucorx_hct.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.util.MathUtils;
import com.velveria.tdlink.glucorx_hct.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.glucorx_hct.widget.wheel.OnWheelScrollListener;
import com.velveria.tdlink.glucorx_hct.widget.wheel.WheelView;
import com.velveria.tdlink.glucorx_hct.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class GlucoseWheelButton2 extends EditText {
    private static final int WHEEL_TARGET_VALUE_INTERVAL = 1;
    private static final int WHEEL_TARGET_MIN_VALUE = PreferenceDefaultValue.BG_TARGET_BASE;
    /**
     * Bounds are in tenths: initValueList divides each integer by 10, so 166 becomes the top entry
     * "16.6".
     */
    private static final int WHEEL_TARGET_MAX_VALUE = 166;

    private WheelView mPicker;
    private WheelView mPicker2;
    private Dialog dialog;
    private ResultListener mResult;
    /**
     * Starting min and max, set only through setCurrentValues; they pick the initial selections
     * and let the click handler decide whether anything changed, and the wheels never update them.
     */
    private double mCurrentMinValue;
    private double mCurrentMaxValue;
    /**
     * Every selectable value as a "#0.0" string in ascending order, rebuilt on each opening; used
     * to map min-wheel positions and reported results back to values.
     */
    private List<String> mmolList;
    /**
     * Self reference so the anonymous listeners can pass this button to the result callbacks.
     */
    private GlucoseWheelButton2 glucoseWheelBtn;

    /**
     * @param context
     */
    public GlucoseWheelButton2(Context context) {
        super(context);
        // Focus is disabled so a tap opens the wheel sheet instead of a keyboard; the other
        // constructors do the same.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        glucoseWheelBtn = this;
    }

    /**
     * @param context
     * @param attrs
     */
    public GlucoseWheelButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        glucoseWheelBtn = this;
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public GlucoseWheelButton2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        glucoseWheelBtn = this;
    }

    /**
     * @param listener
     *            結果回傳callback。
     */
    public void setOnResultListener(ResultListener listener) {
        mResult = listener;
    }

    public void DismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * @param min
     * @param max
     */
    public void setCurrentValues(double min, double max) {
        // Meant to be called from onUpdateCurrentValue, which showActionSheet invokes before the
        // wheels are built; a value not found in the list leaves its wheel on the first entry.
        mCurrentMinValue = min;
        mCurrentMaxValue = max;
    }

    /**
     * @param v
     */
    private void showActionSheet(View v) {
        // The dialog is built once and reused, so its wheels keep their adapters and listeners
        // between openings.
        if (dialog == null) {
            dialog = new Dialog(v.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel_2);
            dialog.setOnDismissListener(dialogOnDismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        // Runs before initPicker so the listener can push fresh values through setCurrentValues.
        if (mResult != null)
            mResult.onUpdateCurrentValue(glucoseWheelBtn);
        if (mPicker != null && mPicker2 != null) {
            // Clearing the adapters makes initPicker2 take its starting selection from
            // mCurrentMaxValue instead of the max wheel's last position.
            mPicker.setViewAdapter(null);
            mPicker2.setViewAdapter(null);
        }
        initPicker(); // 初始化Ui
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom; // 开启动画效果
        dialog.show();
        // Anchors the sheet at the bottom of the screen at full width and content height.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void initPicker() {

        // mmol/L -------------------------------------------------
        mPicker = (WheelView) dialog.findViewById(R.id.wv_1); // 初始化Ui
        mPicker.setCenterRectText(getContext().getResources().getString(R.string.min), (int) getTextSize());
        mPicker.setTextAlign(TDLinkEnum.Alignment.Right);
        // The min adapter starts at index 0 and omits the last entry, so its positions equal
        // mmolList indices and the max wheel always keeps at least one value above the min.
        initValueList();
        GlucoseAdapter adapter1 = newWheelPicker(mmolList, 0, true);
        mPicker.setViewAdapter(adapter1); // 初始化Adapter
        mPicker.setVisibleItems(5); // 設置可見數量。
        mPicker.setCurrentItem(0); // 設置當前顯示的項目。
        if (adapter1.getItemsCount() > 0) {
            // Formatting with the same "#0.0" pattern lets a double such as 7.0 match the string
            // "7.0" in the adapter.
            String strValue = MathUtils.convertValueToString(mCurrentMinValue, "#0.0");
            if (adapter1.indexOf(strValue) != -1)
                mPicker.setCurrentItem(adapter1.indexOf(strValue));

            // init picker2.
            int position = mPicker.getCurrentItem();
            // Reading mmolList by the wheel position works because the min adapter's positions
            // equal mmolList indices.
            double dPicker2SelValue = MathUtils.convertStringToValue(mmolList.get(position));
            initPicker2(dPicker2SelValue);
        }

        // The WheelViews outlive each opening, so listeners are attached only the first time to
        // avoid duplicate callbacks.
        if (mPicker.getClickingListeners().size() <= 0) {
            mPicker.addClickingListener(mPickerOnWheelClickedListener); // Wheel項目點選時調用的接口。
            mPicker.addScrollingListener(mPickerOnWheelScrollListener);
        }
    }

    /**
     * @param pickerSelValue
     */
    private void initPicker2(double pickerSelValue) {
        String strOldPicker2Value;
        // mmol/L -------------------------------------------------
        mPicker2 = (WheelView) dialog.findViewById(R.id.wv_2); // 初始化Ui
        mPicker2.setCenterRectText(getContext().getResources().getString(R.string.max), (int) getTextSize());
        mPicker2.setTextAlign(TDLinkEnum.Alignment.Right);
        // After a scroll of the min wheel this adapter is the previous max list, so the user's
        // current max choice carries over; on a fresh opening it was cleared and the stored max is
        // used.
        GlucoseAdapter adapter = (GlucoseAdapter) mPicker2.getViewAdapter(); // 初始化Adapter
        if (adapter != null)
            strOldPicker2Value = adapter.getItemText(mPicker2.getCurrentItem()).toString();
        else
            strOldPicker2Value = MathUtils.convertValueToString(mCurrentMaxValue, "#0.0");

        // Rebuilt with only the values above the selected min; for example, with min 16.5 the new
        // list holds just "16.6".
        adapter = newWheelPicker(mmolList, pickerSelValue, false);
        mPicker2.setViewAdapter(adapter);
        mPicker2.setVisibleItems(5); // 設置可見數量。

        // update item value prev.
        mPicker2.setCurrentItem(0); // 設置當前顯示的項目。
        // find old item value
        if (adapter.getItemsCount() > 0) {
            if (adapter.indexOf(strOldPicker2Value) != -1)
                mPicker2.setCurrentItem(adapter.indexOf(strOldPicker2Value));
        }
        if (mPicker2.getClickingListeners().size() <= 0) {
            mPicker2.addClickingListener(mPickerOnWheelClickedListener); // Wheel項目點選時調用的接口。
            mPicker2.addScrollingListener(mPickerOnWheelScrollListener);
        }
    }

    /**
     * Builds an adapter with the values after dFrom, optionally without the last one.
     * 
     * @param values
     * @return
     */
    private GlucoseAdapter newWheelPicker(List<String> values, double dFrom, boolean bRemoveLast) {
        // Starts at -1 so the pre-increment below begins at index 0 when dFrom is 0 or less, or
        // just after dFrom's entry when it is found. Example: dFrom 16.5 finds "16.5" at size-2,
        // so only "16.6" is copied. If dFrom's string is absent, indexOf gives -1 and the whole
        // list is copied.
        int iPickerToPosition = -1;
        List<String> newList = new ArrayList<String>();
        if (dFrom > 0) {
            String strValue = MathUtils.convertValueToString(dFrom, "#0.0");
            iPickerToPosition = values.indexOf(strValue);
        }
        // Dropping the last value keeps the min wheel from offering the top value, which would
        // leave the max wheel empty.
        int iPickerToMax = bRemoveLast ? values.size() - 1 : values.size();
        while (++iPickerToPosition < iPickerToMax)
            newList.add(values.get(iPickerToPosition));
        return new GlucoseAdapter(getContext(), newList);
    }

    private void initValueList() {
        mmolList = new ArrayList<String>();

        for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i++)
            this.addList(i);
    }

    /**
     * @param value
     */
    private void addList(int value) {
        // Each integer is in tenths: 123 becomes 12.3f and is formatted to "12.3".
        mmolList.add(MathUtils.convertValueToString(value / 10F, "#0.0"));
    }

    /**
     * This adapter holds a list of strings to be shown in the wheel.
     */
    private class GlucoseAdapter extends AbstractWheelTextAdapter {
        /**
         * Wheel positions equal indices in this list, so indexOf results can be passed straight to
         * setCurrentItem.
         */
        private List<String> mValues;

        /**
         * Create new (Wheel) adapter.
         * 
         * @param context the context to retrieve resources from
         * @param values glucose values
         */
        public GlucoseAdapter(Context context, List<String> values) {
            super(context, R.layout.note_wheel_widget_item, 0);
            this.mValues = values;
            setItemTextResource(R.id.tv_content);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            View view = super.getItem(index, convertView, parent);
            return view;
        }

        @Override
        public int getItemsCount() {
            return mValues.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return mValues.get(index);
        }

        /**
         * 取得指定值的 index.
         * 
         * @param v
         * @return
         */
        public int indexOf(String v) {
            return mValues.indexOf(v);
        }
    }

    /**
     * When finished.
     */
    public interface ResultListener {
        /**
         * Called on each opening before the wheels are built, so the implementer can supply
         * starting values.
         */
        void onUpdateCurrentValue(GlucoseWheelButton2 b);

        /**
         * Receives the chosen min and max, and also 0, 0 on every dismissal.
         */
        void onResult(GlucoseWheelButton2 b, double minValue, double maxValue);
    }

    /**
     * OnWheelScrollListener.
     */
    private OnWheelScrollListener mPickerOnWheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            // do nothing.
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Only the min wheel drives the other; its positions match mmolList indices, so the
            // value is read straight from the list.
            if (wheel.getId() == R.id.wv_1) {
                double dValue = MathUtils.convertStringToValue(mmolList.get(wheel.getCurrentItem()));
                initPicker2(dValue);
            }
        }
    };

    /**
     * OnWheelClickedListener.
     */
    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            // Clicks outside the adapter's range are ignored and leave the sheet open.
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                double dPrevVal = (wheel.getId() == R.id.wv_1) ? mCurrentMinValue : mCurrentMaxValue;
                double dOtherPrevVal = (wheel.getId() == R.id.wv_1) ? mCurrentMaxValue : mCurrentMinValue;
                WheelView other = (wheel.getId() == R.id.wv_1) ? mPicker2 : mPicker;
                GlucoseAdapter ga = (GlucoseAdapter) wheel.getViewAdapter();
                String strCurrentValue = ga.getItemText(itemIndex).toString();
                double dCurrentValue = MathUtils.convertStringToValue(strCurrentValue);
                double dOtherValue = MathUtils.convertStringToValue(((GlucoseAdapter) other.getViewAdapter())
                        .getItemText(other.getCurrentItem()).toString());
                // Nothing is reported when the clicked value equals the previous min or max and the
                // other wheel still shows its previous value. The dialog still closes.
                if (dCurrentValue != dPrevVal || dOtherValue != dOtherPrevVal) {
                    // The reported pair comes from the current item of each wheel, not from
                    // itemIndex.
                    GlucoseAdapter gPicker1 = ((GlucoseAdapter) mPicker.getViewAdapter());
                    GlucoseAdapter gPicker2 = ((GlucoseAdapter) mPicker2.getViewAdapter());
                    if (mResult != null) {
                        double dMinValue = MathUtils.convertStringToValue(gPicker1
                                .getItemText(mPicker.getCurrentItem()).toString());
                        double dMaxValue = MathUtils.convertStringToValue(gPicker2
                                .getItemText(mPicker2.getCurrentItem()).toString());

                        // Each value is formatted, looked up in mmolList and parsed back from that
                        // entry, so the callback receives numbers parsed from the list's own
                        // strings.
                        int tmpMinIndex = mmolList.indexOf(MathUtils.convertValueToString(dMinValue, "#0.0"));
                        int tmpMaxIndex = mmolList.indexOf(MathUtils.convertValueToString(dMaxValue, "#0.0"));
                        mResult.onResult(glucoseWheelBtn, MathUtils.convertStringToValue(mmolList
                                .get(tmpMinIndex)), MathUtils.convertStringToValue(mmolList
                                .get(tmpMaxIndex)));
                    }
                }
                // Closes the sheet whether or not a result was sent; this also fires
                // dialogOnDismissListener.
                dialog.dismiss();
            }
        }
    };

    /**
     * Fires on every dismissal, including a tap outside, DismissDialog and the dismiss after a
     * wheel click; in the last case the listener receives 0, 0 right after the real range.
     */
    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface arg0) {
            if (mResult != null)
                // cancelled.
                mResult.onResult(glucoseWheelBtn, 0, 0);
        }
    };

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showActionSheet(v);
        }
    };
}
