/*
 * Decodes response frames from a measuring device, passed to parseData as byte lists, and reports
 * each recognized event to a parseDataListener. parseData acts on a frame only when the caller-set
 * status matches the frame type. A float progress counter, parseDataStep, lets most events fire
 * only while it is below a fixed level, which the event then sets. Most handled replies put status
 * back to Idle, so the caller calls setStatus before each request. In BP mode, frames of types
 * 0x24 to 0x29 are buffered instead and replayed by a background thread once frames stop arriving
 * for about three seconds. Every report, from either thread, is posted through ProcHandler, so
 * listener calls run on the Looper thread that built the object.
 */
package com.velveria.tdlink.audiodecodelibrary;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velveria.tdlink.audiodecodelibrary.util.DigitUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parse state lives in plain fields that parseData updates without locking; the BP replay thread
 * also reads mBpDataMaps and writes serialNo.
 */
public class AudioVelveriaCmdProc {


	/**
	 * Request states, set by the caller through setStatus or by parseData itself; the switch in
	 * parseData picks its handler by this value. None and RequestCode have no case there, so under
	 * them only the checks before the switch act on a frame.
	 */
	enum MeasureStatus {
        INIT,
        None,
        WakeUp,
        Sleep,
        RequestTemperature,
        RequestCode,
        BgmMeasure,
        ReadMeasureValue,
        ClearStatus,
        QueryError,
        PullOutStrip,
        BgmRest,
        GetProjectCode,
        GetSerialNumber1,
        GetSerialNumber2,
		Idle,
		FWVersion,
        StripType,
        CodeCard,
    }
	
	/**
	 * Callbacks invoked by ProcHandler. The list argument is the frame that caused the event, or,
	 * for some strip-type and measuring reports, a frame built by getStripTypeCmd or
	 * getAppliedBloodCmd; OnReadValueTimeout gets no frame.
	 */
	public interface parseDataListener {
		void OnError(List<Byte> list, int error_code);
		void OnStripInsert(List<Byte> list, boolean normal_trip);
		void OnStripType(List<Byte> list);
		void OnStripPullOut(List<Byte> list, boolean on_read_timeout);
		void OnStripPullOut(List<Byte> resp);
		void OnResultAvailable(List<Byte> list);
		void OnCodeCard(List<Byte> list);
		void OnCodeCardRemove(List<Byte> list);
		void OnBgmWakeUp(List<Byte> list);
		void OnReadTemperatureValue(List<Byte> list, float temperature, int AD);
		void OnReadValue(List<Byte> list, int value, int message);
		void OnReadValueTimeout();
		void OnBgmMeasuring(List<Byte> list);
		void OnBpMeasureTime(List<Byte> list);
		void OnBpMeasureResult(List<Byte> list);
		void OnSleep(List<Byte> list);
		void OnClear(List<Byte> list);
		void OnReset(List<Byte> list);
		void OnProjectCode(List<Byte> list, String ProjCodeStr, String SubModelStr, int UserNumCnt);
		void OnSerialNumber1(List<Byte> list, String SerialNumberStr);
		void OnSerialNumber2(List<Byte> list, String SerialNumberStr);
		void OnFWVersion(List<Byte> list);

	}

	/**
	 * Created by the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds AudioVelveriaCmdProc, and every listener call runs there. Keys a sender did not
	 * set read back as 0, false or null.
	 */
	private class ProcHandler extends Handler {
		
		/**
		 * Reads every parameter key whatever the message code, then uses only the ones that code's
		 * sender filled, e.g. MESSAGE_ON_READ_TEMPERATURE_VALUE passes FLOAT1 as the temperature
		 * and INT2 as the AD value. For the read timeout no Bundle is set, so getData supplies an
		 * empty one and list is null.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Unchecked cast; every sendMsg overload that carries a frame stores it with
			// putSerializable under this key.
			List<Byte> list = ((List<Byte>)msg.getData().getSerializable(MESSAGE_PARAM_LIST));
			boolean pullOff = msg.getData().getBoolean(MESSAGE_PARAM_BOOL1);
			float temp = msg.getData().getFloat(MESSAGE_PARAM_FLOAT1);
			int int1 = msg.getData().getInt(MESSAGE_PARAM_INT1);
			int int2 = msg.getData().getInt(MESSAGE_PARAM_INT2);
			String str_1 = msg.getData().getString(MESSAGE_PARAM_STR1);
			String str_2 = msg.getData().getString(MESSAGE_PARAM_STR2);
			switch (msg.what) {
				case MESSAGE_ON_ERROR:
					mListener.OnError(list, int1);
					break;
				case MESSAGE_ON_STRIP_INSERT:
					mListener.OnStripInsert(list, true);
					break;
				case MESSAGE_ON_STRIP_INSERT2:
					mListener.OnStripInsert(list, false);
					break;
				case MESSAGE_ON_STRIP_TYPE:
					mListener.OnStripType(list);
					break;
				case MESSAGE_ON_STRIP_PULL_OUT:
					mListener.OnStripPullOut(list, pullOff);
					break;
				case MESSAGE_ON_STRIP_PULL_OUT2:
					mListener.OnStripPullOut(list);
					break;
				case MESSAGE_ON_RESULT_AVAILABLE:
					mListener.OnResultAvailable(list);
					break;
				case MESSAGE_ON_CODE_CARD:
					mListener.OnCodeCard(list);
					break;
				case MESSAGE_ON_CODE_CARD_REMOVE:
					mListener.OnCodeCardRemove(list);
					break;
				case MESSAGE_ON_BGM_WAKEUP:
					mListener.OnBgmWakeUp(list);
					break;
				case MESSAGE_ON_READ_TEMPERATURE_VALUE:
					mListener.OnReadTemperatureValue(list, temp, int2);
					break;
				case MESSAGE_ON_READ_VALUE:
					mListener.OnReadValue(list, int1, int2);
					break;
				case MESSAGE_ON_READ_VALUE_TIMEOUT:
					mListener.OnReadValueTimeout();
					break;
				case MESSAGE_ON_BP_MEASURE_TIME:
					mListener.OnBpMeasureTime(list);
					break;
				case MESSAGE_ON_BP_MEASURE_RESULT:
					mListener.OnBpMeasureResult(list);
					break;
				case MESSAGE_ON_BGM_MEASURING:
					mListener.OnBgmMeasuring(list);
					break;
				case MESSAGE_ON_SLEEP:
					mListener.OnSleep(list);
					break;
				case MESSAGE_ON_CLEAR:
					mListener.OnClear(list);
					break;
				case MESSAGE_ON_RESET:
					mListener.OnReset(list);
					break;
				case MESSAGE_ON_PROJECT_CODE:
					mListener.OnProjectCode(list, str_1, str_2, int1);
					break;
				case MESSAGE_ON_SERIAL_NUMBER1:
					mListener.OnSerialNumber1(list, str_1);
					break;
				case MESSAGE_ON_SERIAL_NUMBER2:
					mListener.OnSerialNumber2(list, str_1);
					break;
				case MESSAGE_ON_FW_VERSION:
					mListener.OnFWVersion(list);
					break;
			}
		}
	}

    /**
     * Receives every event; set once in the constructor and called only from ProcHandler.
     */
    private parseDataListener mListener;
    /**
     * Current request state; changed by parseData, setStatus, reInit and setBpMode.
     */
    private MeasureStatus status;
    /**
     * Built in the constructor on the caller's thread; posting to it is the only path from
     * parseData or the BP thread to the listener.
     */
    private ProcHandler procHandler;

    /**
     * Message codes handled by ProcHandler.handleMessage. The two codes ending in 2 pick the
     * OnStripPullOut overload without a boolean and OnStripInsert with normal_trip false.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_ERROR = 0;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_STRIP_INSERT = 1;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_STRIP_INSERT2 = 2;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_STRIP_TYPE = 3;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_STRIP_PULL_OUT = 4;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_RESULT_AVAILABLE = 5;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_CODE_CARD = 6;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_BGM_WAKEUP = 7;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_READ_TEMPERATURE_VALUE = 8;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_READ_VALUE = 9;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_READ_VALUE_TIMEOUT = 10;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_BGM_MEASURING = 11;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_SLEEP = 12;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_CLEAR = 13;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_RESET = 14;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_PROJECT_CODE = 15;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_SERIAL_NUMBER1 = 16;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_SERIAL_NUMBER2 = 17;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_FW_VERSION = 18;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_STRIP_PULL_OUT2 = 19;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_CODE_CARD_REMOVE = 20;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_BP_MEASURE_TIME = 21;
    @SuppressWarnings("FieldCanBeLocal")
    private final int MESSAGE_ON_BP_MEASURE_RESULT = 22;

    /**
     * Bundle keys. A sender must use the key the matching handler case reads, e.g. OnReadValue
     * takes its value from INT1 and its message from INT2.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final String MESSAGE_PARAM_LIST = "MESSAGE_PARAM_LIST";
    @SuppressWarnings("FieldCanBeLocal")
    private final String MESSAGE_PARAM_BOOL1 = "MESSAGE_PARAM_BOOL1";
    @SuppressWarnings("FieldCanBeLocal")
    private final String MESSAGE_PARAM_FLOAT1 = "MESSAGE_PARAM_FLOAT1";
    @SuppressWarnings("FieldCanBeLocal")
    private final String MESSAGE_PARAM_INT1 = "MESSAGE_PARAM_INT1";
    @SuppressWarnings("FieldCanBeLocal")
    private final String MESSAGE_PARAM_INT2 = "MESSAGE_PARAM_INT2";
    @SuppressWarnings("FieldCanBeLocal")
    private final String MESSAGE_PARAM_STR1 = "MESSAGE_PARAM_STR1";
    @SuppressWarnings("FieldCanBeLocal")
    private final String MESSAGE_PARAM_STR2 = "MESSAGE_PARAM_STR2";
    
    /**
     * A float so that 5.1, the code-card step, sits between 5 and 6. 99 marks an error, and values
     * of 14 and up count distinct readings. E.g. an Idle 0x21 frame with value3 0x41 reports a
     * strip insert and sets 9, so the same frame again is ignored.
     */
    private float parseDataStep;

    /**
     * Must run on a thread with a Looper, because ProcHandler uses the no-argument Handler
     * constructor, which throws otherwise. mLastList starts as eight zeros because both
     * Collections.copy calls rely on it being exactly eight long.
     */
    public AudioVelveriaCmdProc(parseDataListener listener) {
		mListener = listener;
		status = MeasureStatus.FWVersion;
		procHandler = new ProcHandler();
		parseDataStep = 0;
        lastMeasureValueMap = new HashMap<String, Integer>();
		mLastList = new ArrayList<Byte>(Collections.nCopies(8, (byte) 0));
	}

	/**
	 * Returns parsing to the state the constructor leaves and also leaves BP mode. The handler,
	 * listener, stored BP frames, lastCmd26Idx, serialNo and any running BP thread are kept as
	 * they are.
	 */
	public void reInit() {
		mBpMode = false;
		status = MeasureStatus.FWVersion;
		parseDataStep = 0;
		lastMeasureValueMap = new HashMap<String, Integer>();
		mLastList = new ArrayList<Byte>(Collections.nCopies(8, (byte) 0));
	}
	
	/**
	 * Selects which reply the next frames are matched against; parseDataStep is untouched, so a
	 * step already reached still blocks its event.
	 */
	public void setStatus(MeasureStatus st) {
		status = st;
	}

    /**
     * Each call, even with false, replaces the BP frame map, dropping stored frames, and restarts
     * at FWVersion with step 0. The map is synchronized because parseData writes it while
     * BPGetDataThread reads it.
     */
    public void setBpMode(boolean bpMode) {
        this.mBpMode = bpMode;
		mBpDataMaps = Collections.synchronizedMap(new HashMap<String, List<Byte>>());
		setStatus(MeasureStatus.FWVersion);
        parseDataStep = 0;
    }
	
	public MeasureStatus getStatus() {
		return status;
	}
	
	/**
	 * Gives the smallest repeat count in lastMeasureValueMap, or 0 when it is empty; counts above
	 * 99 read as 99. E.g. {A:2, B:0} gives 0, so adding a new distinct frame pulls the timeout
	 * count back down.
	 */
	private int getMinMapCnt() {
		if(lastMeasureValueMap.isEmpty()) {
			return 0;
		}
		
		int cnt = 99;
		for(int Val : lastMeasureValueMap.values()) {
			if(Val < cnt) {
				cnt = Val;
			}
		}
		
		return cnt;
	}
	
	/**
	 * Builds an eight-byte frame with type 0x42 (66) and value1 0x1A (26), the same type and
	 * value1 as the frame the BgmMeasure case reports at step 12. It is used when step 12 is
	 * reached through a 0x21 status frame instead.
	 */
	private List<Byte> getAppliedBloodCmd() {
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) 81);
		list.add((byte) 66);
		list.add((byte) 26);
		list.add((byte) 0);
		list.add((byte) 0);
		list.add((byte) 0);
		list.add((byte) 163);
		list.add((byte) 0);
		return list;
	}
	
	/**
	 * Copies the eight bytes saved from the last Idle 0x2C frame and sets byte 4, read as value3,
	 * to 5. Before any such frame, it gives eight zeros with byte 4 set to 5.
	 */
	private List<Byte> getStripTypeCmd() {
        List<Byte> dest = new ArrayList<Byte>(Collections.nCopies(8, (byte) 0));
        Collections.copy(dest, mLastList);
        dest.set(4, (byte) 5);
        return dest;
    }
	
	/**
	 * Map keys for the BP frames, one per frame type 0x24 to 0x29; a later frame of the same type
	 * overwrites the earlier one.
	 */
	private final String CMD_24 = "CMD_24";
	private final String CMD_25 = "CMD_25";
	private final String CMD_26 = "CMD_26";
	private final String CMD_27 = "CMD_27";
	private final String CMD_28 = "CMD_28";
	private final String CMD_29 = "CMD_29";
	private boolean mBpMode = false;
	/**
	 * Created only by setBpMode, and mBpMode becomes true only there, so the BP branch of
	 * parseData never meets a null map.
	 */
	private Map<String, List<Byte>> mBpDataMaps;
	/**
	 * Non-null while a replay wait is running; the thread clears it itself before replaying.
	 */
	private BPGetDataThread mBPGetDataThread;

	/**
	 * Keys are frame contents from list.toString(); values are repeat counts used by
	 * ReadMeasureValue.
	 */
	private Map<String, Integer> lastMeasureValueMap;
	/**
	 * Step value saved when ReadMeasureValue timed out. Above 13 it means a reading step was
	 * reached, and it lets strip-removal and strip-type frames after the timeout move the step on.
	 * Starts at 0 and is not reset by reInit.
	 */
	private float lastCmd26Idx;
    /**
     * Bytes of the last strip-type (0x2C) frame seen while Idle or INIT; read by getStripTypeCmd.
     */
    private List<Byte> mLastList;
	/**
	 * Serial number text built from a 0x27 frame and then a 0x28 frame; written by parseData and
	 * by the BP thread.
	 */
	private String serialNo;

	/**
	 * A frame is used only when it has at least eight bytes, byte size-2 is 165 and
	 * DigitUtil.confirmCheckSum accepts it; otherwise status drops to Idle and nothing is
	 * reported. Byte 1 is the type, bytes 2 to 5 are value1 to value4, and byte 0 is not read. The
	 * checks before the status switch run in a fixed order and can change status, so one frame can
	 * fire more than one event.
	 */
	public void parseData(List<Byte> list){
			if(list.size() >= 8 && DigitUtil.byteToInt(list.get(list.size()-2)) == 165 && DigitUtil.confirmCheckSum(list))
			{
				int type = DigitUtil.byteToInt(list.get(1));
				int value1 = DigitUtil.byteToInt(list.get(2));
				int value2 = DigitUtil.byteToInt(list.get(3));
				int value3 = DigitUtil.byteToInt(list.get(4));
				int value4 = DigitUtil.byteToInt(list.get(5));
				int int1 = 0;
				int int2 = 0;
				float fl = 0.0f;
				List<Byte> tmpList;

				// A 0x2E frame outside strip removal switches to QueryError once per error. In
				// non-BP mode the same call then reaches the QueryError case, e.g. type 0x2E,
				// value1 7, status Idle, step 5: the step becomes 99 and OnError(list, 7) follows.
				if(type == 0x2e && status != MeasureStatus.PullOutStrip && parseDataStep < 99) {
                    parseDataStep = 99;
					status = MeasureStatus.QueryError;
				}
				
				// While measuring, a 0x21 frame with both bits 0x60 clear in value3 aborts with
				// error 40 and stops here. Otherwise, at step 11, it completes measuring with a
				// built frame and sets Idle, so in non-BP mode the Idle case acts on the same
				// frame: value3 0x42 (0x42 & 0x60 = 0x40) goes on to step 13 and
				// OnResultAvailable.
				if(status == MeasureStatus.BgmMeasure && type == 0x21) {
					if((value3&0x60) == 0) {
						status = MeasureStatus.PullOutStrip;
						sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, list);
						return;
                    } else if(parseDataStep == 11) {
                        parseDataStep = 12;
                        status = MeasureStatus.Idle;
                        tmpList = getAppliedBloodCmd();
                        sendMsg(MESSAGE_ON_BGM_MEASURING, MESSAGE_PARAM_LIST, tmpList);
                    }
				}
				
				// Single & on two booleans gives the same result as && here. After a read timeout
				// (lastCmd26Idx above 13), a 0x42 frame with value1 0x2C reports error 40 once and
				// moves to strip removal. It is checked before BP mode, so such frames never
				// restart the BP wait.
				if(type == 0x42 & value1 == 0x2c) {
					if(lastCmd26Idx > 13 && parseDataStep < (lastCmd26Idx+1)) {
						parseDataStep = (lastCmd26Idx+1);
						status = MeasureStatus.PullOutStrip;
						sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, list);
					}
				} else if(mBpMode) {
					// Every valid frame in BP mode restarts the three-second wait, even types that
					// are not stored; the status switch does not run.
					switch (type) {
						case 0x24:
							mBpDataMaps.put(CMD_24, list);
							break;
						case 0x25:
							mBpDataMaps.put(CMD_25, list);
							break;
						case 0x26:
							mBpDataMaps.put(CMD_26, list);
							break;
						case 0x27:
							mBpDataMaps.put(CMD_27, list);
							break;
						case 0x28:
							mBpDataMaps.put(CMD_28, list);
							break;
						case 0x29:
							mBpDataMaps.put(CMD_29, list);
							break;
					}
					startGetDataThread();
				} else if(type == 0x42 & value1 == 0 && status==MeasureStatus.Idle) {
					if((parseDataStep == 99) || parseDataStep < 8) {
                        parseDataStep = 8;
						sendMsg(MESSAGE_ON_STRIP_INSERT2, MESSAGE_PARAM_LIST, list);
					}
				} else {
					// Runs before the switch whatever the status: a 0x44 frame at step 6 sends a
					// built strip-type frame and moves to step 7. Under RequestTemperature the
					// same frame still goes on to the temperature case below.
					if(type == 0x44 && parseDataStep == 6) {
						tmpList = getStripTypeCmd();
						parseDataStep = 7;
						sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, tmpList);
					}
					switch(status) {
						// Any of value3 0, 1, 3 or 0x41 counts as awake; other values keep
						// waiting.
						case WakeUp:
							if(type == 0x21) {
								switch (value3) {
									case 0:
									case 1:
									case 3:
									case 0x41:
										status = MeasureStatus.Idle;
										sendMsg(MESSAGE_ON_BGM_WAKEUP, MESSAGE_PARAM_LIST, list);
										break;
								}
							}
							break;
                        // Prints value2 then value1 as hex, e.g. value1 0x26 and value2 0x30 give
                        // "3026"; value3 becomes the sub-model in decimal and value4 the user
                        // count.
                        case GetProjectCode:
                            if(type == 0x24 && parseDataStep < 4) {
                                parseDataStep = 4;
                                String ProjCodeStr = String.format("%02x%02x", value2, value1);
                                String SubModelStr = String.format("%d", value3);
                                int UserNumCnt = value4;
                                status = MeasureStatus.Idle;
								sendMsg(MESSAGE_ON_PROJECT_CODE, MESSAGE_PARAM_STR1, ProjCodeStr, MESSAGE_PARAM_STR2, SubModelStr, MESSAGE_PARAM_INT1, UserNumCnt, MESSAGE_PARAM_LIST, list);
                            }
                            break;
						// Only a 0x24 frame with value1 0x26 and value2 0x30 counts as the project
						// code here, so ProjCodeStr is always "3026". A 0x29 frame reports the
						// firmware version once (step 0 to 1) and keeps FWVersion; a 0x42 frame
						// returns to Idle at step 0.
						case FWVersion:
							if(type == 0x24 && value1 ==0x26 && value2 == 0x30 && parseDataStep < 4) {
								parseDataStep = 4;
								String ProjCodeStr = String.format("%02x%02x", value2, value1);
								String SubModelStr = String.format("%d", value3);
								int UserNumCnt = value4;
								status = MeasureStatus.Idle;
								sendMsg(MESSAGE_ON_PROJECT_CODE, MESSAGE_PARAM_STR1, ProjCodeStr, MESSAGE_PARAM_STR2, SubModelStr, MESSAGE_PARAM_INT1, UserNumCnt, MESSAGE_PARAM_LIST, list);
							} else if(type == 0x29) {
								if(parseDataStep < 1) {
									parseDataStep = 1;
									sendMsg(MESSAGE_ON_FW_VERSION, MESSAGE_PARAM_LIST, list);
								}
							} else if(type == 0x42) {
								parseDataStep = 0;
								status = MeasureStatus.Idle;
							}
							break;
						// Prints value4 down to value1, e.g. bytes 01 02 03 04 give "04030201",
						// and puts that in front of the part stored by GetSerialNumber1, so that
						// request must be answered first.
						case GetSerialNumber2:
                            if(type == 0x28 && parseDataStep < 3) {
                                parseDataStep = 3;
                                status = MeasureStatus.Idle;
                                String tmpStr = String.format("%02x%02x%02x%02x", value4, value3, value2, value1);
                                serialNo = tmpStr + serialNo;
								sendMsg(MESSAGE_ON_SERIAL_NUMBER2, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST, list);
                            }
                            break;
						// Starts serialNo afresh from this frame, printed value4 first.
						case GetSerialNumber1:
                            if(type == 0x27 && parseDataStep < 2) {
                                parseDataStep = 2;
                                status = MeasureStatus.Idle;
								serialNo = String.format("%02x%02x%02x%02x", value4, value3, value2, value1);
                                sendMsg(MESSAGE_ON_SERIAL_NUMBER1, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST, list);
                            }
                            break;
                        // A 0x21 frame with value3 4 or 1 ends the error state at step 99 quietly.
                        // Otherwise it reports removal, keeps status PullOutStrip, and after a
                        // read timeout resets the step to 0 only when it sits two above
                        // lastCmd26Idx.
                        case PullOutStrip:
							if(type == 0x21 && (value3 == 4 || value3 == 1)) {
                                if(parseDataStep == 99) {
                                    parseDataStep = 0;
                                    status = MeasureStatus.Idle;
                                } else {
									sendMsg(MESSAGE_ON_STRIP_PULL_OUT2, MESSAGE_PARAM_LIST, list);
                                    if (lastCmd26Idx > 13 && parseDataStep == (lastCmd26Idx + 2)) {
                                        parseDataStep = 0;
                                    }
                                }
							} else if(type == 0x42) {
								parseDataStep = 0;
								status = MeasureStatus.Idle;
							}
                            break;
                        // value1 0x1A jumps to step 12 and Idle. value1 0 marks step 11 and keeps
                        // BgmMeasure, so a later 0x21 frame can finish through the check at the
                        // top.
                        case BgmMeasure:
							if(type == 0x42 && (value1 == 0x1A || value1 == 0)) {
                                if (value1 == 0x1A && parseDataStep < 12) {
                                    parseDataStep = 12;
                                    status = MeasureStatus.Idle;
									sendMsg(MESSAGE_ON_BGM_MEASURING, MESSAGE_PARAM_LIST, list);
                                } else if(parseDataStep < 11) {
                                    parseDataStep = 11;
									sendMsg(MESSAGE_ON_BGM_MEASURING, MESSAGE_PARAM_LIST, list);
                                }
							}
                            break;
                        // Removal is reported only while a strip-type frame's step 6 stands, and
                        // it resets the step to 0.
                        case CodeCard:
                            if(type == 0x21 && value3 == 1 && parseDataStep == 6) {
                                parseDataStep = 0;
								sendMsg(MESSAGE_ON_CODE_CARD_REMOVE, MESSAGE_PARAM_LIST, list);
                            }
                            break;
                        // Reports value1 as the error code; the top check has already left the
                        // step at 99.
                        case QueryError:
                            if(type == 0x2E) {
                                status = MeasureStatus.Idle;
                                sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, value1, MESSAGE_PARAM_LIST, list);
                            }
                            break;
                        // The temperature is value2:value1 read little-endian as tenths, e.g.
                        // value1 0x6A (106) and value2 0x01 give 362 / 10 = 36.2. value4:value3
                        // gives the AD value in the same way.
                        case RequestTemperature:
							if(type == 0x44 && parseDataStep < 10) {
                                parseDataStep = 10;
                                status = MeasureStatus.Idle;
                                fl = (value1 | (value2 << 8)) / 10.0f;
                                int2 = value3 | (value4 << 8);
								sendMsg(MESSAGE_ON_READ_TEMPERATURE_VALUE, MESSAGE_PARAM_FLOAT1, fl, MESSAGE_PARAM_INT2, int2, MESSAGE_PARAM_LIST, list);
                            }
                            break;
						// Reset and clear are acknowledged by their own frame type with no step
						// check, so every matching frame is reported.
						case BgmRest:
							if(type == 0xB0) {
							    status = MeasureStatus.Idle;
								sendMsg(MESSAGE_ON_RESET, MESSAGE_PARAM_LIST, list);
							}
							break;
                        case ClearStatus:
							if(type == 0x31) {
							    status = MeasureStatus.Idle;
								sendMsg(MESSAGE_ON_CLEAR, MESSAGE_PARAM_LIST, list);
							}
							break;
                        // Each 0x26 frame is keyed by its contents. The first at a step below 14
                        // clears the map, sets step 14 and is reported; a new distinct frame adds
                        // a key and raises the step by one; a repeat stores the map's minimum plus
                        // one. E.g. the same frame five times, with status set back each time: the
                        // first three are reported, the fourth reaches count 3 and is dropped with
                        // status left at ReadMeasureValue, and the fifth times out.
                        case ReadMeasureValue:
							if(type == 0x26) {
								int cnt = getMinMapCnt();
								if(cnt >= 3) {
									// Saves the step so later strip frames can tell they follow a
									// timeout; the map is cleared so the next read starts counting
									// afresh.
									lastCmd26Idx = parseDataStep;
									lastMeasureValueMap.clear();
									status = MeasureStatus.Idle;
									sendMsg(MESSAGE_ON_READ_VALUE_TIMEOUT);
									return;
								}
								
								if(parseDataStep < 14) {
									parseDataStep = 14;

									if(lastMeasureValueMap.size() > 0) {
										lastMeasureValueMap.clear();
									}
									lastMeasureValueMap.put(list.toString(), 0);
								} else {
									if(lastMeasureValueMap.containsKey(list.toString())) {
										cnt = getMinMapCnt();
										lastMeasureValueMap.put(list.toString(), cnt+1);
										if(cnt+1 >= 3) {
											return;
										}
									} else {
										lastMeasureValueMap.put(list.toString(), 0);
										parseDataStep += 1;
									}
								}
								
								// value2:value1 read little-endian, e.g. 0x2C and 0x01 give 300.
								int1 = value1 | (value2 << 8);
								// The upper six bits of value4 select the message code: 8 and 9
								// give 11 and 12, 0x30 to 0x37 give 2 to 9, 0x38 and 0x39 give 13
								// and 14, and any value not listed gives 10.
								switch((value4 & 0xFC) >> 2) {
									case 0x00:
										int2 = 0x00;
										break;
									case 0x07:
										int2 = 0x01;
										break;
									case 0x08:
									case 0x09:
										int2 = ((value4 & 0xFC) >> 2) - 5 + 8;
										break;
									case 0x0C:
										int2 = 0x13;
										break;
									case 0x30:
									case 0x31:
									case 0x32:
									case 0x33:
									case 0x34:
									case 0x35:
									case 0x36:
									case 0x37:
										int2 = ((value4 & 0xFC) >> 2) - 48 + 2;
										break;
									case 0x38:
									case 0x39:
										int2 = ((value4 & 0xFC) >> 2) - 56 + 13;
										break;
									case 0x3c:
										int2 = 0x14;
										break;
									default:
										int2 = 0x0a;
										break;
								}
								status = MeasureStatus.Idle;
								sendMsg(MESSAGE_ON_READ_VALUE, MESSAGE_PARAM_INT1, int1, MESSAGE_PARAM_INT2, int2, MESSAGE_PARAM_LIST, list);
							} else if(type == 0x42){
								parseDataStep = 0;
								status = MeasureStatus.Idle;
								lastMeasureValueMap.clear();
							}
                            break;
                        case Sleep:
                            if(type == 0x50) {
                                status = MeasureStatus.Idle;
								sendMsg(MESSAGE_ON_SLEEP, MESSAGE_PARAM_LIST, list);
                            }
                            break;
						// Below step 7, a frame after a code card (step 5.1, compared against the
						// same float literal) moves to 6; otherwise value3 above 0 moves straight
						// to 7. After a read timeout, a frame at two above lastCmd26Idx moves to
						// three above.
						case StripType:
                            if(type == 0x2C) {
                                if(parseDataStep < 7) {
                                    if(parseDataStep == 5.1f) {
                                        parseDataStep = 6;
                                        sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, list);
                                    } else if(value3 > 0){
                                        parseDataStep = 7;
                                        sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, list);
                                    }
                                } else if(lastCmd26Idx > 13 && parseDataStep == (lastCmd26Idx + 2)) {
                                    parseDataStep = (lastCmd26Idx + 3);
                                    sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, list);
                                }
                            }
                            break;
						// Handles status frames that arrive without a request. value3 of a 0x21
						// frame picks the event: 0, 1 and 3 report removal with on_read_timeout
						// true, from below step 5 or from the step saved at a read timeout; 4 and
						// 0x44 report error 40 once; 0x41 is a strip insert, 0x42 a result and
						// 0x81 a code card.
						case Idle:
						case INIT:
	                        if(type == 0x21) {
		                        switch (value3) {
		                            case 0:
		                            case 1:
		                            case 3:
		                            	if(parseDataStep < 5 || (lastCmd26Idx > 13 && parseDataStep == lastCmd26Idx)) {
		                            		if(parseDataStep == lastCmd26Idx && value3 == 0x03) {
	                                        }
	                                        parseDataStep = 5;
											sendMsg(MESSAGE_ON_STRIP_PULL_OUT, MESSAGE_PARAM_BOOL1, true, MESSAGE_PARAM_LIST, list);
		                            	}
		                                break;
		                            case 4:
		                            case 0x44:
		                            	if(parseDataStep < 99) {
                                            parseDataStep = 99;
											sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, list);
		                            	}
		                                break;
		                            case 0x41:
                                        if(parseDataStep < 9) {
                                            parseDataStep = 9;
	                                        sendMsg(MESSAGE_ON_STRIP_INSERT, MESSAGE_PARAM_LIST, list);
                                        }
		                                break;
		                            case 0x42:
                                        if(parseDataStep < 13) {
                                            parseDataStep = 13;
	                                        sendMsg(MESSAGE_ON_RESULT_AVAILABLE, MESSAGE_PARAM_LIST, list);
                                        }
		                                break;
		                            case 0x81:
		                            	if(parseDataStep < 5.1f) {
		                            		parseDataStep = 5.1f;
		                            		sendMsg(MESSAGE_ON_CODE_CARD, MESSAGE_PARAM_LIST, list);
		                            	}
		                                break;
								}
							}else if(type == 0x2C && parseDataStep < 6) {
								parseDataStep = 6;
								sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, list);
								// mLastList stays 8 long, so only the first 8 bytes are kept.
								Collections.copy(mLastList, list.subList(0, Math.min(8, list.size())));
							}
                        break;
					}

				}
			}
			else
				status = MeasureStatus.Idle;
	}
	
	/**
	 * Each overload takes a message from procHandler and posts it, so the listener runs later on
	 * the handler thread, not inside parseData. A list whose class is not Serializable throws
	 * ClassCastException at the cast.
	 */
	private void sendMsg(int what, String str_key_1, List<Byte> list) {
		Message msg = procHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putSerializable(str_key_1, (Serializable) list);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}

	private void sendMsg(int what, String str_key_1, boolean val1, String str_key_list, List<Byte> list) {
		Message msg = procHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putBoolean(str_key_1, val1);
		bundle.putSerializable(str_key_list, (Serializable) list);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}

	private void sendMsg(int what, String str_key_1, int val1, String str_key_list, List<Byte> list) {
		Message msg = procHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putInt(str_key_1, val1);
		bundle.putSerializable(str_key_list, (Serializable) list);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}

	private void sendMsg(int what, String str_key_1, float val1, String str_key_2, int val2, String str_key_list, List<Byte> list) {
		Message msg = procHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putFloat(str_key_1, val1);
		bundle.putInt(str_key_2, val2);
		bundle.putSerializable(str_key_list, (Serializable) list);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	/**
	 * Posts a code with no Bundle; used only for the read timeout, whose callback takes no
	 * arguments.
	 */
	private void sendMsg(int what) {
		Message msg = procHandler.obtainMessage(what);
		procHandler.sendMessage(msg);
	}

	private void sendMsg(int what, String str_key_1, int val1, String str_key_2, int val2, String str_key_list, List<Byte> list) {
		Message msg = procHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putInt(str_key_1, val1);
		bundle.putInt(str_key_2, val2);
		bundle.putSerializable(str_key_list, (Serializable) list);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	private void sendMsg(int what, String str_key_1, String val1, String str_key_list, List<Byte> list) {
		Message msg = procHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(str_key_1, val1);
		bundle.putSerializable(str_key_list, (Serializable) list);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}
	
	private void sendMsg(int what, String str_key_1, String val1, String str_key_2, String val2, String str_key_3, int val3, String str_key_list, List<Byte> list) {
		Message msg = procHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(str_key_1, val1);
		bundle.putString(str_key_2, val2);
		bundle.putInt(str_key_3, val3);
		bundle.putSerializable(str_key_list, (Serializable) list);
		msg.setData(bundle);
		procHandler.sendMessage(msg);
	}

	/**
	 * Restarts the quiet-period timer if a wait is running and otherwise starts one, so each BP
	 * frame pushes the replay back.
	 */
	private void startGetDataThread() {
		if(mBPGetDataThread == null) {
			mBPGetDataThread = new BPGetDataThread();
			mBPGetDataThread.start();
		} else {
			mBPGetDataThread.reCount();
		}
	}

	/**
	 * Called by the thread when its wait ends, so the next BP frame starts a new thread instead of
	 * recounting one that has finished.
	 */
	private void stopGetDataThread() {
		if(mBPGetDataThread != null) {
			mBPGetDataThread.stopThread();
			mBPGetDataThread = null;
		}
	}

	/**
	 * Waits until no BP frame has arrived for more than 3000 ms, checking every 500 ms, so the
	 * replay starts roughly 3 to 3.5 s after the last frame.
	 */
	private class BPGetDataThread extends Thread {
		private boolean stop = false;
		private long startTime;

		private void stopThread() {
			stop = true;
		}

		void reCount() {
			startTime = System.currentTimeMillis();
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis();
			while (true) {
				if (stop)
					break;
				
				try {
					// An interrupt only cuts one pause short; the loop still ends through the stop
					// flag or the timeout.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					;
				}

				if (System.currentTimeMillis() - startTime > 3000)
					break;
			}

			// Clearing the thread field first lets a frame that arrives during the replay start a
			// fresh wait. serialNo is emptied so the 0x27 frame, replayed before 0x28, starts it;
			// firmware version and project code are replayed first.
			stopGetDataThread();
			serialNo = "";
			preProcessCommands(CMD_29);
			preProcessCommands(CMD_24);
			preProcessCommands(CMD_27);
			preProcessCommands(CMD_28);
			preProcessCommands(CMD_25);
			preProcessCommands(CMD_26);
		}

		/**
		 * Replays one stored frame, if present, and pauses 500 ms; it returns whether one was
		 * stored, but an interrupt during the pause returns false even though the frame was sent.
		 */
		private boolean preProcessCommands(String type_name) {
			try {
				if (mBpDataMaps.containsKey(type_name)) {
					processCommands(mBpDataMaps.get(type_name));
					Thread.sleep(500);
					return true;
				}
			} catch (InterruptedException ie) {
			}
			return false;
		}

		/**
		 * Decodes the same byte positions as parseData but with no status or step checks, so each
		 * stored frame is reported. Unlike GetSerialNumber2 in parseData, the 0x28 part is
		 * appended after the 0x27 part.
		 */
		private void processCommands(List<Byte> list) {
			int type = DigitUtil.byteToInt(list.get(1));
			int value1 = DigitUtil.byteToInt(list.get(2));
			int value2 = DigitUtil.byteToInt(list.get(3));
			int value3 = DigitUtil.byteToInt(list.get(4));
			int value4 = DigitUtil.byteToInt(list.get(5));
			String str1;
			String str2;

			switch (type) {
				case 0x24:
					str1 = String.format("%02x%02x", value2, value1);
					str2 = String.format("%d", value3);
					sendMsg(MESSAGE_ON_PROJECT_CODE, MESSAGE_PARAM_STR1, str1, MESSAGE_PARAM_STR2, str2, MESSAGE_PARAM_INT1, value4, MESSAGE_PARAM_LIST, list);
					break;
				case 0x25:
					sendMsg(MESSAGE_ON_BP_MEASURE_TIME, MESSAGE_PARAM_LIST, list);
					break;
				case 0x26:
					sendMsg(MESSAGE_ON_BP_MEASURE_RESULT, MESSAGE_PARAM_LIST, list);
					break;
				case 0x27:
					serialNo = String.format("%02x%02x%02x%02x", value4, value3, value2, value1);
					sendMsg(MESSAGE_ON_SERIAL_NUMBER1, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST, list);
					break;
				case 0x28:
					String tmpStr = String.format("%02x%02x%02x%02x", value4, value3, value2, value1);
					serialNo = serialNo + tmpStr;
					sendMsg(MESSAGE_ON_SERIAL_NUMBER2, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST, list);
					break;
				case 0x29:
					sendMsg(MESSAGE_ON_FW_VERSION, MESSAGE_PARAM_LIST, list);
					break;
				default:
					break;
			}
		}

	}
}
