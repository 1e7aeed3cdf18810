package com.velveria.tdlink.audiodecodelibrary;

import android.os.Handler;
import android.os.Looper;

import com.velveria.tdlink.audiodecodelibrary.AudioVelveriaCmdProc.MeasureStatus;
import com.velveria.tdlink.audiodecodelibrary.constant.Enums;
import com.velveria.tdlink.audiodecodelibrary.meter.record.AbstractRecord;
import com.velveria.tdlink.audiodecodelibrary.util.DigitUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Joins a meter on the headset jack to the app. PCM from the jack goes through AudioProcess into
 * frames, the frames through AudioVelveriaCmdProc into steps, and the steps reach the
 * audioConnectionListener on the main thread. Before each command it sets the reply that the
 * command processor is to expect; the command itself leaves through writeCommand, which the
 * hardware side implements. Build it on the main thread.
 */
public abstract class AudioConnection implements AudioVelveriaCmdProc.parseDataListener,
		AudioProcess.ReceiveCommandListener {

	public interface ReadDataListener {
		void onReceive(short[] data, int len);

		void onReceiveCommand(List<Byte> list);
	}

	public interface audioConnectionListener {
		void OnStripType(int codeNum, Enums.BloodGlucoseType stripType, boolean isCodeCard);

		void OnStripInsert();

		void OnReadTemperatureValue(float temperature);

		void OnReadValue(float value, int hctValue, int hbValue, Enums.BloodGlucoseType type);

		void OnProjectCode(String projectCode);

		void OnError(int err_no);

		void OnCodeCard();

		void OnCodeCardRemove();

		void OnBpMeasureResult(AbstractRecord record);

		void OnBgmMeasuring(int state);

		void OnFWVersion(int fmVer, boolean autoQC);

		void OnSerialNo(String serialNo);
	}

	/** Error reported when the meter does not answer the firmware request in time. */
	private static final int ERR_HARDWARE_NOT_FOUND = 0x3C;
	private static final long HARDWARE_TIMEOUT_MILLIS = 5000;
	private static final int CMD_TAIL = 0xA3;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final AudioProcess mAudioProcess = new AudioProcess(this);
	private final AudioVelveriaCmdProc mCmdProc = new AudioVelveriaCmdProc(this);
	private final ReadDataListener mReadDataListener;
	private audioConnectionListener mListener;
	private Enums.BloodGlucoseType mDataType = Enums.BloodGlucoseType.General;
	private boolean mCodeCard;
	private boolean mValueReported;

	private final Runnable mHardwareTimeout = new Runnable() {
		@Override
		public void run() {
			if (mListener != null) {
				mListener.OnError(ERR_HARDWARE_NOT_FOUND);
			}
		}
	};

	public AudioConnection(ReadDataListener readDataListener) {
		mReadDataListener = readDataListener;
	}

	/** Sends a host command (8 bytes, ending in 0xA3 and the checksum) to the meter. */
	protected abstract void writeCommand(List<Byte> command);

	public void setAudioConnectionListener(audioConnectionListener listener) {
		mListener = listener;
	}

	/** The meal type (General, AC, PC or QC) the next reading is reported with. */
	public void setDataType(Enums.BloodGlucoseType type) {
		mDataType = type;
	}

	/** [miss, err, noise] of the decoder. */
	public List<Integer> getAudioStatus() {
		return mAudioProcess.getAudioStatus();
	}

	public void startRead() {
		mAudioProcess.startRead();
	}

	public void stopRead() {
		mHandler.removeCallbacks(mHardwareTimeout);
		mAudioProcess.stopRead();
	}

	/** One block of PCM (16-bit mono, at least 1024 samples) captured from the jack. */
	public void receive(short[] data) {
		if (mReadDataListener != null) {
			mReadDataListener.onReceive(data, data.length);
		}
		mAudioProcess.addData(data);
	}

	/** Starts a session with a powered meter: asks for its firmware first. */
	public void startSession() {
		mCmdProc.reInit();
		mCodeCard = false;
		mValueReported = false;
		mDataType = Enums.BloodGlucoseType.General;
		send(MeasureStatus.FWVersion, 0x29);
		mHandler.removeCallbacks(mHardwareTimeout);
		mHandler.postDelayed(mHardwareTimeout, HARDWARE_TIMEOUT_MILLIS);
	}

	private void send(MeasureStatus expected, int type) {
		mCmdProc.setStatus(expected);
		List<Byte> cmd = new ArrayList<Byte>(Arrays.asList((byte) 0x51, (byte) type, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0, (byte) CMD_TAIL, (byte) 0));
		cmd.set(7, (byte) DigitUtil.getCheckSum(cmd, 7));
		writeCommand(cmd);
	}

	private static int value(List<Byte> list, int n) {
		return DigitUtil.byteToInt(list.get(1 + n));
	}

	/** Called on the decoder's thread; the frame is parsed on the main thread. */
	@Override
	public void onReceiveCommand(final List<Byte> commandBuffer) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mReadDataListener != null) {
					mReadDataListener.onReceiveCommand(commandBuffer);
				}
				mCmdProc.parseData(commandBuffer);
			}
		});
	}

	@Override
	public void OnFWVersion(List<Byte> list) {
		mHandler.removeCallbacks(mHardwareTimeout);
		if (mListener != null) {
			mListener.OnFWVersion(value(list, 1), value(list, 2) != 0);
		}
		send(MeasureStatus.GetSerialNumber1, 0x27);
	}

	@Override
	public void OnSerialNumber1(List<Byte> list, String SerialNumberStr) {
		send(MeasureStatus.GetSerialNumber2, 0x28);
	}

	@Override
	public void OnSerialNumber2(List<Byte> list, String SerialNumberStr) {
		if (mListener != null) {
			mListener.OnSerialNo(SerialNumberStr);
		}
		send(MeasureStatus.GetProjectCode, 0x24);
	}

	/** The meter then waits for a strip; it reports the strip by itself. */
	@Override
	public void OnProjectCode(List<Byte> list, String ProjCodeStr, String SubModelStr, int UserNumCnt) {
		if (mListener != null) {
			mListener.OnProjectCode(ProjCodeStr);
		}
	}

	@Override
	public void OnCodeCard(List<Byte> list) {
		mCodeCard = true;
		if (mListener != null) {
			mListener.OnCodeCard();
		}
	}

	/** Code number in V1/V2 (little-endian), strip kind in V3 as its Enums position. */
	@Override
	public void OnStripType(List<Byte> list) {
		Enums.BloodGlucoseType[] types = Enums.BloodGlucoseType.values();
		int kind = value(list, 3);
		if (mCodeCard) {
			mCmdProc.setStatus(MeasureStatus.CodeCard);
		}
		if (mListener != null) {
			mListener.OnStripType(value(list, 1) | (value(list, 2) << 8),
					kind < types.length ? types[kind] : Enums.BloodGlucoseType.General, mCodeCard);
		}
	}

	@Override
	public void OnCodeCardRemove(List<Byte> list) {
		mCodeCard = false;
		if (mListener != null) {
			mListener.OnCodeCardRemove();
		}
	}

	@Override
	public void OnStripInsert(List<Byte> list, boolean normal_trip) {
		if (mListener != null) {
			mListener.OnStripInsert();
		}
		send(MeasureStatus.RequestTemperature, 0x44);
	}

	@Override
	public void OnReadTemperatureValue(List<Byte> list, float temperature, int AD) {
		if (mListener != null) {
			mListener.OnReadTemperatureValue(temperature);
		}
		send(MeasureStatus.BgmMeasure, 0x42);
	}

	/** V1 0: waiting for blood (state 2); V1 0x1A: blood applied, measuring (state 0). */
	@Override
	public void OnBgmMeasuring(List<Byte> list) {
		if (mListener != null) {
			mListener.OnBgmMeasuring(value(list, 1) == 0x1A ? 0 : 2);
		}
	}

	@Override
	public void OnResultAvailable(List<Byte> list) {
		send(MeasureStatus.ReadMeasureValue, 0x26);
	}

	/** Reported once a session; V3 carries the hematocrit. */
	@Override
	public void OnReadValue(List<Byte> list, int value, int message) {
		if (!mValueReported) {
			mValueReported = true;
			if (mListener != null) {
				mListener.OnReadValue(value, value(list, 3), 0, mDataType);
			}
		}
	}

	@Override
	public void OnReadValueTimeout() {
		if (mListener != null) {
			mListener.OnBgmMeasuring(4);
		}
	}

	@Override
	public void OnError(List<Byte> list, int error_code) {
		if (mListener != null) {
			mListener.OnError(error_code);
		}
	}

	@Override
	public void OnStripPullOut(List<Byte> list, boolean on_read_timeout) {
	}

	@Override
	public void OnStripPullOut(List<Byte> resp) {
	}

	@Override
	public void OnBgmWakeUp(List<Byte> list) {
	}

	@Override
	public void OnBpMeasureTime(List<Byte> list) {
	}

	@Override
	public void OnBpMeasureResult(List<Byte> list) {
	}

	@Override
	public void OnSleep(List<Byte> list) {
	}

	@Override
	public void OnClear(List<Byte> list) {
	}

	@Override
	public void OnReset(List<Byte> list) {
	}
}
