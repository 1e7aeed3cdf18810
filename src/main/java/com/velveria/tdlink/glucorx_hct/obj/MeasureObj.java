/*
 * Runs one measurement session with a meter connected through the audio jack. `init()` registers a
 * listener on the shared `AudioController` and powers the meter on once the activity's audio
 * object is ready. The listener callbacks then move the user through a series of dialogs as the
 * meter reports firmware version, project code, strip type and measuring states. `OnReadValue`
 * builds a library record that matches the strip type and imports it through `ImportService`, or,
 * for a QC reading, stores a converted copy in the static `qcBgRecord`. `uninit()` and
 * `onUnPlugged()` power the meter off and restore the saved audio volume and ringer mode, and
 * `close()` drops the activity and service references.
 */
package com.velveria.tdlink.glucorx_hct.obj;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecordForBGExtra;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.tdlink.audiodecodelibrary.AudioConnection;
import com.velveria.tdlink.audiodecodelibrary.constant.Enums;
import com.velveria.tdlink.audiodecodelibrary.meter.record.AbstractRecord;
import com.velveria.tdlink.audiolibrary.AudioController;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.fragment.BgmMeasuring;
import com.velveria.tdlink.glucorx_hct.fragment.DataProcessing;
import com.velveria.tdlink.glucorx_hct.fragment.InsertStrip;
import com.velveria.tdlink.glucorx_hct.fragment.StripType;
import com.velveria.tdlink.glucorx_hct.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.model.MeterProfile;
import com.velveria.tdlink.glucorx_hct.service.DataService;
import com.velveria.tdlink.glucorx_hct.service.ImportService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 量測管理
 */
public class MeasureObj {
	private final long CONNECT_TIMEOUT_MILLIS = 20000;// 傳送連線超時(20秒)
	@SuppressWarnings("unused")
	private final long HARDWARE_TIMEOUT_MILLIS = 5000;// 未接傳輸線超時(5秒)
	private final long STRIP_TIMEOUT_MILLIS = 20000;// 傳送試片超時(20秒)

	/**
	 * Read from the `DEMO_MODE` preference in `setInstance`, read again on each
	 * `convertToMedicalRecord` call, and passed to every import.
	 */
	private boolean isDemo;
	private MainActivity activity;
	private ImportService importService;
	private InsertStrip insertStrip;
	private StripType stripTypeDlg;
	private BgmMeasuring bgmMeasuring;
	private DataProcessing processDlg;
	/**
	 * Set by `init()` and cleared by `uninit()` or by the first `OnError`, so at most one error is
	 * reported between an `init()` and the next error or `uninit()`.
	 */
	private boolean processing;
	/**
	 * The error dialog currently showing. While it is non-null, `OnError` opens no second dialog
	 * and `OnBgmMeasuring` ignores every state change.
	 */
	private Dialog alertDlg;
	/**
	 * Set by `OnCodeCard`, cleared by `OnCodeCardRemove`, and read by the strip-timeout runnable
	 * when it fires. The same-named parameter of `OnStripType` shadows this field and does not
	 * change it.
	 */
	private boolean isCodeCard;
	/**
	 * Code number from the latest `OnStripType`; it is copied into every record built in
	 * `OnReadValue` and into the measuring dialog.
	 */
	private int codeNum;
	/**
	 * Reset to General on plug-in and replaced by `OnStripType`; `OnReadValue` switches on it to
	 * pick the record class, and it is handed to `afterMeasure`.
	 */
	private PCLinkLibraryEnum.BloodGlucoseType stripType;
	/**
	 * The reading type chosen by the user in the measuring dialog. `OnReadValue` falls back to
	 * General when none was chosen, and nothing here resets it, so a choice carries over to later
	 * readings made through this object.
	 */
	private PCLinkLibraryEnum.BloodGlucoseType subType;
	/**
	 * Last temperature reported by the meter; records store it as an int in tenths, for example
	 * 25.5 becomes 255.
	 */
	private float temp;

	private AudioController audioCtrl;
	/**
	 * All three fields use -1 to mean that no volume snapshot is held; `unInitVolume` puts them
	 * back to -1 after restoring.
	 */
	private int oldRingerMode = -1;
	private int oldVolume = -1;
	private int currentVolume = -1;

	// 感應耳機 開關
	private boolean isPlugged;

	/**
	 * Five daily-routine times keyed by preference name, with defaults used when a preference is
	 * unset. They are read once at construction, so later preference edits are not seen by this
	 * object.
	 */
	private Map<String, String> timeMap;


	/**
	 * Static, so it is shared by every instance; it holds the last QC reading converted by
	 * `convertToMedicalRecord`, and nothing in this class clears it.
	 */
	public static MedicalRecordVO qcBgRecord = null;

	/**
	 * 建構式
	 * 
	 * @param activity
	 */
	public MeasureObj(MainActivity activity) {
		this.activity = activity;
		// `activity` must be assigned first, because `setInstance` and `initTimeMap` use it as the
		// preferences and database context.
		setInstance();
		initTimeMap();
	}

	/**
	 * 資源釋放
	 */
	public void close() {
		// After this call, the callbacks below must not fire. Only the last step of `OnReadValue`
		// and `OnCodeCardRemove` check `activity` for null.
		importService = null;
		activity = null;
	}

	private void setInstance() {
		DbHelper dbHelper = DbHelper.getDbHelper(activity);
		SQLiteDatabase db = dbHelper.openDb();
		// The stored value is turned into text and parsed, so any value other than "true"
		// (ignoring case) counts as not demo.
		isDemo = Boolean
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						activity, "DEMO_MODE", false).toString());
		importService = new ImportService(db, isDemo, activity);
	}

	private void initTimeMap() {
		timeMap = new HashMap<String, String>();
		timeMap.put("GET_UP_TIME", String
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						activity, "GET_UP_TIME", "07:00")));
		timeMap.put("BREAKFAST_TIME", String
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						activity, "BREAKFAST_TIME",
						"08:00")));
		timeMap.put("LUNCH_TIME", String
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						activity, "LUNCH_TIME", "12:00")));
		timeMap.put("DINNER_TIME", String
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						activity, "DINNER_TIME",
						"18:00")));
		timeMap.put("SLEEP_TIME", String
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						activity, "SLEEP_TIME", "23:00")));
	}

	/**
	 * 轉換 BG, HCT, KT, HB, LAC, UA, CHOL
	 */
	private MedicalRecordVO convertToMedicalRecord(
			com.velveria.pclinklibrary.meter.record.AbstractRecord meterRecord) {
		MedicalRecord medicalRecord = new MedicalRecord();
		// Raw data is set only when the record carries received commands; otherwise the raw-data
		// field is left unset.
		if(meterRecord.getRawRxCmdList().size() > 0){
			medicalRecord.setRawData(meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString());
		}
		
		medicalRecord.setRecStatus(0);
		// Of the seven branches, only the blood glucose branch also fills `value4` (a copy of the
		// type value), the measure slot and `value5`. A record of any other class keeps only its
		// raw data and status 0.
		if (meterRecord instanceof BloodGlucoseRecord) {
			BloodGlucoseRecord bloodGlucoseRecord = (BloodGlucoseRecord) meterRecord;
			medicalRecord.setMeasureDateTime(bloodGlucoseRecord.getMeasureTime()
					.getTime());
			medicalRecord
					.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG
							.getValue());
			medicalRecord.setType1(bloodGlucoseRecord.getType().getValue());
			medicalRecord.setType2(bloodGlucoseRecord.getType2().getValue());
			medicalRecord.setValue1(bloodGlucoseRecord
					.getGlucoseValue());
			medicalRecord.setValue4(bloodGlucoseRecord.getType().getValue());
			medicalRecord.setLow(bloodGlucoseRecord.getLow());
			medicalRecord.setHigh(bloodGlucoseRecord.getHigh());
			medicalRecord.setValueState(bloodGlucoseRecord.getValueState());
			// The eat-time preference is stored as a Float and mapped to an `EatTime`.
			// `calGlucoseTimeRange` uses it with the measure time and the `timeMap` to produce an
			// array: element 1 becomes the measure slot, and the whole array is reduced to
			// `value5`.
			TDLinkEnum.EatTime eatTime = MedicalRecordUtils
					.getEatTime((Float) SharePreferencesUtils
							.getValueFromSharedPreferences(activity,
									"EAT_TIME", PreferenceDefaultValue.EAT_TIME));
			int[] glucoseTimeRangeArray = MedicalRecordUtils
					.calGlucoseTimeRange(
							bloodGlucoseRecord.getType(),
							medicalRecord.getMeasureDateTime(), timeMap,
							eatTime);
			medicalRecord.setMeasureSlot(glucoseTimeRangeArray[1]);
			medicalRecord.setValue5(MedicalRecordUtils.getGlucoseTimeSlot(glucoseTimeRangeArray));
			
		} else if (meterRecord instanceof HCTRecord) {
			HCTRecord hctRecord = (HCTRecord) meterRecord;
			medicalRecord.setMeasureDateTime(hctRecord.getMeasureTime()
					.getTime());
			medicalRecord
					.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT
							.getValue());
			medicalRecord.setType1(hctRecord.getType().getValue());
			medicalRecord.setType2(hctRecord.getType2().getValue());
			medicalRecord.setValue1(hctRecord.getValue());
			medicalRecord.setLow(hctRecord.getLow());
			medicalRecord.setHigh(hctRecord.getHigh());
			medicalRecord.setValueState(hctRecord.getValueState());
		} else if (meterRecord instanceof KTRecord) {
			KTRecord ktRecord = (KTRecord) meterRecord;
			medicalRecord.setMeasureDateTime(ktRecord.getMeasureTime()
					.getTime());
			medicalRecord
					.setMeasurementType(PCLinkLibraryEnum.MeasurementType.KT
							.getValue());
			medicalRecord.setType1(ktRecord.getType().getValue());
			medicalRecord.setType2(ktRecord.getType2().getValue());
			medicalRecord.setValue1(ktRecord.getValue());
			medicalRecord.setLow(ktRecord.getLow());
			medicalRecord.setHigh(ktRecord.getHigh());
			medicalRecord.setValueState(ktRecord.getValueState());
		} else if (meterRecord instanceof HBRecord) {
			HBRecord hbRecord = (HBRecord) meterRecord;
			medicalRecord.setMeasureDateTime(hbRecord.getMeasureTime()
					.getTime());
			medicalRecord
					.setMeasurementType(PCLinkLibraryEnum.MeasurementType.HB
							.getValue());
			medicalRecord.setType1(hbRecord.getType().getValue());
			medicalRecord.setType2(hbRecord.getType2().getValue());
			medicalRecord.setValue1(hbRecord.getValue());
			medicalRecord.setLow(hbRecord.getLow());
			medicalRecord.setHigh(hbRecord.getHigh());
			medicalRecord.setValueState(hbRecord.getValueState());
		} else if (meterRecord instanceof LACRecord) {
			LACRecord lacRecord = (LACRecord) meterRecord;
			medicalRecord.setMeasureDateTime(lacRecord.getMeasureTime()
					.getTime());
			medicalRecord
					.setMeasurementType(PCLinkLibraryEnum.MeasurementType.LACTATE
							.getValue());
			medicalRecord.setType1(lacRecord.getType().getValue());
			medicalRecord.setType2(lacRecord.getType2().getValue());
			medicalRecord.setValue1(lacRecord.getValue());
			medicalRecord.setLow(lacRecord.getLow());
			medicalRecord.setHigh(lacRecord.getHigh());
			medicalRecord.setValueState(lacRecord.getValueState());
		} else if (meterRecord instanceof UARecord) {
			UARecord uaRecord = (UARecord) meterRecord;
			medicalRecord.setMeasureDateTime(uaRecord.getMeasureTime()
					.getTime());
			medicalRecord
					.setMeasurementType(PCLinkLibraryEnum.MeasurementType.UA
							.getValue());
			medicalRecord.setType1(uaRecord.getType().getValue());
			medicalRecord.setType2(uaRecord.getType2().getValue());
			medicalRecord.setValue1(uaRecord.getValue());
			medicalRecord.setLow(uaRecord.getLow());
			medicalRecord.setHigh(uaRecord.getHigh());
			medicalRecord.setValueState(uaRecord.getValueState());
		} else if (meterRecord instanceof CHOLRecord) {
			CHOLRecord cholRecord = (CHOLRecord) meterRecord;
			medicalRecord.setMeasureDateTime(cholRecord.getMeasureTime()
					.getTime());
			medicalRecord
					.setMeasurementType(PCLinkLibraryEnum.MeasurementType.CHOL
							.getValue());
			medicalRecord.setType1(cholRecord.getType().getValue());
			medicalRecord.setType2(cholRecord.getType2().getValue());
			medicalRecord.setValue1(cholRecord.getValue());
			medicalRecord.setLow(cholRecord.getLow());
			medicalRecord.setHigh(cholRecord.getHigh());
			medicalRecord.setValueState(cholRecord.getValueState());
		}
		// The database is reopened and the demo flag re-read on every call, so the conversion
		// follows the current preference rather than the value read at construction.
		DbHelper dbHelper = DbHelper.getDbHelper(activity);
		SQLiteDatabase db = dbHelper.openDb();
		isDemo = Boolean
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						activity, "DEMO_MODE", false).toString());
		DataService dataService = DataService.newInstance(db, isDemo);
		return dataService.convertToMedicalRecordVO(medicalRecord);
	}

	/**
	 * 初始化音量
	 */
	private void initVolume() {
		// A snapshot is taken only when none is held, so a second call cannot overwrite the user's
		// original volume with the raised one.
		if (oldVolume == -1) {
			AudioManager am = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);
			oldRingerMode = am.getRingerMode();
			oldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Forces the normal ringer mode and sets music volume to half of the maximum,
			// truncated; for example, a maximum of 15 gives (int)7.5 = 7.
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float percent = 0.5f;
			currentVolume = (int) (maxVolume * percent);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		}
	}

	/**
	 * 歸還音量
	 */
	private void unInitVolume() {
		if (oldVolume != -1) {
			AudioManager am = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);
			// Volume is restored before the ringer mode, using the values saved by `initVolume`.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
			am.setRingerMode(oldRingerMode);

			oldVolume = -1;
			currentVolume = -1;
			oldRingerMode = -1;
		}
	}

	/**
	 * 試片超時
	 */
	private void stripTimeout() {
		// A `Handler` created this way posts to the looper of the calling thread, here the
		// `OnStripType` callback. The posted runnable is never cancelled, so it always runs 20
		// seconds later.
		Handler handler = new Handler();
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// The runnable acts only if the strip-type dialog is still open, meaning the
				// measuring screen, a code-card removal or an error has not cleared it. It then
				// replaces any error dialog and, unless a code card is present, shows the timeout
				// error, which closes every dialog.
				if (stripTypeDlg != null) {
					if (alertDlg != null) {
						alertDlg.dismiss();
						alertDlg = null;
					}
					if (!isCodeCard)// 逾時後仍未插入數位碼卡，顯示超時，返回
                        alertDlg = showErrorDlg(
                                activity.getString(R.string.upload_message_connection_timeout),
                                true);
				}
			}
		};
		handler.postDelayed(r, STRIP_TIMEOUT_MILLIS);// 20秒
	}

	private Dialog showError60Dlg(String err_str, boolean gotoLastTab) {
		return showErrorDlg(err_str, gotoLastTab, true);
	}

	private Dialog showErrorDlg(String err_str, boolean gotoLastTab) {
		return showErrorDlg(err_str, gotoLastTab, false);
	}

	/**
	 * 顯示錯誤對話框
	 * 
	 * @param err_str
	 *            錯誤訊息字串內容
	 * @param gotoLastTab
	 *            是否回上一頁
	 * @param isErr60
	 *            是否為找不到硬體錯誤
	 */
	private Dialog showErrorDlg(String err_str, boolean gotoLastTab,
			boolean isErr60) {
		// With `gotoLastTab` set, every dialog in the flow (including the audio object's alert) is
		// dismissed and its field nulled, so later callbacks create fresh ones.
		if (gotoLastTab) {
			if (activity.getAudioObj().mAlertDlg != null) {
				activity.getAudioObj().mAlertDlg.dismiss();
				activity.getAudioObj().mAlertDlg = null;
			}
			if (processDlg != null) {
				processDlg.dismiss();
				processDlg = null;
			}
			if (insertStrip != null) {
				insertStrip.dismiss();
				insertStrip = null;
			}
			if (stripTypeDlg != null) {
				stripTypeDlg.dismiss();
				stripTypeDlg = null;
			}
			if (bgmMeasuring != null) {
				bgmMeasuring.dismiss();
				bgmMeasuring = null;
			}
		}
		Dialog dialog = null;
		// An empty message shows nothing and returns null, although the dialogs may already have
		// been torn down above.
		if (!TextUtils.isEmpty(err_str)) {
			// The button closes the dialog, clears `alertDlg`, shuts down the audio object and
			// switches to the data tab. It is attached only when `gotoLastTab` is true; otherwise
			// the dialog gets no listener.
			CustomAlertOnClickListener onClickListener = new CustomAlertOnClickListener() {

				@Override
				public void onClick(Dialog dialog, View view) {
					dialog.dismiss();
					if (alertDlg != null){
						alertDlg = null;
					}
					activity.getAudioObj().uninit();
					activity.changeTab(MainActivity.TAB_DATA);
				}
			};
			String title = activity.getString(R.string.confirm);
			// The hardware-not-found variant differs only in its title.
			if (isErr60) {
				title = activity.getString(R.string.hardware_not_found);
			}
			dialog = GuiUtils.showConfirmDialog(activity, false, title,
					err_str, gotoLastTab ? onClickListener : null);
		}
		return dialog;
	}

	/**
	 * 插入耳機
	 */
	public void onPlugged() {
		// `isPlugged` becomes true even when `audioCtrl` is null, in which case nothing is
		// started. The volume is set before `powerOn`, so the meter is woken at the prepared
		// level.
		if (!isPlugged) {
			isPlugged = true;
			stripType = PCLinkLibraryEnum.BloodGlucoseType.General;
			if (audioCtrl != null) {
				audioCtrl.startWrite();
				audioCtrl.startRead();
				initVolume();
				audioCtrl.powerOn(false);
			}
		}
	}

	/**
	 * 拔出耳機
	 */
	public void onUnPlugged() {
		// Only the processing and insert-strip dialogs are closed here. `audioCtrl` is kept,
		// unlike in `uninit()`, so a later plug-in can restart the same controller.
		if (audioCtrl != null) {
			if (isPlugged) {
				isPlugged = false;
			}
			if (processDlg != null) {
				processDlg.dismiss();
				processDlg = null;
			}
			if (insertStrip != null) {
				insertStrip.dismiss();
				insertStrip = null;
			}
			unInitVolume();
			audioCtrl.powerOff(false);
			audioCtrl.stopWrite();
			audioCtrl.stopRead();
		}
	}

	public void init() {
		// `processing` is re-armed on every call, which allows `OnError` to report again.
		processing = true;
		// The listener is registered only when the controller is fetched. `uninit()` nulls the
		// controller, so the next `init()` fetches and registers again.
		if (audioCtrl == null) {
			audioCtrl = activity.getAudioObj().getAudioCtrl();
			audioCtrl.setAudioConnectionListener(mAudioConnectionListener);
		}

		// When the audio object is not ready yet, the meter is not powered here; `onPlugged()`
		// must be called later.
		if (activity.getAudioObj().preparedPowerOn()) {
			onPlugged();
		}
	}

	public void uninit() {
		if (processing){
			processing = false;
		}
		// Shuts down in the same order as `onUnPlugged`, then drops the controller and clears
		// `isPlugged` so `onPlugged` can run again after the next `init()`.
		if (audioCtrl != null) {
			unInitVolume();
			audioCtrl.powerOff(false);
			audioCtrl.stopWrite();
			audioCtrl.stopRead();
			audioCtrl = null;
			isPlugged = false;
		}
	}

	private BgmMeasuring.onTypeChanged mOnTypeChanged = new BgmMeasuring.onTypeChanged() {

		@Override
		public void onChanged(PCLinkLibraryEnum.BloodGlucoseType type) {
			subType = type;
			// The two enums are matched by constant name, so `valueOf` throws
			// `IllegalArgumentException` if a name exists in only one of them. `audioCtrl` must be
			// non-null when the user changes the type.
			audioCtrl.setDataType(Enums.BloodGlucoseType.valueOf(type.name()));
		}
	};

	/**
	 * Audio 連線監聽事件
	 */
	private AudioConnection.audioConnectionListener mAudioConnectionListener = new AudioConnection.audioConnectionListener() {

		@Override
		public void OnStripType(int codeNum, Enums.BloodGlucoseType stripType,
				boolean isCodeCard) {
			MeasureObj.this.codeNum = codeNum;
			// Converted by constant name, as in `mOnTypeChanged`.
			MeasureObj.this.stripType = PCLinkLibraryEnum.BloodGlucoseType.valueOf(stripType.name());
			if (insertStrip != null) {
				insertStrip.dismiss();
				insertStrip = null;
			}
			// The dialog and its timeout are created only once per strip-type dialog; a repeated
			// report just updates `codeNum` and `stripType`.
			if (stripTypeDlg == null) {
				stripTypeDlg = StripType.newInstance(isCodeCard, codeNum, PCLinkLibraryEnum.BloodGlucoseType.valueOf(stripType.name()));
				stripTypeDlg.setCancelable(false);
				stripTypeDlg.show(activity.getSupportFragmentManager(),
						"FRAGMENT_STRIP_TYPE");
				if (!isCodeCard) {// 非數位碼卡要設定超時
					stripTimeout();
				}
			}
		}

		@Override
		public void OnStripInsert() {
		}

		@Override
		public void OnReadTemperatureValue(float temperature) {
			temp = temperature;
		}

		@Override
		public void OnReadValue(float value, int hctValue, int hbValue, Enums.BloodGlucoseType type) {
			BloodGlucoseRecord bloodSugarRecord = null;
			AbstractRecordForBGExtra bgRawData = null;
			List<int[]> rxCmdList = new ArrayList<int[]>();
			Calendar c = Calendar.getInstance();
			// Every strip type not listed below, including general blood glucose, takes the
			// default branch. That branch truncates the value to an int (123.7 becomes 123), while
			// the extra types keep the float.
			switch(stripType){
				//bg
				default:
					bloodSugarRecord = new BloodGlucoseRecord(
							rxCmdList, // ArrayList<int[]>
							c.getTime(), // measureTime
							PCLinkLibraryEnum.User.CurrentUser, // user
							false, //isCompletedRecord
							(int)value, // value
							codeNum, //codeNum
							PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()), //BloodGlucoseType
							stripType, //StripType
							(int)(temp * 10) //temperature
					);
					break;
				//extra
				case KETONE:
					// Each extra type zeroes `hctValue`, so only a default-branch reading can add
					// a hematocrit record below.
					hctValue = 0;
					bgRawData = new KTRecord(
							rxCmdList, // ArrayList<int[]>
							c.getTime(), // measureTime
							PCLinkLibraryEnum.User.CurrentUser, // user
							false, //isCompletedRecord
							value, // value
							codeNum, //codeNum
							PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()), //BloodGlucoseType
							(int)(temp * 10) //temperature
					);
					break;
				case HB:
					hctValue = 0;
					bgRawData = new HBRecord(
							rxCmdList, // ArrayList<int[]>
							c.getTime(), // measureTime
							PCLinkLibraryEnum.User.CurrentUser, // user
							false, //isCompletedRecord
							value, // value
							codeNum, //codeNum
							PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()), //BloodGlucoseType
							(int)(temp * 10) //temperature
					);
					break;
				case UA:
					hctValue = 0;
					bgRawData = new UARecord(
							rxCmdList, // ArrayList<int[]>
							c.getTime(), // measureTime
							PCLinkLibraryEnum.User.CurrentUser, // user
							false, //isCompletedRecord
							value, // value
							codeNum, //codeNum
							PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()), //BloodGlucoseType
							(int)(temp * 10) //temperature
					);
					break;
				case CHOL:
					hctValue = 0;
					bgRawData = new CHOLRecord(
							rxCmdList, // ArrayList<int[]>
							c.getTime(), // measureTime
							PCLinkLibraryEnum.User.CurrentUser, // user
							false, //isCompletedRecord
							value, // value
							codeNum, //codeNum
							PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()), //BloodGlucoseType
							(int)(temp * 10) //temperature
					);
					break;
				case LACTATE:
					hctValue = 0;
					bgRawData = new LACRecord(
							rxCmdList, // ArrayList<int[]>
							c.getTime(), // measureTime
							PCLinkLibraryEnum.User.CurrentUser, // user
							false, //isCompletedRecord
							value, // value
							codeNum, //codeNum
							PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()), //BloodGlucoseType
							(int)(temp * 10) //temperature
					);
					break;
			}

			if(subType==null){
				subType = PCLinkLibraryEnum.BloodGlucoseType.General;
			}
			// Serial number and project code come from the preferences that `OnSerialNo` and
			// `OnProjectCode` write, so those callbacks must have run for the profile to match
			// this meter.
			String serialNo = SharePreferencesUtils
					.getValueFromSharedPreferences(activity, "SERIAL_NO",
							"0000000000000000").toString();
			String projCode = SharePreferencesUtils
					.getValueFromSharedPreferences(activity, "PROJ_CODE",
							"4240").toString();

			int countMeterProfile = importService
					.findMeterProfileCount(serialNo);
			// Ensures a meter profile exists for the serial before `findImportMeterProfile` looks
			// it up.
			if (countMeterProfile == 0) {
				importService.insertMeterProfile(serialNo, projCode, serialNo);
			}
			if (type != Enums.BloodGlucoseType.QC) {
				MeterProfile importMeterProfile = importService
						.findImportMeterProfile(serialNo);
				TDLinkEnum.ImportStatus importStatus = TDLinkEnum.ImportStatus.ImportSuccess;

				// The hematocrit record is imported before the main record and is always typed
				// HEMATOCRIT, whatever `subType` is.
				if (hctValue > 0) {// hct匯入
					HCTRecord hctRecord = new HCTRecord(
							rxCmdList, // ArrayList<int[]>
							c.getTime(), // measureTime
							PCLinkLibraryEnum.User.CurrentUser, // user
							false, //isCompletedRecord
							hctValue, // value
							codeNum, //codeNum
							PCLinkLibraryEnum.BloodGlucoseType.valueOf(type.name()), //BloodGlucoseType
							(int)(temp * 10) //temperature
					);
					importService.importMedicalRecord(activity,
							hctRecord, PCLinkLibraryEnum.BloodGlucoseType.HEMATOCRIT,
							importMeterProfile, timeMap, isDemo, 1);
				}
				// At most one of the two records is non-null, because the switch above fills
				// exactly one of them.
				if (bloodSugarRecord != null) {// bg匯入
					importService.importMedicalRecord(activity,
							bloodSugarRecord, subType, importMeterProfile,
							timeMap, isDemo, 1);
				} else if (bgRawData != null) {// extra匯入
					importService.importMedicalRecord(activity,
							bgRawData, subType, importMeterProfile, timeMap, isDemo, 1);
				}

			} else {// QC
				// QC readings are never imported; only the converted copy is kept in the static
				// field.
				if (bloodSugarRecord != null) {
					qcBgRecord = convertToMedicalRecord(bloodSugarRecord);
				} else if (bgRawData != null) {
					qcBgRecord = convertToMedicalRecord(bgRawData);
				}

			}

			if(activity!=null){
				// `afterMeasure` runs at once, and the audio object is shut down half a second
				// later on the calling thread's looper.
				activity.afterMeasure(stripType);
				Handler handler = new Handler();
				Runnable r = new Runnable() {

					@Override
					public void run() {
						activity.getAudioObj().uninit();
					}
				};
				handler.postDelayed(r, 500);// 0.5秒
			}
		}

		@Override
		public void OnProjectCode(String projectCode) {
			// Stored both on the audio object, where `OnError` checks it, and in preferences,
			// where `OnReadValue` reads it.
			activity.getAudioObj().mProjCode = projectCode;
			SharePreferencesUtils.setValueToSharedPreferences(activity,
					"PROJ_CODE", projectCode);
			if (processDlg != null) {
				processDlg.dismiss();
				processDlg = null;
			}
			// The processing dialog is replaced by the insert-strip prompt, which is created only
			// if not already showing.
			if (insertStrip == null) {
				insertStrip = InsertStrip.newInstance();
				insertStrip.setCancelable(false);
				insertStrip.show(activity.getSupportFragmentManager(),
						"FRAGMENT_INSERT_STRIP");
			}
		}

		@Override
		public void OnError(int err_no) {
			// Only the first error after `init()` is handled; later ones are dropped until
			// `init()` re-arms the flag.
			if (processing) {
				processing = false;
				String err_str;
				int[] err_no_arrays = activity.getResources().getIntArray(
						R.array.audio_error_nums);
				String[] err_msg_arrays = activity.getResources()
						.getStringArray(R.array.audio_errors);
				err_str = activity.getString(R.string.callwebservice_unknow); // 不明原因
																				// FW
																				// 沒傳值就顯示未知
				if (err_no != 0x3C) { // Hardware not found
					// For errors other than hardware-not-found, a missing project code or serial
					// number replaces the error number with 0x2D before the lookup.
					if (TextUtils.isEmpty(activity.getAudioObj().mProjCode)
							|| TextUtils
									.isEmpty(activity.getAudioObj().mSerialNo)) { // serial
																					// no,
																					// project
																					// code
																					// empty
						err_no = 0x2D;
					}
					// The two resource arrays are read as parallel tables: a match at index i
					// selects the message at index i, so both must keep the same order. With no
					// match, the unknown-cause text stays.
					for (int i = 0; i < err_no_arrays.length; i++) {
						if (err_no == err_no_arrays[i]) {
							err_str = err_msg_arrays[i];
							break;
						}
					}
				} else {
					List<Integer> status = audioCtrl.getAudioStatus();
					// (miss_count, err_count, noise_count, volume);
					if (status.size() == 4) {
						err_str = String.format(
								"volume=%02d, err=%02d, miss=%02d, noise=%02d",
								status.get(3), status.get(1), status.get(0),
								status.get(2));
					}
				}
				if (alertDlg == null) {
					// 0x3C is decimal 60, so this error uses the variant titled
					// hardware_not_found.
					if (err_no == 0x3C) {// Hardware not found
						alertDlg = showError60Dlg(err_str, true);
					} else {
						alertDlg = showErrorDlg(err_str, true);
					}
				}
			}
		}

		@Override
		public void OnCodeCard() {
			// Recording the card stops a pending strip timeout from showing its error.
			isCodeCard = true;
		}

		@Override
		public void OnCodeCardRemove() {
			// With the card removed, the audio session is shut down, the tab is refreshed or
			// navigated, and the strip-type dialog is closed.
			isCodeCard = false;
			if (activity != null) {
				activity.getAudioObj().uninit();
				activity.navigationOrForceRefresTab();
				if (stripTypeDlg != null) {
					stripTypeDlg.dismiss();
					stripTypeDlg = null;
				}
			}
		}

		/**
		 * 接收血壓計量測結果回傳(目前不使用)
		 */
		@Override
		public void OnBpMeasureResult(AbstractRecord record) {
		}

		@Override
		public void OnBgmMeasuring(int state) {

			if (alertDlg == null) {
				switch (state) {
				// After a one-second delay, the strip-type dialog is swapped for the measuring
				// dialog. The null check prevents a second measuring dialog if state 2 repeats
				// within the delay. That dialog reuses the tag of the strip-type dialog.
				case 2:// 延遲後顯示量測畫面
					final Handler handler = new Handler();
					Runnable r = new Runnable() {

						@Override
						public void run() {
							if (stripTypeDlg != null) {
								stripTypeDlg.dismiss();
								stripTypeDlg = null;
							}
							if (bgmMeasuring == null) {
								bgmMeasuring = BgmMeasuring.newInstance(
										stripType, codeNum, activity
												.getAudioObj().mAutoQC,
										mOnTypeChanged);
								bgmMeasuring.setCancelable(false);
								bgmMeasuring
										.show(activity.getSupportFragmentManager(),
												"FRAGMENT_STRIP_TYPE");
							}
						}
					};
					handler.postDelayed(r, 1000);// 延遲1秒
					break;

				// Step "2" of the processing dialog; step "1" is shown by `OnFWVersion`.
				case 0:// 關閉量測畫面，顯示處理中
					if (bgmMeasuring != null) {
						bgmMeasuring.dismiss();
						bgmMeasuring = null;
					}
					if (processDlg == null) {
						processDlg = DataProcessing.newInstance(
								activity.getString(R.string.linking), "2");
						processDlg.setCancelable(false);
						processDlg.show(activity.getSupportFragmentManager(),
								"FRAGMENT_PROCESS");
					}
					break;

				case 4:// 超時
					// The returned dialog is not stored in `alertDlg`, so later states are still
					// handled while it is showing.
					showErrorDlg(activity.getString(R.string.timeout), true);
					break;
				}

			}

		}

		@Override
		public void OnFWVersion(int fmVer, boolean autoQC) {
			// `mAutoQC` is stored here so the measuring dialog can read it when state 2 arrives.
			activity.getAudioObj().mFmVer = fmVer;
			activity.getAudioObj().mAutoQC = autoQC;
			if (activity.getAudioObj().mAlertDlg != null) {
				activity.getAudioObj().mAlertDlg.dismiss();
				activity.getAudioObj().mAlertDlg = null;
			}
			// Opens the first processing step unless a processing dialog is already showing.
			if (processDlg == null) {
				processDlg = DataProcessing.newInstance(
						activity.getString(R.string.linking), "1");
				processDlg.setCancelable(false);
				processDlg.show(activity.getSupportFragmentManager(),
						"FRAGMENT_PROCESS");
			}
		}

		@Override
		public void OnSerialNo(String serialNo) {
			// Written to both the audio object and preferences; the serial number in preferences
			// is the key `OnReadValue` uses to find the meter profile.
			activity.getAudioObj().mSerialNo = serialNo;
			SharePreferencesUtils.setValueToSharedPreferences(activity,
					"SERIAL_NO", serialNo);
		}

	};
}
