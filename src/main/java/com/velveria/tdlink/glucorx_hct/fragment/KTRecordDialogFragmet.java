/*
 * Shows one stored measurement in a borderless dialog: its time, value, unit and upload state,
 * plus a note the user can edit. onCreate opens the database and builds the data service.
 * onCreateView then binds the views, wires the listeners and calls init, which needs that service
 * and reads the record id and display map from the arguments. The note is saved only by the focus
 * listener when the note field loses focus, which hiding the keyboard, the IME back key and onStop
 * all cause. A changed note also turns an uploaded record back to not uploaded, and the status
 * icons are redrawn.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.interfaces.RecordDialogListener;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.service.DataService;
import com.velveria.tdlink.glucorx_hct.util.DateUtils;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;
import com.velveria.tdlink.glucorx_hct.widget.edittext.LinedEditText;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("all")
public class KTRecordDialogFragmet extends NoFrameDialogFragmetBase implements View.OnClickListener{
	private MainActivity mActivity;
	private boolean mIsDemo;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private DataService mDataService;
	/**
	 * Set from the arguments in init. The focus listener loads the record by this id each time it
	 * saves.
	 */
	private int mMedicalRecordId;
	private RecordDialogListener mHandler;
	private KeyboardAwareRelativeLayout mRoot;
	private ImageView mIvClose,mIvUploadState,mIvUploadState2;
	private TextView mTvType,mTvTime,mTvResult,mTvUnit,mTvUploadMsg;
	private LinedEditText mEtNote;
	/**
	 * The last saved note text. The focus listener compares against it so it saves only real
	 * changes, so it must be non-null before the field can lose focus; init sets it to the stored
	 * note or an empty string.
	 */
	private String strNotes;
	/**
	 * Display values worked out by the caller: res_tv_unit and res_value_color hold resource ids,
	 * and strValue holds the result text; init reads all three.
	 */
	private Map<String, Object> mMap;
	private Locale mLocale;
	/**
	 * The record id and the display map go into the arguments bundle, so a dialog the system makes
	 * again, as after a rotation, has them too. The listener is a plain field set here, and is null
	 * in such a dialog.
	 */
	public static KTRecordDialogFragmet newInstance(int medicalRecordId,RecordDialogListener handler,Map<String, Object> map){
		KTRecordDialogFragmet f = new KTRecordDialogFragmet();
		Bundle args = new Bundle();
		args.putInt("MEDICAL_RECORD_ID", medicalRecordId);
		args.putSerializable("MAP", (Serializable) map);
		f.setArguments(args);
		f.mHandler = handler;
		return f;
	}
	@Override
	public void onClick(View v) {
		// Only the close icon is registered with this listener, so any click that reaches here
		// closes the dialog.
		dismiss();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.kt_detail_record_dialog, container, false);
		findViews(view);
		setListeners();
		init();
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Clearing focus here runs the focus listener, so a note still being typed is saved as the
		// dialog goes away; the listener is told afterwards.
		mEtNote.clearFocus();
		if(mHandler != null)mHandler.onStop();
	}
	private void setInstance() {
		mActivity = (MainActivity) getActivity();
		// The preference is turned into text and parsed, so demo mode is on only when that text
		// reads "true" in any case; the flag is then passed to every data service call.
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(mActivity);
		// The service built on this database is used by init and by the focus listener, so this
		// has to run in onCreate, before onCreateView.
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, mIsDemo);
	}
	
	private void findViews(View view){
		mRoot = (KeyboardAwareRelativeLayout)view.findViewById(R.id.root);
		mTvType = (TextView) view.findViewById(R.id.tv_type);
		mTvTime = (TextView) view.findViewById(R.id.tv_time);
		
		mIvClose = (ImageView) view.findViewById(R.id.iv_close);
		mTvResult = (TextView) view.findViewById(R.id.tv_result);	
		mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
		mIvUploadState = (ImageView) view.findViewById(R.id.iv_upload_state);
		mIvUploadState2 = (ImageView) view.findViewById(R.id.iv_upload_state2);
	    mTvUploadMsg = (TextView)view.findViewById(R.id.tv_upload_message);
	    
	    mEtNote = (LinedEditText) view.findViewById(R.id.lv_notes);
	}
	private void setListeners() {
		mIvClose.setOnClickListener(this);
		mRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);
		mEtNote.setOnFocusChangeListener(mEtNoteOnFocusChangeListener);
		mEtNote.setOnEditTextImeBackListener(mNotesLinedEditTextListener);
	}
	private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {

    	@Override
        public void onKeyboardStateChanged(int state) {
            switch(state) {
                // Only a hidden keyboard is handled. Clearing focus sends the note through the focus
                // listener's save path.
                case KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE:
                	mEtNote.clearFocus();
                    break;
                default:
                    break;
            }
        }
    };
    private View.OnFocusChangeListener mEtNoteOnFocusChangeListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
            // Hiding the keypad happens only on focus loss, but the save below is checked on every
            // focus change and acts only when the text differs from strNotes.
            if (!hasFocus)
            	GuiUtils.setKeypadVisibility(mActivity, mEtNote, View.INVISIBLE);
            if(!strNotes.equals(mEtNote.getText().toString())){
            	strNotes = mEtNote.getText().toString();
            	// The record is read again from storage rather than kept in a field, so the note
            	// is written over the current stored record.
            	MedicalRecord record = mDataService.findMedicalRecordByMedicalRecordId(mMedicalRecordId, mIsDemo);
            	record.setContent(strNotes);
            	mDataService.updateNote(record, mIsDemo);
            	// an uploaded record is marked as not uploaded again after its note changes
            	if(record.getRecStatus() == 1){
	    			record.setRecStatus(2);
	    			mDataService.updateMedicalRecordRecStatus(record, mIsDemo);
				}
            	// The second icon marks that a note exists and is shown only for non-empty
            	// content.
            	mIvUploadState2.setVisibility(View.INVISIBLE);
    			if(!TextUtils.isEmpty(record.getContent()))
    				mIvUploadState2.setVisibility(View.VISIBLE);
    			// Status 1 shows uploaded, and 2 or any other value shows not uploaded. Since
    			// status 1 was just turned into 2, a changed note always ends up with the not
    			// uploaded icon and text.
    			switch (record.getRecStatus()) {
    				case 2:
    					mIvUploadState.setImageResource(R.drawable.data_unload);
    					mTvUploadMsg.setText(R.string.not_upload);				
    	                break;
    	        	case 1:
    	        		mIvUploadState.setImageResource(R.drawable.data_ok);
    	        		mTvUploadMsg.setText(R.string.uploaded);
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
    		// The back key that closes the keyboard ends editing the same way, through the focus
    		// listener.
    		mEtNote.clearFocus();
        }
	};
	private void init() {
		strNotes = "";
		mLocale = getResources().getConfiguration().locale;
		mMedicalRecordId = getArguments().getInt("MEDICAL_RECORD_ID");
		mMap = (Map<String, Object>) getArguments().getSerializable("MAP");
		// The view object gives the note, the status and the measure date; the value, unit and
		// color come from the map instead.
		MedicalRecordVO vo = mDataService.findMedicalRecordVOByMedicalRecordId(mMedicalRecordId, mIsDemo);
		strNotes = vo.getContent();
		// A record with no note shows an empty field, and strNotes stays non-null for the equals
		// check in the focus listener.
		if(strNotes == null)strNotes = "";
		mEtNote.setText(strNotes);
		mIvUploadState2.setVisibility(View.INVISIBLE);
		if(!TextUtils.isEmpty(vo.getContent()))
			mIvUploadState2.setVisibility(View.VISIBLE);
		switch (vo.getRecStatus()) {
			case 2:
				mIvUploadState.setImageResource(R.drawable.data_unload);
				mTvUploadMsg.setText(R.string.not_upload);				
                break;
        	case 1:
        		mIvUploadState.setImageResource(R.drawable.data_ok);
        		mTvUploadMsg.setText(R.string.uploaded);
        		break;
			default:
				mIvUploadState.setImageResource(R.drawable.data_unload);
				mTvUploadMsg.setText(R.string.not_upload);
				break;
		}
		mTvTime.setText(DateUtils.getDateString(mActivity, mLocale, vo.getMeasureDate(), true, false));
		// Map values are read through toString and then parsed, so a missing key or a non-numeric
		// value throws here.
		int res_tv_unit = Integer.valueOf(mMap.get("res_tv_unit").toString());
		String strValue = mMap.get("strValue").toString();
		int res_value_color = Integer.valueOf(mMap.get("res_value_color").toString());
		// A color id of 0 means none, and the result keeps the layout's text color; for example
		// res_value_color 0 with strValue 5.6 shows 5.6 in the default color.
		if(res_value_color!=0){
			mTvResult.setTextColor(getResources().getColor(res_value_color));
		}
		// The unit is a string resource id, so setText(int) shows that resource's text, not the
		// number.
		mTvUnit.setText(res_tv_unit);
		mTvResult.setText(strValue);
	}
}
