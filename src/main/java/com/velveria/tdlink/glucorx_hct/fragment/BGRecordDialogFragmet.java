/*
 * Shows one stored glucose record in a frameless dialog and saves edits to its note. onCreate must
 * run before onCreateView: setInstance opens the database and builds mDataService, which init then
 * uses to load the record by the id from the arguments. init fills the time, slot icon, upload
 * state and note from that record, but takes the result text, unit and colour from the caller's
 * maps. Hiding the keyboard, pressing IME back and onStop all clear the note's focus, and the
 * focus listener is where changed text is written back and the upload state is refreshed.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.interfaces.RecordDialogListener;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.service.DataService;
import com.velveria.tdlink.glucorx_hct.util.DateUtils;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;
import com.velveria.tdlink.glucorx_hct.widget.edittext.LinedEditText;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own click listener, and only the close image is registered with it, so that click
 * dismisses the dialog.
 */
public class BGRecordDialogFragmet extends NoFrameDialogFragmetBase implements View.OnClickListener {

    /**
     * These four are set in setInstance during onCreate, before any view code reads them.
     */
    private MainActivity mActivity;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private DataService mDataService;

    private RecordDialogListener mHandler;
    private Locale mLocale;
    /**
     * Read once from the "DEMO_MODE" preference and passed to every DataService call, so all
     * lookups and writes go to the store that flag selects.
     */
    private boolean mIsDemo;
    private int mMedicalRecordId;
    /**
     * Holds the last note text known to match the stored content. The focus listener writes to the
     * database only when the field's text differs from it.
     */
    private String strNotes;
    private TDLinkEnum.GlucoseUnit mUnit;
    /**
     * mMap supplies the main result's text, unit resource and colour resource, and mMap2 the Hct
     * text. Both are read back from the arguments Bundle in init.
     */
    private Map<String, Object> mMap;
    private Map<String, Object> mMap2;

    private KeyboardAwareRelativeLayout mRoot;
    private TextView mTvTime;
    private ImageView mIvClose;
    private ImageView mIvSlot;
    private TextView mTvResult;
    private TextView mTvUnit;
    private RelativeLayout mRlHct;
    private RelativeLayout mRlHb;
    private TextView mTvHctResult;
    private TextView mTvHbResult;
    private TextView mTvHbUnit;
    private ImageView mIvUploadState;
    private ImageView mIvUploadState2;
    private TextView mTvUploadMsg;

    private LinedEditText mEtNote;

    /**
     * The record id and both maps go into the arguments Bundle, so a dialog the system makes again,
     * as after a rotation, has them too. The handler is a plain field, and is null in such a
     * dialog. mMap must contain "res_tv_unit", "strValue" and "res_value_color", or init()
     * throws. map2 may be null, and then the Hct row stays hidden.
     */
    public static BGRecordDialogFragmet newInstance(int medicalRecordId, RecordDialogListener handler,
                                                    Map<String, Object> map, Map<String, Object> map2) {
        BGRecordDialogFragmet f = new BGRecordDialogFragmet();

        Bundle args = new Bundle();
        args.putInt("MEDICAL_RECORD_ID", medicalRecordId);
        // The cast needs the map's class to implement Serializable, as HashMap does, or it throws
        // ClassCastException here. A null map passes the cast.
        args.putSerializable("MAP", (Serializable) map);
        args.putSerializable("MAP2", (Serializable) map2);
        f.setArguments(args);

        f.mHandler = handler;

        return f;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs here rather than in onCreateView so that mDataService exists before init queries
        // it.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bg_detail_record_dialog, container, false);

        findViews(view);
        setListeners();
        // Must follow findViews, because init writes into every view field.
        init();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // If the note had focus, clearing it fires the focus listener at once, so an edited note
        // is saved before the handler is told about the stop.
        mEtNote.clearFocus();
        if (mHandler != null)
            mHandler.onStop();
    }

    private void setInstance() {
        mActivity = (MainActivity) getActivity();
        // The stored value goes through toString and Boolean.valueOf. Only "true", in any letter
        // case, gives demo mode, and any other text gives false.
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.valueOf(false)).toString());
        mDbHelper = DbHelper.getDbHelper(mActivity);
        mDb = mDbHelper.openDb();
        mDataService = DataService.newInstance(mDb, mIsDemo);
    }

    private void findViews(View view) {
        mRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        mTvTime = (TextView) view.findViewById(R.id.tv_time);
        mIvClose = (ImageView) view.findViewById(R.id.iv_close);
        mIvSlot = (ImageView) view.findViewById(R.id.iv_slot);
        mTvResult = (TextView) view.findViewById(R.id.tv_result);
        mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
        mRlHct = (RelativeLayout) view.findViewById(R.id.rl_hct);
        mRlHb = (RelativeLayout) view.findViewById(R.id.rl_hb);
        mTvHctResult = (TextView) view.findViewById(R.id.tv_hct);
        mTvHbResult = (TextView) view.findViewById(R.id.tv_hb);
        mTvHbUnit = (TextView) view.findViewById(R.id.tv_hb_unit);
        mIvUploadState = (ImageView) view.findViewById(R.id.iv_upload_state);
        mIvUploadState2 = (ImageView) view.findViewById(R.id.iv_upload_state2);
        mTvUploadMsg = (TextView) view.findViewById(R.id.tv_upload_message);
        mEtNote = (LinedEditText) view.findViewById(R.id.lv_notes);
    }

    private void setListeners() {
        mIvClose.setOnClickListener(this);
        mRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);

        mEtNote.setOnFocusChangeListener(mEtNoteOnFocusChangeListener);
        mEtNote.setOnEditTextImeBackListener(mNotesLinedEditTextListener);
    }

    private void init() {
        strNotes = "";

        mUnit = MedicalRecordUtils.getGlucoseUnitSetting(mActivity);
        mLocale = getResources().getConfiguration().locale;
        mMedicalRecordId = getArguments().getInt("MEDICAL_RECORD_ID");
        mMap = (Map<String, Object>) getArguments().getSerializable("MAP");
        mMap2 = (Map<String, Object>) getArguments().getSerializable("MAP2");
        // The code below needs vo to be non-null and to be either a BGRecordVO or an
        // ExtraBGRecordVO. The else branch casts to ExtraBGRecordVO without a check.
        MedicalRecordVO vo = mDataService.findMedicalRecordVOByMedicalRecordId(mMedicalRecordId, mIsDemo);

        PCLinkLibraryEnum.MeasurementType voType;
        if (vo instanceof BGRecordVO) {
            voType = ((BGRecordVO) vo).getMeasurementType();
        } else {
            voType = ((ExtraBGRecordVO) vo).getMeasurementType();
        }

        // Only the BG type sets the slot icon, and it casts vo to BGRecordVO, so a BG type must
        // come from that class. For example, slot AC shows ic_ac_white, PC shows ic_pc_white, and
        // any other slot hides the icon. For other types the icon keeps its layout default.
        if (voType == PCLinkLibraryEnum.MeasurementType.BG) {
            mIvSlot.setVisibility(View.VISIBLE);
            switch (((BGRecordVO) vo).getSlot()) {
                case AC:
                    mIvSlot.setImageResource(R.drawable.ic_ac_white);
                    break;
                case PC:
                    mIvSlot.setImageResource(R.drawable.ic_pc_white);
                    break;
                default:
                    mIvSlot.setVisibility(View.GONE);
                    break;
            }
        }

        // A null note becomes "", so the edit text shows empty and the later strNotes.equals call
        // always has a non-null receiver.
        strNotes = vo.getContent();
        if (strNotes == null)
            strNotes = "";

        mEtNote.setText(strNotes);

        // The second state icon is visible only when the record has note text.
        mIvUploadState2.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(vo.getContent()))
            mIvUploadState2.setVisibility(View.VISIBLE);

        // Status 1 shows the uploaded icon and text. Status 2 and every other value show not
        // uploaded.
        switch (vo.getRecStatus()) {
            case 1:
                mIvUploadState.setImageResource(R.drawable.data_ok);
                mTvUploadMsg.setText(R.string.uploaded);
                break;
            case 2:
                mIvUploadState.setImageResource(R.drawable.data_unload);
                mTvUploadMsg.setText(R.string.not_upload);
                break;
            default:
                mIvUploadState.setImageResource(R.drawable.data_unload);
                mTvUploadMsg.setText(R.string.not_upload);
                break;
        }

        mTvTime.setText(DateUtils.getDateString(mActivity, mLocale, vo.getMeasureDate(), true, false));

        String strHctValue = "";
        String strHbValue = "";

        // Each value goes through toString and Integer.valueOf, so the map may hold an Integer or
        // a numeric String. A missing key throws NullPointerException. res_tv_unit is a string
        // resource id and res_value_color a colour resource id.
        int res_tv_unit = Integer.valueOf(mMap.get("res_tv_unit").toString());
        String strValue = mMap.get("strValue").toString();
        int res_value_color = Integer.valueOf(mMap.get("res_value_color").toString());

        if (mMap2 != null)
            strHctValue = mMap2.get("strValue").toString();

        mTvUnit.setText(res_tv_unit);
        mTvResult.setText(strValue);
        // A colour of 0 means no resource, and the layout's default text colour stays.
        if (res_value_color != 0)
            mTvResult.setTextColor(getResources().getColor(res_value_color));

        mTvHctResult.setText(strHctValue);
        mTvHbResult.setText(strHbValue);
        // A row shows only when its text is non-empty. For example, a null mMap2 leaves
        // strHctValue as "", so the Hct row is GONE. strHbValue is not assigned after it is
        // declared, so the Hb row ends GONE.
        mRlHct.setVisibility("".equals(strHctValue) ? View.GONE : View.VISIBLE);
        mRlHb.setVisibility("".equals(strHbValue) ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the hide state is handled. Clearing focus there sends the note through the focus
     * listener's save path.
     */
    private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            switch (state) {
                case KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE:
                    mEtNote.clearFocus();
                    break;
            }
        }
    };

    private View.OnFocusChangeListener mEtNoteOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // This also runs when the field gains focus, but the text then still equals strNotes,
            // so nothing is written.
            if (!hasFocus) {
                GuiUtils.setKeypadVisibility(mActivity, mEtNote, View.INVISIBLE);
            }
            // For example, a stored note "a" that is edited to "ab" differs, so strNotes becomes
            // "ab" and the record is saved. Leaving the text as "a" skips all of this.
            if (!strNotes.equals(mEtNote.getText().toString())) {
                strNotes = mEtNote.getText().toString();
                // The MedicalRecord entity is reloaded by id, not taken from the VO used in init.
                // Its content is replaced and stored through updateNote.
                MedicalRecord medicalRecord = mDataService.findMedicalRecordByMedicalRecordId(mMedicalRecordId, mIsDemo);
                medicalRecord.setContent(strNotes);
                mDataService.updateNote(medicalRecord, mIsDemo);
                // A record marked uploaded (1) is set to 2, so the edited note shows as not
                // uploaded. Any other status is left as it is.
                if (medicalRecord.getRecStatus() == 1) {
                    medicalRecord.setRecStatus(2);
                    mDataService.updateMedicalRecordRecStatus(medicalRecord, mIsDemo);
                }

                // The unit labels are reset from the glucose unit setting, which replaces the unit
                // text that init took from mMap's res_tv_unit.
                switch (mUnit) {
                    case mgdL:
                        mTvUnit.setText(R.string.mg_dl);
                        mTvHbUnit.setText(R.string.mg_dl);
                        break;
                    case mmolL:
                        mTvUnit.setText(R.string.mmol_l);
                        mTvHbUnit.setText(R.string.mmol_l);
                        break;
                }

                mIvUploadState2.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(medicalRecord.getContent()))
                    mIvUploadState2.setVisibility(View.VISIBLE);

                // Uses the same status mapping as init, now applied to the status that may just
                // have changed.
                switch (medicalRecord.getRecStatus()) {
                    case 1:
                        mIvUploadState.setImageResource(R.drawable.data_ok);
                        mTvUploadMsg.setText(R.string.uploaded);
                        break;
                    case 2:
                        mIvUploadState.setImageResource(R.drawable.data_unload);
                        mTvUploadMsg.setText(R.string.not_upload);
                        break;
                    default:
                        mIvUploadState.setImageResource(R.drawable.data_unload);
                        mTvUploadMsg.setText(R.string.not_upload);
                        break;
                }
            }
        }
    };

    private LinedEditText.LinedEditTextListener mNotesLinedEditTextListener = new LinedEditText.LinedEditTextListener() {
        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            // IME back only clears focus. The focus listener then hides the keypad and saves a
            // changed note.
            mEtNote.clearFocus();
        }
    };

}
