/*
 * Shows the stored measurement records as a list with one tap-to-edit dialog per record. During
 * onCreate the fragment opens the database and a DataService. Once the view exists, initDatas
 * loads every record once and groups it by measurement type into mMap, and init builds the list
 * for the checked radio button. RecordListAdapter draws each row from the map that getParams
 * returns, and it adds the paired hematocrit value to glucose rows. Tapping a row opens a record
 * dialog, and when that dialog stops, updateVoNote reloads the record's note and upload status
 * into both the adapter list and mMap.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum.UaUnit;
import com.velveria.tdlink.glucorx_hct.interfaces.RecordDialogListener;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.service.DataService;
import com.velveria.tdlink.glucorx_hct.util.DateUtils;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.MathUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.util.ShareUtils;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils.convertKetoneMgdlToMmol;
import static com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils.convertLacMgdlToMmol;
import static com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils.convertMgdlToMmol;

public class DataFragment extends Fragment {
    public static final String TAG = "DataFragment";

    /**
     * Takes no arguments; all state is built later in the lifecycle callbacks.
     */
    public static DataFragment newInstance(){
        DataFragment fragment = new DataFragment();
        return fragment;
    }

    private MainActivity mActivity;
    private boolean mIsDemo;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private DataService mDataService;
    /**
     * Records grouped by measurement type, filled once in initDatas; every radio change and note
     * refresh reads or updates these lists instead of querying again.
     */
    private Map<MeasurementType, List<MedicalRecordVO>> mMap;
    private TDLinkEnum.GlucoseUnit mUnit;
    private TDLinkEnum.GlucoseUnit mCholUnit;
    private TDLinkEnum.UaUnit mUaUnit;

    /**
     * Adapter position of the tapped row, or -1 when nothing is selected; it drives the row
     * highlight and tells the dialog listener which row to refresh.
     */
    private int mSelectedItem;

    /**
     * Non-null while a record dialog is open, so showMedicalRecordDialog opens at most one; the
     * dialog listener's onStop clears it.
     */
    private DialogFragment mDialogFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database and DataService are created here so they exist before onViewCreated calls
        // initDatas.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.data, container,
                false);

        findViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initDatas has to run before init, because init reads its lists from mMap and needs the
        // views bound in onCreateView.
        initDatas();
        init();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runtime permissions are only requested on API 23 and above, and only while
        // needRequestPermission is still 0, so the request is made once; 1 marks a request in
        // progress and 2 marks all granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //do nothing
        } else if (mActivity.needRequestPermission == 0) {
            //no permission is requested. It should start requesting the permissions.
            if (!mActivity.checkPermissions()) {
                //if not all permissions are granted -> Request ALL runtime permissions
                mActivity.needRequestPermission = 1;
                mActivity.requestPermissions();
            } else {
                //all permissions are already granted
                mActivity.needRequestPermission = 2;
            }
        }
    }

    private RadioGroup mMeasureCategory;
    private ListView mLvRecord;

    private static final String FRAGMENT_MEDICAL_RECORD_DIALOG = "FRAGMENT_MEDICAL_RECORD_DIALOG";

    private void findViews(View view) {
        mMeasureCategory = view.findViewById(R.id.measure_category);
        mLvRecord = view.findViewById(R.id.record_list);
        // mBtnExport is declared at the end of the class.
        mBtnExport = view.findViewById(R.id.btn_export);
    }

    private void setInstance() {
        mActivity = (MainActivity)getActivity();
        // The preference comes back as an Object, so it is read as a string and parsed; any value
        // other than "true" gives false.
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", false).toString());
        mDbHelper = DbHelper.getDbHelper(mActivity);
        // The one opened database is handed to DataService, and every later query goes through
        // that service.
        mDb = mDbHelper.openDb();
        mDataService = DataService.newInstance(mDb, mIsDemo);
    }

    private void setListeners() {
        mMeasureCategory.setOnCheckedChangeListener(mMeasureCategoryOnCheckedChangeListener);
        mLvRecord.setOnItemClickListener(mRecordListOnItemClickListener);
        mBtnExport.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Export covers the stored records as a whole, whichever category is checked in the
            // radio group.
            ShareUtils.ExportToCSV(mActivity, getFragmentManager());
        }
    };

    private void initDatas() {
        // Unit settings are read only here, so a changed setting shows up only when the view is
        // created again.
        mUnit = MedicalRecordUtils.getGlucoseUnitSetting(mActivity);
        mCholUnit = MedicalRecordUtils.getCholUnitSetting(mActivity);
        mUaUnit = MedicalRecordUtils.getUaUnitSetting(mActivity);
        // The query is given a null measure type, and its result is split below by each record's
        // own type.
        List<MedicalRecordVO> vos = mDataService.findMedicalRecordByMeasureType(null, mIsDemo);
        if (vos != null) {
            mMap = new HashMap<>();

            // Only these seven types get a list, and init reads BG, KT and HEMATOCRIT from them.
            mMap.put(MeasurementType.BG, new ArrayList<MedicalRecordVO>());
            mMap.put(MeasurementType.HEMATOCRIT, new ArrayList<MedicalRecordVO>());
            mMap.put(MeasurementType.KT, new ArrayList<MedicalRecordVO>());
            mMap.put(MeasurementType.HB, new ArrayList<MedicalRecordVO>());
            mMap.put(MeasurementType.LACTATE, new ArrayList<MedicalRecordVO>());
            mMap.put(MeasurementType.UA, new ArrayList<MedicalRecordVO>());
            mMap.put(MeasurementType.CHOL, new ArrayList<MedicalRecordVO>());

            MeasurementType voType;
            for (int i = 0; i < vos.size(); i++) {
                MedicalRecordVO vo = vos.get(i);
                // A record that is not a BGRecordVO is cast to ExtraBGRecordVO to read its type.
                if (vo instanceof BGRecordVO)
                    voType = ((BGRecordVO)vo).getMeasurementType();
                else
                    voType = ((ExtraBGRecordVO)vo).getMeasurementType();
                mMap.get(voType).add(vo);
            }
        }
    }

    private void init() {
        // Row positions change with the new filter, so the old selection no longer points at the
        // same record.
        mSelectedItem = -1;

        // A fresh list is used so that sorting and later edits by position never reorder the lists
        // held in mMap; the adapter keeps this list.
        List<MedicalRecordVO> vos = new ArrayList<>();
        List<MedicalRecordVO> hctVos = new ArrayList<>();
        // If no handled button is checked, for example when getCheckedRadioButtonId returns -1,
        // vos stays empty and only the ten filler rows show.
        switch (mMeasureCategory.getCheckedRadioButtonId()) {
            case R.id.all:
                // "All" concatenates glucose then ketone records; the sort below interleaves them
                // by date.
                vos.addAll(mMap.get(MeasurementType.BG));
                vos.addAll(mMap.get(MeasurementType.KT));
                break;
            case R.id.bg:
                vos.addAll(mMap.get(MeasurementType.BG));
                break;
            case R.id.kt:
                vos.addAll(mMap.get(MeasurementType.KT));
                break;
        }
        // newest first; same date ordered by record id, highest first
        Collections.sort(vos, new Comparator<MedicalRecordVO>() {

            @Override
            public int compare(MedicalRecordVO vo, MedicalRecordVO vo2) {
                // Returning -1 when vo is later puts it first: a record at 10:00 against one at
                // 09:00 gives -1, so 10:00 is listed first. With equal times, ids 7 and 5 give 7
                // first.
                int value = -1;
                if (vo.getMeasureDate().getTime() > vo2.getMeasureDate().getTime()) {
                    return value;
                } else if (vo.getMeasureDate().getTime() < vo2.getMeasureDate().getTime()) {
                    return -value;
                } else {
                    if (vo.getMedicalRecordId() > vo2.getMedicalRecordId()) {
                        return value;
                    } else if (vo.getMedicalRecordId() < vo2.getMedicalRecordId()) {
                        return -value;
                    } else {
                        return 0;
                    }
                }
            }
        });

        // For the ketone view the hematocrit list stays empty, so getPairedHctVo finds no partner
        // and no hematocrit column is drawn.
        if (mMeasureCategory.getCheckedRadioButtonId() != R.id.kt) {
            hctVos.addAll(mMap.get(MeasurementType.HEMATOCRIT));
            // Hematocrit records are ordered by date only, newest first; they are not shown as
            // rows and serve only for pairing in getPairedHctVo.
            Collections.sort(hctVos, new Comparator<MedicalRecordVO>() {

                @Override
                public int compare(MedicalRecordVO vo, MedicalRecordVO vo2) {
                    int value = -1;
                    if (vo.getMeasureDate().getTime() > vo2.getMeasureDate().getTime()) {
                        return value;
                    } else if (vo.getMeasureDate().getTime() < vo2.getMeasureDate().getTime()) {
                        return -value;
                    } else {
                        return 0;
                    }
                }
            });
        }

        // The first call creates and binds the adapter. Later calls, made on radio changes, swap
        // the lists into the existing adapter and redraw.
        if (mAdapter == null) {
            mAdapter = new RecordListAdapter(mActivity, vos, hctVos);
            mLvRecord.setAdapter(mAdapter);
        }
        else {
            mAdapter.setMedicalRecordVOs(vos, hctVos);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switching category only refilters mMap in memory; the database is not queried again.
     */
    private OnCheckedChangeListener mMeasureCategoryOnCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            init();
        }
    };

    private OnItemClickListener mRecordListOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or beyond the real record count are filler rows. With 3 records,
            // tapping position 5 clears the selection and opens nothing.
            if (position < mAdapter.getRecordCount()) {
                MedicalRecordVO vo = (MedicalRecordVO) mAdapter.getItem(position);
                if (vo != null) {
                    int voId = vo.getMedicalRecordId();
                    Map<String, Object> extraParams = null;
                    MeasurementType voType;
                    if (vo instanceof BGRecordVO) {
                        voType = ((BGRecordVO)vo).getMeasurementType();
                        // The paired hematocrit record is passed to the glucose dialog only when
                        // its value is positive and not Invalid; otherwise extraParams stays null.
                        ExtraBGRecordVO extraVo = mAdapter.getPairedHctVo(vo);
                        if (extraVo != null && extraVo.getValue() > 0 && extraVo.getValueState() != PCLinkLibraryEnum.ValueState.Invalid)
                            extraParams = getParams(extraVo);
                    }
                    else
                        voType = ((ExtraBGRecordVO)vo).getMeasurementType();
                    Map<String, Object> params = getParams(vo);
                    // The dialog gets the same display map that the row uses, so both show the
                    // same formatted value and color.
                    showMedicalRecordDialog(voId, voType, params, extraParams);
                }
                mSelectedItem = position;
            } else {
                mSelectedItem = -1;
            }
            // Redraws so that the highlight follows mSelectedItem.
            mAdapter.notifyDataSetChanged();
        }
    };

    private RecordListAdapter mAdapter;

    /**
     * Draws the sorted records followed by empty filler rows. It keeps the lists it is given as
     * they are, not copies, so the fragment's edits by position show up after
     * notifyDataSetChanged.
     */
    private class RecordListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<MedicalRecordVO> mVos;
        private List<MedicalRecordVO> mHctVos;

        public RecordListAdapter(Context context, List<MedicalRecordVO> vos, List<MedicalRecordVO> hctVos) {
            mInflater = LayoutInflater.from(context);
            mVos = vos;
            mHctVos = hctVos;
        }

        /**
         * Number of real records, null-safe, unlike getCount, which includes the filler rows.
         */
        public int getRecordCount() {
            return mVos != null? mVos.size():0;
        }

        /**
         * With 3 records this returns 10, so 7 filler rows are drawn; with 12 records it returns
         * 12.
         */
        @Override
        public int getCount() {
            // always show at least 10 rows, padding with empty ones
            return mVos.size()>=10?mVos.size():10;
        }

        @Override
        public Object getItem(int position) {

            // Filler positions return null.
            return position < mVos.size() ? mVos.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position; no record id is exposed here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Recycled rows reuse the cached ViewHolder. Each text, color and visibility set in
            // one branch below is reset in the other, so a recycled view never shows a stale
            // record.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.record_content, null);
                holder = new ViewHolder();
                holder.rlBg = convertView.findViewById(R.id.rl_bg);
                holder.rlHct = convertView.findViewById(R.id.rl_hct);
                holder.rlHb = convertView.findViewById(R.id.rl_hb);
                holder.tvDate = convertView.findViewById(R.id.tv_date);
                holder.tvType = convertView.findViewById(R.id.tv_type);
                holder.tvResult = convertView.findViewById(R.id.result);
                holder.tvHctResult = convertView.findViewById(R.id.hct_result);
                holder.tvHbResult = convertView.findViewById(R.id.hb_result);
                holder.ivUploadState = convertView.findViewById(R.id.upload_state);
                holder.ivUploadState2= convertView.findViewById(R.id.upload_state2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Position 0 counts as row 1 and gets the odd color; the selected row's background
            // then overrides either color.
            if ((position + 1) % 2 == 0) {
                convertView.setBackgroundResource(R.color.list_row_even);

            } else {
                convertView.setBackgroundResource(R.color.list_row_odd);
            }

            if (position == mSelectedItem) {
                convertView.setBackgroundResource(R.drawable.data_selected);
            }


            Map<String, Object> map;
            if (position < mVos.size()) {
                MedicalRecordVO vo = mVos.get(position);
                if (vo instanceof BGRecordVO)
                    holder.measurementType = ((BGRecordVO)vo).getMeasurementType();
                else
                    holder.measurementType = ((ExtraBGRecordVO)vo).getMeasurementType();
                holder.medicalRecordId = vo.getMedicalRecordId();
                String timeStr = DateUtils.getDateString(mActivity, getResources().getConfiguration().locale, vo.getMeasureDate(), true, false);
                holder.tvDate.setText(timeStr);
                // The second icon is shown only when the record has note content.
                holder.ivUploadState2.setVisibility(View.INVISIBLE);
                if(!TextUtils.isEmpty(vo.getContent()))
                    holder.ivUploadState2.setVisibility(View.VISIBLE);
                // Status 1 shows the ok icon; every other status, including 2, shows the
                // not-uploaded icon.
                switch (vo.getRecStatus()) {
                    case 1:
                        holder.ivUploadState.setImageResource(R.drawable.data_ok);
                        break;
                    case 2:
                        holder.ivUploadState.setImageResource(R.drawable.data_unload);
                        break;
                    default:
                        holder.ivUploadState.setImageResource(R.drawable.data_unload);
                        break;
                }

                holder.tvResult.setVisibility(View.VISIBLE);
                holder.ivUploadState.setVisibility(View.VISIBLE);
                String strHctValue = "", strHbValue = "";
                map = getParams(vo);

                int res_tv_unit = Integer.valueOf(map.get("res_tv_unit").toString());
                String strTitle = map.get("strTitle").toString();
                String strValue = map.get("strValue").toString();
                int res_slot = Integer.valueOf(map.get("res_slot").toString());
                boolean isQC = Boolean.valueOf(map.get("isQC").toString());
                int res_value_color = Integer.valueOf(map.get("res_value_color").toString());

                // Only glucose rows look for a hematocrit partner. map is reassigned here, but
                // title, value and color were already taken from the glucose map above, so only
                // strHctValue comes from the partner.
                if (holder.measurementType == MeasurementType.BG) {
                    ExtraBGRecordVO vo2 = getPairedHctVo(vo);
                    if (vo2 != null && vo2.getValue() > 0 && vo2.getValueState() != PCLinkLibraryEnum.ValueState.Invalid) {
                        map = getParams(vo2);
                        strHctValue = map.get("strValue").toString();
                    }
                }

                holder.tvType.setText(strTitle);
                holder.tvResult.setText(strValue);
                // The color is set on each bind because a recycled view keeps the color of the
                // record it last showed.
                if(res_value_color!=0)
                    holder.tvResult.setTextColor(getResources().getColor(res_value_color));
                else
                    holder.tvResult.setTextColor(getResources().getColor(R.color.data_text_color));
                holder.tvHctResult.setText(strHctValue);
                holder.tvHbResult.setText(strHbValue);
                // The hematocrit area collapses when no valid partner was found.
                holder.rlHct.setVisibility(TextUtils.isEmpty(strHctValue)? View.GONE:View.VISIBLE);
                holder.rlHb.setVisibility(TextUtils.isEmpty(strHbValue)? View.GONE:View.VISIBLE);
            } else {
                // Filler rows clear their texts and hide the icons and extra areas, so a recycled
                // record view turns blank.
                holder.tvDate.setText("");
                holder.tvResult.setText("");
                holder.tvResult.setTextColor(getResources().getColor(R.color.data_text_color));
                holder.tvType.setText("");

                holder.tvResult.setVisibility(View.INVISIBLE);
                holder.ivUploadState.setVisibility(View.INVISIBLE);

                holder.ivUploadState2.setVisibility(View.INVISIBLE);
                holder.rlHct.setVisibility(View.GONE);
                holder.rlHb.setVisibility(View.GONE);
            }

            return convertView;
        }

        // the hematocrit record belonging to a glucose record is the one whose id is one lower
        private ExtraBGRecordVO getPairedHctVo(MedicalRecordVO vo) {
            if (mHctVos != null) {
                // Linear scan, first match wins: a glucose record with id 42 pairs with the
                // hematocrit record with id 41, and the match is cast to ExtraBGRecordVO.
                for (MedicalRecordVO vo2:mHctVos) {
                    if (vo.getMedicalRecordId() == (vo2.getMedicalRecordId()+1))
                        return (ExtraBGRecordVO) vo2;
                }
            }

            return null;
        }
        /**
         * Caches the child views of one row so getView does not repeat the findViewById calls when
         * it reuses a view.
         */
        class ViewHolder {
            RelativeLayout rlBg;
            RelativeLayout rlHct;
            RelativeLayout rlHb;
            TextView tvDate, tvType, tvResult, tvHctResult, tvHbResult;
            ImageView ivUploadState,ivUploadState2;
            MeasurementType measurementType;
            int medicalRecordId;
        }

        /**
         * Only swaps the references; the caller must call notifyDataSetChanged, as init does.
         */
        public void setMedicalRecordVOs(List<MedicalRecordVO> vos, List<MedicalRecordVO> hctVos) {
            mVos = vos;
            mHctVos = hctVos;
        }

        /**
         * Out-of-range positions are ignored, so filler rows cannot be written.
         */
        public void setMedicalRecordVO(int position, MedicalRecordVO vo) {
            if (mVos != null && position < mVos.size()) {
                mVos.set(position, vo);
            }
        }
    }

    /**
     * Called when the record dialog stops. It clears mDialogFragment so another dialog can open,
     * and it reloads the selected row's note and status, since the dialog may have changed them.
     */
    private RecordDialogListener mRecordDialogListener = new RecordDialogListener() {

        @Override
        public void onStop() {
            mDialogFragment = null;
            if (mSelectedItem != -1) {
                // mSelectedItem is only set to a real record position or -1, so getItem returns a
                // record here.
                MedicalRecordVO vo = (MedicalRecordVO) mAdapter.getItem(mSelectedItem);
                updateVoNote(vo);
                // updateVoNote changed the object in place, so this stores the same reference back
                // before the redraw.
                mAdapter.setMedicalRecordVO(mSelectedItem, vo);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Copies content and recStatus from the database row into the given record, then copies the
     * content into the matching entry of mMap's list for its type, so later category changes show
     * the new note. Returns true only when that entry is found; a missing database row leaves the
     * record's fields as they were.
     */
    private boolean updateVoNote(MedicalRecordVO inVo) {
        MedicalRecord medicalRecord = mDataService.findMedicalRecordByMedicalRecordId(inVo.getMedicalRecordId(), mIsDemo);
        if (medicalRecord != null) {
            inVo.setContent(medicalRecord.getContent());
            inVo.setRecStatus(medicalRecord.getRecStatus());
        }

        List<MedicalRecordVO> vos = null;
        if(inVo instanceof BGRecordVO) {
            vos = mMap.get(((BGRecordVO)inVo).getMeasurementType());
        } else {
            vos = mMap.get(((ExtraBGRecordVO)inVo).getMeasurementType());
        }

        if (vos != null) {
            for (int i = 0; i < vos.size(); i++) {
                MedicalRecordVO vo = vos.get(i);
                if (vo.getMedicalRecordId() == inVo.getMedicalRecordId()) {
                    vo.setContent(inVo.getContent());
                    return true;
                }
            }
        }
        return false;
    }

    private void showMedicalRecordDialog(int medicalRecordId, MeasurementType measureType, Map<String, Object> params, Map<String, Object> extraParams) {
        // An open dialog blocks a second one until the listener's onStop clears the field.
        if (mDialogFragment == null) {
            // Glucose gets its own dialog, which also receives the hematocrit params; ketone and
            // hemoglobin share another dialog that receives no extra params. No other type is
            // matched by this switch.
            switch (measureType) {
                case BG:
                    mDialogFragment = BGRecordDialogFragmet.newInstance(medicalRecordId, mRecordDialogListener, params, extraParams);
                    break;
                case KT:
                case HB:
                    mDialogFragment = KTRecordDialogFragmet.newInstance(medicalRecordId, mRecordDialogListener, params);
                    break;
            }
            // The dialog is shown in the child fragment manager under a fixed tag.
            mDialogFragment.show(getChildFragmentManager(), FRAGMENT_MEDICAL_RECORD_DIALOG);
        }
    }

    /**
     * Builds the display data for one record as a map with six keys: strTitle, res_tv_unit,
     * strValue, res_slot, isQC and res_value_color. Callers read the values back through toString.
     * Types without a case keep the defaults below: an empty title and value, unit and slot 0, not
     * QC, and the normal color.
     */
    private Map<String, Object> getParams(MedicalRecordVO vo) {
        Map<String, Object> map;

        String strTitle = "";
        int res_tv_unit = 0;
        String strValue = "";
        float trueValue = 0;
        int res_slot = 0;
        boolean isQC = false;
        int res_value_color = R.color.statistics_normal_text_color;

        MeasurementType type;
        if (vo instanceof BGRecordVO) {
            type = ((BGRecordVO)vo).getMeasurementType();
        } else{
            type = ((ExtraBGRecordVO)vo).getMeasurementType();
        }

        float highLimitF=0,lowLimitF=0;

        switch (type)
        {
            case BG:
                strTitle = getString(R.string.bg);
                if (mUnit == GlucoseUnit.mgdL) {
                    res_tv_unit = R.string.mg_dl;
                } else {
                    res_tv_unit = R.string.mmol_l;
                }
                // The stored glucose is handled as mg/dL: it is bounded at 600 and 20 and
                // converted to mmol/L for the target limits, while the displayed text follows
                // mUnit.
                trueValue = ((float)((BGRecordVO) vo).getGlucose());
                float trueVal_mmol = (float)convertMgdlToMmol(trueValue);
                strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(trueValue, mUnit, getResources()));
                // Above 600 the value is replaced by the "high" text and color, and below 20 by
                // the "low" text and color. The slot limits below can still recolor it, but they
                // only ever set a high or low color.
                if(trueValue>600) {
                    strValue =getString(R.string.record_high);
                    res_value_color = R.color.statistics_high_text_color;
                }
                else if(trueValue<20) {
                    strValue =getString(R.string.record_low);
                    res_value_color = R.color.statistics_low_text_color;
                }

                // isQC marks control-solution readings taken from type1, not from the slot.
                if(((BGRecordVO) vo).getType1()== BloodGlucoseType.QC)
                    isQC=true;



                //High Low Color
                lowLimitF = HealthTargetFragment.getValueByPref(mActivity, "AC_LOW_POS", PreferenceDefaultValue.AC_LOW_POS);
                // AC limits are loaded first. AC uses them, PC and General reload their own, and
                // any other slot leaves the color as it is and the slot icon at 0.
                highLimitF = HealthTargetFragment.getValueByPref(mActivity, "AC_HIGH_POS", PreferenceDefaultValue.AC_HIGH_POS);

                if(((BGRecordVO) vo).getSlot()== BloodGlucoseType.AC) {
                    res_slot = R.drawable.ic_ac_white;

                    // Limits are compared with the mmol/L value, so the target preferences are
                    // taken as mmol/L.
                    if (trueVal_mmol > highLimitF) {
                        res_value_color = R.color.statistics_high_text_color;
                    } else if (trueVal_mmol < lowLimitF) {
                        res_value_color = R.color.statistics_low_text_color;
                    }
                }
                else if(((BGRecordVO) vo).getSlot()== BloodGlucoseType.PC) {
                    res_slot = R.drawable.ic_pc_white;
                    lowLimitF = HealthTargetFragment.getValueByPref(mActivity, "PC_LOW_POS", PreferenceDefaultValue.PC_LOW_POS);
                    highLimitF = HealthTargetFragment.getValueByPref(mActivity, "PC_HIGH_POS", PreferenceDefaultValue.PC_HIGH_POS);

                    if (trueVal_mmol > highLimitF) {
                        res_value_color = R.color.statistics_high_text_color;
                    } else if (trueVal_mmol < lowLimitF) {
                        res_value_color = R.color.statistics_low_text_color;
                    }
                }
                else if(((BGRecordVO) vo).getSlot()== BloodGlucoseType.General) {
                    lowLimitF = HealthTargetFragment.getValueByPref(mActivity, "GEN_LOW_POS", PreferenceDefaultValue.GEN_LOW_POS);
                    highLimitF = HealthTargetFragment.getValueByPref(mActivity, "GEN_HIGH_POS", PreferenceDefaultValue.GEN_HIGH_POS);

                    if (trueVal_mmol > highLimitF) {
                        res_value_color = R.color.statistics_high_text_color;
                    } else if (trueVal_mmol < lowLimitF) {
                        res_value_color = R.color.statistics_low_text_color;
                    }
                }


                break;

            case KT:
                strTitle = getString(R.string.kt);
                res_tv_unit = R.string.mmol_l;
                // The display text is formatted from the raw value; the value is then converted to
                // mmol/L, and the 8 and 0.1 bounds and the limits are checked on that converted
                // value.
                trueValue = ((float) ((ExtraBGRecordVO) vo).getValue());
                strValue = MedicalRecordUtils.getKetoneValue(trueValue, getResources());
                trueValue = (float)convertKetoneMgdlToMmol(trueValue);
                if(trueValue>8)
                    strValue =getString(R.string.record_high);
                else if(trueValue<0.1f)
                    strValue =getString(R.string.record_low);

                // The casts need these preferences, and their defaults, to hold Float values.
                lowLimitF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"KT_LOW",PreferenceDefaultValue.KT_LOW);
                highLimitF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"KT_HIGH",PreferenceDefaultValue.KT_HIGH);
                //High Low Color
                if (trueValue > highLimitF) {
                    res_value_color = R.color.kt_high;
                } else if (trueValue < lowLimitF) {
                    res_value_color = R.color.kt_normal;
                }
                else{
                    res_value_color = R.color.kt_low;
                }

                break;

            case HB:
                strTitle = getString(R.string.hb);
                res_tv_unit = R.string.g_dl;
                trueValue = ((float) ((ExtraBGRecordVO) vo).getValue());
                // Hemoglobin is shown with one decimal and compared with its limits in the same
                // raw units.
                strValue = MathUtils.convertValueToString(trueValue, "#0.0");

                lowLimitF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"HB_LOW",PreferenceDefaultValue.HB_LOW);
                highLimitF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"HB_HIGH",PreferenceDefaultValue.HB_HIGH);

                if(trueValue>highLimitF) {
                    res_value_color = R.color.statistics_high_text_color;
                }else if(trueValue<lowLimitF) {
                    res_value_color = R.color.statistics_low_text_color;
                }

                break;
            // Hematocrit is shown as a whole number with no range coloring, so it keeps the normal
            // color.
            case HEMATOCRIT:
                strTitle = getString(R.string.hct);
                res_tv_unit = R.string.po;
                trueValue = ((float)((ExtraBGRecordVO) vo).getValue());
                strValue = MathUtils.convertValueToString(trueValue, "###");
                break;
            case LACTATE:
                strTitle = getString(R.string.lactate);
                res_tv_unit = R.string.mmol_l;
                trueValue = ((float) ((ExtraBGRecordVO) vo).getValue());
                strValue = MedicalRecordUtils.getLacValue(trueValue, getResources());
                // As with ketone, the text comes from the raw value while the 23 and 0.3 bounds
                // and the high limit use the mmol/L conversion. Lactate has no low limit, so low
                // values keep the normal color.
                trueValue = (float)convertLacMgdlToMmol(trueValue);
                if(trueValue>23) {
                    strValue = getString(R.string.record_high);
                }
                else if(trueValue<0.3f) {
                    strValue = getString(R.string.record_low);
                }

                highLimitF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"LACTATE_HIGH",PreferenceDefaultValue.LACTATE_HIGH);
                if(trueValue>highLimitF) {
                    res_value_color = R.color.statistics_high_text_color;
                }
                break;
            case UA:
                strTitle = getString(R.string.ua);
                if (mUaUnit == UaUnit.mgdL) {
                    res_tv_unit = R.string.mg_dl;
                } else {
                    res_tv_unit = R.string.µmol_l;
                }

                trueValue = ((float)((ExtraBGRecordVO) vo).getValue());
                strValue = String.valueOf(MedicalRecordUtils.getUaValue(trueValue, mUaUnit, getResources()));
                // The bounds and the UA_HIGH limit are checked on the raw stored value, whichever
                // unit mUaUnit selects for display.
                if(trueValue>20) {
                    strValue = getString(R.string.record_high);
                    res_value_color = R.color.statistics_high_text_color;
                }
                else if(trueValue<3) {
                    strValue = getString(R.string.record_low);
                    res_value_color = R.color.statistics_low_text_color;
                }

                highLimitF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"UA_HIGH",PreferenceDefaultValue.UA_HIGH);
                if(trueValue>highLimitF) {
                    res_value_color = R.color.statistics_high_text_color;
                }
                break;

            case CHOL:
                strTitle = getString(R.string.chol);
                if (mCholUnit == GlucoseUnit.mgdL) {
                    res_tv_unit = R.string.mg_dl;
                } else {
                    res_tv_unit = R.string.mmol_l;
                }
                trueValue = ((float)((ExtraBGRecordVO) vo).getValue());
                // Cholesterol uses the glucose converter with its own unit setting. The 500 and
                // 100 bounds only change the text; only CHOL_HIGH changes the color, so a LOW
                // reading keeps the normal color.
                strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(trueValue, mCholUnit, getResources()));
                if(trueValue>500)
                    strValue =getString(R.string.record_high);
                else if(trueValue<100)
                    strValue =getString(R.string.record_low);

                highLimitF = (Float) SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"CHOL_HIGH",PreferenceDefaultValue.CHOL_HIGH);
                if(trueValue>highLimitF) {
                    res_value_color = R.color.statistics_high_text_color;
                }
                break;

            default:
                break;
        }
        
        // These key names are what getView and the record dialogs read, so renaming one means
        // changing every reader.
        map = new HashMap<>();
        map.put("strTitle",strTitle);
        map.put("res_tv_unit",res_tv_unit);
        map.put("strValue",strValue);
        map.put("res_slot",res_slot);
        map.put("isQC",isQC);
        map.put("res_value_color",res_value_color);

        return map;
    }

    /**
     * Export button, bound in findViews and wired to mOnClickListener in setListeners.
     */
    private Button mBtnExport;

}
