/*
 * Lets the user edit health targets: low/high glucose ranges for the AC, PC and GEN pairs, the
 * glucose and HbA1c units, an HbA1c upper limit and a KT upper limit. onCreateView loads these
 * from SharedPreferences into mTargetMap, which holds every edited value as a string, and then
 * copies that map into mBackupTargetMap as the baseline. The wheel, radio and text listeners
 * update mTargetMap and redraw texts. Glucose targets are kept as integer positions and only
 * turned into mmol/L or mg/dL text for display. When the page is left, isModify compares the two
 * maps; if they differ, a dialog offers to save to SharedPreferences and SettingService, to
 * discard, or to stay, and then the back stack is popped or the tab is switched.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.ImportActivity;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.interfaces.TextWatcherExtendedListener;
import com.velveria.tdlink.glucorx_hct.service.SettingService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.MathUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.glucorx_hct.widget.actionsheet.GlucoseWheelButton2;
import com.velveria.tdlink.glucorx_hct.widget.edittext.AEditText;

import java.util.HashMap;

public class HealthTargetFragment extends Fragment {
    public static final String TAG = "HealthTargetFragment";

    private KeyboardAwareRelativeLayout mRoot;
    private ImageButton mBack;
    private GlucoseWheelButton2 mACTargetLow;
    private GlucoseWheelButton2 mACTargetHigh;
    private GlucoseWheelButton2 mPCTargetLow;
    private GlucoseWheelButton2 mPCTargetHigh;
    private GlucoseWheelButton2 mGenTargetLow;
    private GlucoseWheelButton2 mGenTargetHigh;
    private RadioGroup mBGUnit;
    private TextView mACTargetUnitText;
    private TextView mPCTargetUnitText;
    private TextView mGenTargetUnitText;
    private RadioGroup mRgHba1cUnit;
    private AEditText mEtHba1cHigh;
    private AEditText mEtKtHigh;

    /**
     * The current edits, all as strings: the six glucose positions as integers, the two units as
     * "0" or "1", and HBA1C_HIGH and KT_HIGH as float text. saveValue parses these back with
     * Integer.valueOf and Float.valueOf.
     */
    private HashMap<String, String> mTargetMap;
    /**
     * Snapshot of mTargetMap taken after loading, saving or discarding; isModify compares against
     * it.
     */
    private HashMap<String, String> mBackupTargetMap;
    /**
     * The last dialog built by showAlertDialog, kept so onStop can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Set to true just before the leave dialog is shown and while afterShowAlertDialog switches
     * tabs; each dialog button sets it back to false.
     */
    public boolean mAfterShowAlertDialogFlag;

    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;
    protected SettingService mSettingService;

    public static HealthTargetFragment newInstance() {
        HealthTargetFragment fragment = new HealthTargetFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.health_target, container, false);

        // Order matters here. The listeners are attached before initValue so that the initial
        // setText and check calls already reach them. initValue fills the positions before
        // initTargetUnit checks a unit, because the unit listener reads them. backupData runs last
        // so the baseline equals the loaded state.
        setInstance();
        findViews(v);
        setListeners();
        initValue();
        backupData();

        return v;
    }

    private void setInstance() {
        // The stored value goes through toString and Boolean.valueOf, so only text equal to "true"
        // (ignoring case) turns demo mode on.
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());

        mDbHelper = DbHelper.getDbHelper(getActivity());
        // This database handle is used only through mSettingService, which saveValue calls.
        mDb = mDbHelper.openDb();
        mSettingService = new SettingService(mDb, isDemo);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Focus is cleared so the editable fields do not keep the keyboard when the page stops.
        mEtHba1cHigh.clearFocus();
        mEtKtHigh.clearFocus();

        // Each wheel's picker dialog is closed so that none outlives the stopped page.
        mACTargetLow.DismissDialog();
        mACTargetHigh.DismissDialog();
        mPCTargetLow.DismissDialog();
        mPCTargetHigh.DismissDialog();
        mGenTargetLow.DismissDialog();
        mGenTargetHigh.DismissDialog();

        // The leave dialog is dismissed only when ImportActivity.sStartImport is set; otherwise it
        // is left as it is.
        if (ImportActivity.sStartImport && alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Rereads both ends of the pair that holds viewResId from preferences and redraws their texts.
     * mTargetMap is not touched, so the positions being edited and isModify stay as they were. An
     * id outside the six wheels does nothing.
     */
    public void updateTargetValue(int viewResId) {
        switch (viewResId) {
            case R.id.ac_target_low:
            case R.id.ac_target_high:
                setBgViewTextByPref(mACTargetLow, "AC_LOW_POS", PreferenceDefaultValue.AC_LOW_POS);
                setBgViewTextByPref(mACTargetHigh, "AC_HIGH_POS", PreferenceDefaultValue.AC_HIGH_POS);
                break;
            case R.id.pc_target_low:
            case R.id.pc_target_high:
                setBgViewTextByPref(mPCTargetLow, "PC_LOW_POS", PreferenceDefaultValue.PC_LOW_POS);
                setBgViewTextByPref(mPCTargetHigh, "PC_HIGH_POS", PreferenceDefaultValue.PC_HIGH_POS);
                break;
            case R.id.gen_target_low:
            case R.id.gen_target_high:
                setBgViewTextByPref(mGenTargetLow, "GEN_LOW_POS", PreferenceDefaultValue.GEN_LOW_POS);
                setBgViewTextByPref(mGenTargetHigh, "GEN_HIGH_POS", PreferenceDefaultValue.GEN_HIGH_POS);
                break;
        }
    }

    private void findViews(View v) {
        mRoot = (KeyboardAwareRelativeLayout) v.findViewById(R.id.root);
        mBack = (ImageButton) v.findViewById(R.id.btn_back);
        mACTargetLow = (GlucoseWheelButton2) v.findViewById(R.id.ac_target_low);
        mACTargetHigh = (GlucoseWheelButton2) v.findViewById(R.id.ac_target_high);
        mPCTargetLow = (GlucoseWheelButton2) v.findViewById(R.id.pc_target_low);
        mPCTargetHigh = (GlucoseWheelButton2) v.findViewById(R.id.pc_target_high);
        mGenTargetLow = (GlucoseWheelButton2) v.findViewById(R.id.gen_target_low);
        mGenTargetHigh = (GlucoseWheelButton2) v.findViewById(R.id.gen_target_high);
        mBGUnit = (RadioGroup) v.findViewById(R.id.bg_unit);
        mACTargetUnitText = (TextView) v.findViewById(R.id.ac_target_unit);
        mPCTargetUnitText = (TextView) v.findViewById(R.id.pc_target_unit);
        mGenTargetUnitText = (TextView) v.findViewById(R.id.gen_target_unit);
        mRgHba1cUnit = (RadioGroup) v.findViewById(R.id.hba1c_unit);
        mEtHba1cHigh = (AEditText) v.findViewById(R.id.et_hba1c_high);
        mEtKtHigh = (AEditText) v.findViewById(R.id.et_kt_high);
    }

    private void initTargetUnit() {
        // A stored "0" selects mg/dL. Any other value, including the default "1", selects mmol/L
        // and is recorded in the map as "1". When check changes the selection,
        // mBGUnitOnCheckedChangeListener fires and redraws the six texts from the positions
        // already in mTargetMap.
        String unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GLUCOSE_UNIT", "1"));
        if ("0".equals(unit)) {
            mBGUnit.check(R.id.mgdl);
            mACTargetUnitText.setText(R.string.mg_dl);
            mPCTargetUnitText.setText(R.string.mg_dl);
            mGenTargetUnitText.setText(R.string.mg_dl);
            mTargetMap.put("GLUCOSE_UNIT", "0");
        } else {
            mBGUnit.check(R.id.mmol);
            mACTargetUnitText.setText(R.string.mmol_l);
            mPCTargetUnitText.setText(R.string.mmol_l);
            mGenTargetUnitText.setText(R.string.mmol_l);
            mTargetMap.put("GLUCOSE_UNIT", "1");
        }

        // A stored "0" selects the first HbA1c button, which the text watcher treats as percent.
        // When check changes the selection, mOnCheckedChangeListener fires and reads HBA1C_HIGH,
        // which initTargetValues has already put in the map.
        unit = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HBA1C_UNIT", "0"));
        if ("0".equals(unit)) {
            mRgHba1cUnit.check(R.id.hba1c_unit1);
            mTargetMap.put("HBA1C_UNIT", "0");
        } else {
            mRgHba1cUnit.check(R.id.hba1c_unit2);
            mTargetMap.put("HBA1C_UNIT", "1");
        }
    }

    private void initTargetValues() {
        // Each call reads a stored position, draws its text and records it in mTargetMap. The
        // texts use whatever unit mBGUnit shows before initTargetUnit runs, and the unit listener
        // redraws them if that check changes the selection.
        setBgViewTextAndMapByPref(mACTargetLow, "AC_LOW_POS", PreferenceDefaultValue.AC_LOW_POS);
        setBgViewTextAndMapByPref(mACTargetHigh, "AC_HIGH_POS", PreferenceDefaultValue.AC_HIGH_POS);
        setBgViewTextAndMapByPref(mPCTargetLow, "PC_LOW_POS", PreferenceDefaultValue.PC_LOW_POS);
        setBgViewTextAndMapByPref(mPCTargetHigh, "PC_HIGH_POS", PreferenceDefaultValue.PC_HIGH_POS);
        setBgViewTextAndMapByPref(mGenTargetLow, "GEN_LOW_POS", PreferenceDefaultValue.GEN_LOW_POS);
        setBgViewTextAndMapByPref(mGenTargetHigh, "GEN_HIGH_POS", PreferenceDefaultValue.GEN_HIGH_POS);

        // The text shows one decimal, while the map keeps String.valueOf of the float; for
        // example, 7f is shown as "7.0" and stored as "7.0". If setText reaches the text watcher
        // now, HBA1C_UNIT is not yet in the map, so the watcher falls back to the saved HbA1c unit
        // setting.
        float v = ((Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HBA1C_HIGH", PreferenceDefaultValue.HBA1C_HIGH)).floatValue();
        mEtHba1cHigh.setText(MathUtils.convertValueToString(v, "#0.0"));
        mTargetMap.put("HBA1C_HIGH", String.valueOf(v));
        // KT_HIGH is only displayed here. It enters mTargetMap through the et_kt_high branch of
        // the text watcher.
        v = ((Float) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "KT_HIGH", PreferenceDefaultValue.KT_HIGH)).floatValue();
        mEtKtHigh.setText(MathUtils.convertValueToString(v, "#0.0"));
    }

    private void setListeners() {
        mRoot.setOnKeyboardStateChangedListener(mOnKeyboardStateChangedListener);
        mBack.setOnClickListener(mBackOnClickListener);
        // All six wheels share one result listener, which tells the pairs apart by view id.
        mACTargetLow.setOnResultListener(mGlucoseOnResultListener);
        mACTargetHigh.setOnResultListener(mGlucoseOnResultListener);
        mPCTargetLow.setOnResultListener(mGlucoseOnResultListener);
        mPCTargetHigh.setOnResultListener(mGlucoseOnResultListener);
        mGenTargetLow.setOnResultListener(mGlucoseOnResultListener);
        mGenTargetHigh.setOnResultListener(mGlucoseOnResultListener);
        mBGUnit.setOnCheckedChangeListener(mBGUnitOnCheckedChangeListener);
        mRgHba1cUnit.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mEtHba1cHigh.setOnEditTextImeBackListener(mEditTextListener);
        mEtHba1cHigh.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtKtHigh.setOnEditTextImeBackListener(mEditTextListener);
        mEtKtHigh.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
    }

    private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mOnKeyboardStateChangedListener = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            // Only a hidden keyboard clears focus from both fields; every other state is ignored.
            switch (state) {
                case KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE:
                    mEtHba1cHigh.clearFocus();
                    mEtKtHigh.clearFocus();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The back button goes through onBackPressed with no param, so the unsaved-changes
            // check runs before leaving.
            onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        }
    };

    private AEditText.AEditTextListener mEditTextListener = new AEditText.AEditTextListener() {
        @Override
        public void onImeBack(AEditText ctrl, String text) {
            // Pressing back in the keyboard clears focus and hides the keypad, but leaves the text
            // and the map as they are.
            ctrl.clearFocus();
            GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
        }
    };

    private TextWatcherExtendedListener mTextWatcherExtendedListener = new TextWatcherExtendedListener() {
        public void onTextChanged(View v, CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(View v, CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(View v, Editable s) {
            String key = "";
            float value = 0.0F;

            // A decimal comma is accepted by turning it into a dot. minusNum makes a lone
            // separator count as empty: "." and "" both give 0, while "6,5" becomes "6.5" and
            // parses to 6.5.
            String newS = s.toString().replace(",", ".");
            int minusNum = newS.contains(".") ? 1 : 0;

            switch (v.getId()) {
                case R.id.et_hba1c_high:
                    // The HbA1c text is parsed only in the "0" (percent) unit. When HBA1C_UNIT is
                    // not in the map yet (during initTargetValues), the saved unit setting decides
                    // instead.
                    boolean canModify = mTargetMap.get("HBA1C_UNIT") == null ? MedicalRecordUtils.getHba1cUnitSetting(getActivity()) == TDLinkEnum.Hba1cUnit.percent :
                            mTargetMap.get("HBA1C_UNIT").equals("0");

                    if (canModify) {
                        key = "HBA1C_HIGH";
                        // The parsed float is stored through String.valueOf, so typing "7" stores
                        // "7.0", and this matches a baseline of "7.0" in isModify.
                        value = newS.length() > minusNum ? Float.valueOf(newS.toString()) : 0.0F;
                        // The parsed value is also left on the view as its tag.
                        mEtHba1cHigh.setTag(Float.valueOf(value));
                    }

                    break;
                case R.id.et_kt_high:
                    // KT_HIGH is parsed in every unit, using the same empty-text rule as HbA1c.
                    key = "KT_HIGH";
                    value = newS.length() > minusNum ? Float.valueOf(newS.toString()) : 0.0F;
                    break;
            }

            // An empty key means the HbA1c field holds converted mmol text, so nothing is stored
            // and HBA1C_HIGH keeps its percent value.
            if (!TextUtils.isEmpty(key)) {
                mTargetMap.put(key, String.valueOf(value));
            }
        }
    };

    private GlucoseWheelButton2.ResultListener mGlucoseOnResultListener = new GlucoseWheelButton2.ResultListener() {
        @Override
        public void onUpdateCurrentValue(GlucoseWheelButton2 ctrl) {
            // Before the wheel opens, both texts of the pair are read back so that the wheel
            // starts at the values shown, not at stale ones.
            double minValue = 0.0D;
            double maxValue = 0.0D;
            switch (ctrl.getId()) {
                case R.id.ac_target_low:
                case R.id.ac_target_high:
                    minValue = MathUtils.convertStringToValue(mACTargetLow.getText().toString());
                    maxValue = MathUtils.convertStringToValue(mACTargetHigh.getText().toString());
                    break;
                case R.id.pc_target_low:
                case R.id.pc_target_high:
                    minValue = MathUtils.convertStringToValue(mPCTargetLow.getText().toString());
                    maxValue = MathUtils.convertStringToValue(mPCTargetHigh.getText().toString());
                    break;
                case R.id.gen_target_low:
                case R.id.gen_target_high:
                    minValue = MathUtils.convertStringToValue(mGenTargetLow.getText().toString());
                    maxValue = MathUtils.convertStringToValue(mGenTargetHigh.getText().toString());
                    break;
            }
            // The wheel lists mmol/L, so texts shown in mg/dL are converted back.
            if (getGlucoseUnit() == TDLinkEnum.GlucoseUnit.mgdL) {
                minValue = MedicalRecordUtils.convertMgdlToMmol(minValue);
                maxValue = MedicalRecordUtils.convertMgdlToMmol(maxValue);
            }

            // The wheel is preset only when both ends are positive; otherwise it keeps its own
            // current values.
            if (minValue > 0.0D && maxValue > 0.0D) {
                ctrl.setCurrentValues(minValue, maxValue);
            }
        }

        @Override
        public void onResult(GlucoseWheelButton2 ctrl, double minMmol, double maxMmol) {
            // A null control or a non-positive end is ignored. Whichever end was edited, both
            // texts of the pair are rewritten in the page's glucose unit and both positions are
            // stored.
            if (ctrl != null && minMmol > 0.0D && maxMmol > 0.0D) {
                String low = "";
                String high = "";

                String minValue = getGlucoseText(minMmol);
                String maxValue = getGlucoseText(maxMmol);

                switch (ctrl.getId()) {
                    case R.id.ac_target_low:
                    case R.id.ac_target_high:
                        mACTargetLow.setText(minValue);
                        mACTargetHigh.setText(maxValue);

                        low = "AC_LOW_POS";
                        high = "AC_HIGH_POS";
                        break;
                    case R.id.pc_target_low:
                    case R.id.pc_target_high:
                        mPCTargetLow.setText(minValue);
                        mPCTargetHigh.setText(maxValue);

                        low = "PC_LOW_POS";
                        high = "PC_HIGH_POS";
                        break;
                    case R.id.gen_target_low:
                    case R.id.gen_target_high:
                        mGenTargetLow.setText(minValue);
                        mGenTargetHigh.setText(maxValue);

                        low = "GEN_LOW_POS";
                        high = "GEN_HIGH_POS";
                        break;
                }

                // getPosByValue truncates, so the stored position can lose the part below a tenth;
                // for example, 5.67 mmol/L becomes 56 - BG_TARGET_BASE. The keys chosen by the
                // switch stay empty only for an id outside the six wheels.
                int minPos = getPosByValue(minMmol);
                int maxPos = getPosByValue(maxMmol);
                mTargetMap.put(low, String.valueOf(minPos));
                mTargetMap.put(high, String.valueOf(maxPos));
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mBGUnitOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            TDLinkEnum.GlucoseUnit glucoseUnit = TDLinkEnum.GlucoseUnit.mgdL;
            switch (checkedId) {
                case R.id.mgdl:
                    mACTargetUnitText.setText(R.string.mg_dl);
                    mPCTargetUnitText.setText(R.string.mg_dl);
                    mGenTargetUnitText.setText(R.string.mg_dl);
                    mTargetMap.put("GLUCOSE_UNIT", "0");
                    break;
                case R.id.mmol:
                    mACTargetUnitText.setText(R.string.mmol_l);
                    mPCTargetUnitText.setText(R.string.mmol_l);
                    mGenTargetUnitText.setText(R.string.mmol_l);
                    mTargetMap.put("GLUCOSE_UNIT", "1");
                    glucoseUnit = TDLinkEnum.GlucoseUnit.mmolL;
                    break;
                default:
                    break;
            }

            // Switching the glucose unit changes no stored position; the six texts are redrawn
            // from them in the chosen unit. Each Integer.valueOf needs its key present, which
            // initTargetValues provides.
            int acLowPos = Integer.valueOf(mTargetMap.get("AC_LOW_POS")).intValue();
            int acHighPos = Integer.valueOf(mTargetMap.get("AC_HIGH_POS")).intValue();
            int pcLowPos = Integer.valueOf(mTargetMap.get("PC_LOW_POS")).intValue();
            int pcHighPos = Integer.valueOf(mTargetMap.get("PC_HIGH_POS")).intValue();
            int genLowPos = Integer.valueOf(mTargetMap.get("GEN_LOW_POS")).intValue();
            int genHighPos = Integer.valueOf(mTargetMap.get("GEN_HIGH_POS")).intValue();

            setBgViewTextByPos(mACTargetLow, acLowPos);
            setBgViewTextByPos(mACTargetHigh, acHighPos);
            setBgViewTextByPos(mPCTargetLow, pcLowPos);
            setBgViewTextByPos(mPCTargetHigh, pcHighPos);
            setBgViewTextByPos(mGenTargetLow, genLowPos);
            setBgViewTextByPos(mGenTargetHigh, genHighPos);

            // The checked unit button is drawn white and every other button in the group gray.
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton btn = (RadioButton) group.getChildAt(i);
                btn.setTextColor(btn.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Choosing the first button records "0" and keeps percent. The second button records
            // "1" and mmolL. HBA1C_HIGH in the map is not converted; only the field's text is
            // recomputed from it.
            TDLinkEnum.Hba1cUnit hba1cUit = TDLinkEnum.Hba1cUnit.percent;
            switch (group.getId()) {
                case R.id.hba1c_unit:
                    switch (checkedId) {
                        case R.id.hba1c_unit1:
                            mTargetMap.put("HBA1C_UNIT", "0");
                            break;
                        case R.id.hba1c_unit2:
                            mTargetMap.put("HBA1C_UNIT", "1");
                            hba1cUit = TDLinkEnum.Hba1cUnit.mmolL;
                            break;
                    }

                    // The stored value is redrawn in the chosen unit. The field can be edited only
                    // in percent, and the text watcher ignores text that is not in percent, so the
                    // converted text never overwrites HBA1C_HIGH.
                    float hba1cHigh = Float.valueOf(mTargetMap.get("HBA1C_HIGH")).floatValue();
                    mEtHba1cHigh.setText(MedicalRecordUtils.getHba1cValue(hba1cHigh, hba1cUit, getResources()));
                    mEtHba1cHigh.setEnabled(hba1cUit == TDLinkEnum.Hba1cUnit.percent);
                    break;
                default:
                    break;
            }

            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton btn = (RadioButton) group.getChildAt(i);
                btn.setTextColor(btn.getId() == checkedId ? Color.WHITE : Color.GRAY);
            }
        }
    };

    /**
     * Entry point for leaving the page, both from its own back button (Back) and from outside
     * (Tab, where param's toString is the target tab tag). With no changes, it leaves at once, as
     * if "No" had been chosen.
     */
    public void onBackPressed(TDLinkEnum.LeavePageState state, Object param) {
        if (isModify()) {
            showAlertDialog(state, getString(R.string.saveandleave), param);
        } else {
            afterShowAlertDialog(state, R.string.no, param);
        }
    }

    private void initValue() {
        // A fresh map is made on every view creation, so edits from an earlier view are not kept.
        mTargetMap = new HashMap<String, String>();
        initTargetValues();
        initTargetUnit();
    }

    /**
     * Writes every entry of mTargetMap to SharedPreferences: the units as strings, the positions
     * as Integer, and HBA1C_HIGH and KT_HIGH as Float. It then resets the baseline and passes the
     * same values to SettingService.
     */
    private void saveValue() {
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GLUCOSE_UNIT", mTargetMap.get("GLUCOSE_UNIT"));
        setPrefByMap("AC_LOW_POS");
        setPrefByMap("AC_HIGH_POS");
        setPrefByMap("PC_LOW_POS");
        setPrefByMap("PC_HIGH_POS");
        setPrefByMap("GEN_LOW_POS");
        setPrefByMap("GEN_HIGH_POS");
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HBA1C_UNIT", mTargetMap.get("HBA1C_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HBA1C_HIGH", Float.valueOf(mTargetMap.get("HBA1C_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "KT_HIGH", Float.valueOf(mTargetMap.get("KT_HIGH")));

        // Once saved, the current values become the baseline, so isModify returns false until the
        // next edit.
        backupData();

        // The values go to SettingService in three maps grouped by type: the units as String, the
        // positions as Integer, and the limits as Float.
        HashMap<String, String> tmpMap = new HashMap<String, String>();
        tmpMap.put("GLUCOSE_UNIT", mTargetMap.get("GLUCOSE_UNIT"));
        tmpMap.put("HBA1C_UNIT", mTargetMap.get("HBA1C_UNIT"));
        mSettingService.updateSettingConfig(tmpMap);
        
        HashMap<String, Integer> tmpMap2 = new HashMap<String, Integer>();
        tmpMap2.put("AC_LOW_POS", Integer.valueOf(mTargetMap.get("AC_LOW_POS")));
        tmpMap2.put("AC_HIGH_POS", Integer.valueOf(mTargetMap.get("AC_HIGH_POS")));
        tmpMap2.put("PC_LOW_POS", Integer.valueOf(mTargetMap.get("PC_LOW_POS")));
        tmpMap2.put("PC_HIGH_POS", Integer.valueOf(mTargetMap.get("PC_HIGH_POS")));
        tmpMap2.put("GEN_LOW_POS", Integer.valueOf(mTargetMap.get("GEN_LOW_POS")));
        tmpMap2.put("GEN_HIGH_POS", Integer.valueOf(mTargetMap.get("GEN_HIGH_POS")));
        mSettingService.updateSettingConfig(tmpMap2);
        
        HashMap<String, Float> tmpMap3 = new HashMap<String, Float>();
        tmpMap3.put("HBA1C_HIGH", Float.valueOf(mTargetMap.get("HBA1C_HIGH")));
        tmpMap3.put("KT_HIGH", Float.valueOf(mTargetMap.get("KT_HIGH")));
        mSettingService.updateSettingConfig(tmpMap3);
    }

    /**
     * Copies the ten keys that isModify and saveValue use. A null mTargetMap (before onCreateView)
     * gives a null baseline.
     */
    private void backupData() {
        if (mTargetMap != null) {
            mBackupTargetMap = new HashMap<String, String>();
            mBackupTargetMap.put("GLUCOSE_UNIT", mTargetMap.get("GLUCOSE_UNIT"));
            mBackupTargetMap.put("AC_LOW_POS", mTargetMap.get("AC_LOW_POS"));
            mBackupTargetMap.put("AC_HIGH_POS", mTargetMap.get("AC_HIGH_POS"));
            mBackupTargetMap.put("PC_LOW_POS", mTargetMap.get("PC_LOW_POS"));
            mBackupTargetMap.put("PC_HIGH_POS", mTargetMap.get("PC_HIGH_POS"));
            mBackupTargetMap.put("GEN_LOW_POS", mTargetMap.get("GEN_LOW_POS"));
            mBackupTargetMap.put("GEN_HIGH_POS", mTargetMap.get("GEN_HIGH_POS"));
            mBackupTargetMap.put("HBA1C_UNIT", mTargetMap.get("HBA1C_UNIT"));
            mBackupTargetMap.put("HBA1C_HIGH", mTargetMap.get("HBA1C_HIGH"));
            mBackupTargetMap.put("KT_HIGH", mTargetMap.get("KT_HIGH"));
        } else {
            mBackupTargetMap = null;
        }
    }

    /**
     * Compares the ten keys one by one as strings and stops at the first difference. While
     * mTargetMap exists it dereferences the baseline's values, which onCreateView guarantees by
     * calling backupData right after initValue. With no map and no baseline, it returns false.
     */
    public boolean isModify() {
        if (mTargetMap != null) {
            if (!mBackupTargetMap.get("GLUCOSE_UNIT").equals(mTargetMap.get("GLUCOSE_UNIT"))) {
                return true;
            }
            if (!mBackupTargetMap.get("AC_LOW_POS").equals(mTargetMap.get("AC_LOW_POS"))) {
                return true;
            }
            if (!mBackupTargetMap.get("AC_HIGH_POS").equals(mTargetMap.get("AC_HIGH_POS"))) {
                return true;
            }
            if (!mBackupTargetMap.get("PC_LOW_POS").equals(mTargetMap.get("PC_LOW_POS"))) {
                return true;
            }
            if (!mBackupTargetMap.get("PC_HIGH_POS").equals(mTargetMap.get("PC_HIGH_POS"))) {
                return true;
            }
            if (!mBackupTargetMap.get("GEN_LOW_POS").equals(mTargetMap.get("GEN_LOW_POS"))) {
                return true;
            }
            if (!mBackupTargetMap.get("GEN_HIGH_POS").equals(mTargetMap.get("GEN_HIGH_POS"))) {
                return true;
            }
            if (!mBackupTargetMap.get("HBA1C_UNIT").equals(mTargetMap.get("HBA1C_UNIT"))) {
                return true;
            }
            if (!mBackupTargetMap.get("HBA1C_HIGH").equals(mTargetMap.get("HBA1C_HIGH"))) {
                return true;
            }
            if (!mBackupTargetMap.get("KT_HIGH").equals(mTargetMap.get("KT_HIGH"))) {
                return true;
            }
        } else if (mBackupTargetMap != null) {
            return true;
        }
        return false;
    }

    /**
     * Turns a stored position back into mmol/L without a fragment instance: (BG_TARGET_BASE + pos)
     * / 10. For example, pos 0 gives BG_TARGET_BASE / 10, and each step adds 0.1 mmol/L.
     */
    public static float getValueByPref(Context ctx, String key, int dValue) {
        int pos = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(ctx, key, Integer.valueOf(dValue))).intValue();
        return (float) (PreferenceDefaultValue.BG_TARGET_BASE.intValue() + pos) / 10.0F;
    }

    /**
     * This is the inverse of the position formula: value * 10 is truncated to an int, and then
     * BG_TARGET_BASE is subtracted. A value with hundredths does not come back exactly.
     */
    private int getPosByValue(double value) {
        return (int) (value * 10.0D) - PreferenceDefaultValue.BG_TARGET_BASE.intValue();
    }

    /**
     * Used only while loading. It draws the text and records the position, so the map starts equal
     * to the preferences.
     */
    private void setBgViewTextAndMapByPref(GlucoseWheelButton2 view, String key, int dValue) {
        int pos = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, Integer.valueOf(dValue))).intValue();
        setBgViewTextByPos(view, pos);
        mTargetMap.put(key, String.valueOf(pos));
    }

    /**
     * Draws the text only. updateTargetValue uses it so that a reload does not overwrite positions
     * the user has already changed.
     */
    private void setBgViewTextByPref(GlucoseWheelButton2 view, String key, int dValue) {
        int pos = ((Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, Integer.valueOf(dValue))).intValue();
        setBgViewTextByPos(view, pos);
    }

    /** The glucose unit checked on this page; the targets are shown in it. */
    private TDLinkEnum.GlucoseUnit getGlucoseUnit() {
        return mBGUnit.getCheckedRadioButtonId() == R.id.mgdl ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
    }

    /** A glucose in mmol/L as text in the checked unit: one decimal in mmol/L, whole numbers in mg/dL. */
    private String getGlucoseText(double mmol) {
        return MedicalRecordUtils.getGlucoseValue(mmol / MedicalRecordUtils.convertMgdlToMmol(1), getGlucoseUnit(), getResources());
    }

    private void setBgViewTextByPos(GlucoseWheelButton2 view, int pos) {
        // A position is an offset in tenths from BG_TARGET_BASE, so the value is
        // (BG_TARGET_BASE + pos) / 10 mmol/L. It is shown in the page's glucose unit: one decimal
        // in mmol/L, whole numbers in mg/dL.
        view.setText(getGlucoseText((float) (PreferenceDefaultValue.BG_TARGET_BASE.intValue() + pos) / 10.0F));
    }

    /**
     * Positions are kept as strings in the map but stored as Integer in preferences, matching the
     * Integer cast used when they are read.
     */
    private void setPrefByMap(String key) {
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, Integer.valueOf(mTargetMap.get(key)));
    }

    /**
     * Builds a three-button dialog whose title depends on whether the page is being left by back
     * or by tab. "Yes" saves and leaves, "No" leaves without saving, and "Cancel" stays.
     */
    private void showAlertDialog(final TDLinkEnum.LeavePageState state, String message, final Object param) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(state == TDLinkEnum.LeavePageState.Back ? R.string.health_target : R.string.tab_setting)
               .setMessage(message)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Saving comes before leaving so that the preferences hold the new targets
                       // before the next screen reads them.
                       saveValue();
                       backupData();
                       afterShowAlertDialog(state, R.string.yes, param);
                       mAfterShowAlertDialogFlag = false;
                   }
               });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   // Cancel only clears the flag. The edits stay in mTargetMap and the page stays
                   // open.
                   mAfterShowAlertDialogFlag = false;
               }
           });
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   // "No" makes the unsaved edits the baseline without writing them, so isModify
                   // returns false afterwards while the preferences keep the old values.
                   backupData();
                   afterShowAlertDialog(state, R.string.no, param);
                   mAfterShowAlertDialogFlag = false;
               }
         });

        // The flag is raised before show so that it is already set while the dialog is open.
        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    /**
     * Completes a leave once the user has decided, or immediately when nothing changed. clickedId
     * is the string id of the chosen button and matters only for Tab.
     */
    private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int clickedId, Object param) {
        switch (state) {
            case Back:
                // Back pops the parent fragment's child back stack, which assumes this fragment is
                // hosted as a child fragment.
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                // The Tab path casts the activity to MainActivity to reach its tab bar. A null tab
                // bar skips the switch.
                MainActivity activity = (MainActivity) getActivity();
                TabHost tabHost = activity.getTabBar();

                if (tabHost != null) {
                    // A clickedId of cancel returns to the setting tab instead of going on to the
                    // requested one.
                    if (clickedId == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // The flag stays true while the back stack is popped and the tab whose tag
                        // is param.toString() is selected, so param must not be null here.
                        mAfterShowAlertDialogFlag = true;
                        getParentFragment().getChildFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(param.toString());
                        mAfterShowAlertDialogFlag = false;
                    }
                }

                break;
        }
    }
}
