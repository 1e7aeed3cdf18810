/*
 * Turns a non-editable text field into a button that opens a bottom sheet with one wheel listing
 * tele-health site names, loaded from the settings database and followed by a localized "other"
 * entry. The service list is read once when the view is constructed, and the wheel's adapter is
 * built on the first opening and reused afterwards. Before each opening the result listener can
 * set the current site name through setValue, which decides the preselected entry. Clicking an
 * entry reports it when it differs from that name, then closes the sheet, and every dismissal also
 * reports null, null.
 */
package com.velveria.tdlink.glucorx_hct.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.model.TeleHealthSystemUrl;
import com.velveria.tdlink.glucorx_hct.service.SettingService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.widget.edittext.AEditText;
import com.velveria.tdlink.glucorx_hct.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.glucorx_hct.widget.wheel.WheelView;
import com.velveria.tdlink.glucorx_hct.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText {

    /**
     * Currently selected site name; it must be non-null before the sheet opens, because initPicker
     * reads its length.
     */
    private String mOldValue;
    private WheelView mPicker;
    /**
     * The wheel lists site names in this list's order, so an index here is also a wheel position.
     */
    private List<TeleHealthSystemUrl> mServiceList;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private SettingService mSettingService;
    /* Interface and call-back */
    private ResultListener mResult;
    /* gui */
    private Dialog dialog;
  
    private TeleHealthWheelButton teleHealthWheelBtn;

    /**
     * @param context
     * @param attrs
     */
    public TeleHealthWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        teleHealthWheelBtn = this;
        // Loads the service list during construction, so the sheet shows the sites present at that
        // time.
        setInstance();
    }
    
    private void setInstance() {
        // The preference is read as an object and parsed from its string form, so any value other
        // than "true" (ignoring case) means non-demo.
        boolean demo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
        mDbHelper = DbHelper.getDbHelper(getContext());
        mDb = mDbHelper.openDb();
        mSettingService = SettingService.newInstance(mDb, demo);
        mServiceList = mSettingService.findForaCareTeleHealthServiceList(getContext());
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
     * @param strValue
     *            the currently selected site name.
     */
    public void setValue(String strValue) {
        mOldValue = strValue;
    }

    /**
     * @param v
     */
    private void showActionSheet(View v) {
        // Built once and reused across openings.
        if (dialog == null) {
            dialog = new Dialog(this.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dialogOnDismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        // Lets the listener call setValue before the selection is computed.
        if (mResult != null)
            mResult.onUpdateCurrentValue(teleHealthWheelBtn);
        initPicker(); // 初始化Ui
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom; // 开启动画效果
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void initPicker() {
        mPicker = (WheelView) dialog.findViewById(R.id.wv);
        // The adapter is created only on the first opening; later openings keep the same entries.
        TeleHealthAdapter adapter = (TeleHealthAdapter) mPicker.getViewAdapter();  
        if( adapter == null ){  
            List<String> array = new ArrayList<String>();  
            for (TeleHealthSystemUrl teleHealthSystemUrl : mServiceList) {
                array.add(teleHealthSystemUrl.getSiteName());
            }
            // The "other" entry is always last, which is why it is the default selection below.
            array.add(this.getContext().getResources().getString(R.string.other));
            adapter = new TeleHealthAdapter(getContext(), array);  
            mPicker.setViewAdapter(adapter); // 初始化Adapter
            mPicker.setVisibleItems(3);
        }
        if (adapter.getItemsCount() > 0) {
            int position = adapter.getItemsCount() - 1;   //default other.
            // A non-empty name is matched case-insensitively with Locale.US against site names, so
            // "Abc" selects a site named "ABC"; with no match "other" stays selected. An empty
            // name selects position 1, the second entry.
            if(mOldValue.length() > 0)
            {
                for(int i = 0; i < mServiceList.size() ; i++)
                {
                    TeleHealthSystemUrl item = mServiceList.get(i);  
                    if(mOldValue.toLowerCase(Locale.US).equals(item.getSiteName().toLowerCase(Locale.US)))
                    {
                        position = i;
                        break;
                    }
                }
            }else
            {
                 position = 1;
            }
            mPicker.setCurrentItem(position);
        }
        // Added only once, because the WheelView is reused with the dialog.
        if (mPicker.getClickingListeners().size() <= 0)
            mPicker.addClickingListener(mPickerOnWheelClickedListener); // Wheel項目點選時調用的接口。
    }

    /**
     * This adapter holds a list of strings to be shown in the wheel.
     */
    private class TeleHealthAdapter extends AbstractWheelTextAdapter {
        private List<String> mValues;

        public TeleHealthAdapter(Context context, List<String> values) {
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
    }

    /**
     * When finished.
     */
    public interface ResultListener {
        void onUpdateCurrentValue(TeleHealthWheelButton b);

        void onResult(TeleHealthWheelButton b, String content);
    }

    /* dismiss event */
    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface arg0) {
            // Runs on every dismissal, including the one after a click, so the listener receives
            // null, null after any real result.
            if (mResult != null)
                // cancelled.
                mResult.onResult(null,null);
        }
    };

    /* button click event */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The constructor makes the view non-focusable; if it is made focusable, taps no
            // longer open the sheet.
            if (!v.isFocusable())
                showActionSheet(v);
        }
    };

    /* OnWheelClickedListener */
    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount())
            {
                TeleHealthAdapter ga = (TeleHealthAdapter) wheel.getViewAdapter();
                String strCurrentValue = ga.getItemText(itemIndex).toString();
                // Unlike the preselection, this comparison is case-sensitive, so a name differing
                // only in case is still reported.
                if (!strCurrentValue.equals(mOldValue)) {
                    if (mResult != null) {
                        mResult.onResult(teleHealthWheelBtn, strCurrentValue);
                    }
                }
                // Closing the sheet also triggers dialogOnDismissListener.
                dialog.dismiss();
            }
        }
    };
}
