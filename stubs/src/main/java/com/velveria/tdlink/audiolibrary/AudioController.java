package com.velveria.tdlink.audiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.velveria.tdlink.audiodecodelibrary.AudioConnection;
import com.velveria.tdlink.audiodecodelibrary.constant.Enums;
import com.velveria.tdlink.audiodecodelibrary.util.DigitUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's jack hardware library (com.velveria.tdlink.audiolibrary) and for the
 * glucose meter on the jack. Plug and unplug come from the system's headset-plug broadcast. Once
 * powered on and reading, the meter answers each command of the app's AudioConnection as PCM
 * frames, which the app's own decoder turns back into a session. The meter is there when a run
 * sets its reading: system property meter.reading (the value it measures), and optionally
 * meter.hct (hematocrit %), meter.strip (strip kind, an Enums.BloodGlucoseType name) and
 * meter.error (an error code it reports instead of a reading). Without a reading the jack is
 * silent.
 */
public class AudioController {
	public interface HeadsetListener {
		void onPlugged(String name, int microphone);

		void onUnPlugged();
	}

	public interface PowerOnListener {
		void onResult(boolean flag);
	}

	private static final int FRAME_SAMPLES = 1024;
	private static final int FRAMES_PER_PACKET = 5;
	private static final int LEAD_IN = 2100;
	private static final int POINT_PER_BIT = 37;
	private static final short PULSE = -10000;
	/** How long the person takes to put blood on the strip. */
	private static final long BLOOD_DELAY_MILLIS = 3000;
	private static final int FW_VERSION = 0x10;
	private static final int[] SERIAL = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
	private static final int CODE_NUM = 830;
	private static final int TEMPERATURE = 251;

	private final Context mContext;
	private final HeadsetListener mHeadsetListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final AudioConnection mConnection;
	private boolean mPlugged;
	private boolean mPowered;
	private boolean mWriting;
	private boolean mReading;

	private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("state", 0) == 1) {
				mPlugged = true;
				mHeadsetListener.onPlugged(intent.getStringExtra("name"), intent.getIntExtra("microphone", 0));
			} else if (mPlugged) {
				mPlugged = false;
				mPowered = false;
				mHeadsetListener.onUnPlugged();
			}
		}
	};

	public AudioController(Context context, HeadsetListener headsetListener,
			AudioConnection.ReadDataListener readDataListener, AudioConnection.audioConnectionListener listener) {
		mContext = context;
		mHeadsetListener = headsetListener;
		mConnection = new AudioConnection(readDataListener) {
			@Override
			protected void writeCommand(List<Byte> command) {
				answer(DigitUtil.byteToInt(command.get(1)));
			}
		};
		mConnection.setAudioConnectionListener(listener);
		context.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	/** Answers later on the main thread: true when something is plugged into the jack. */
	public boolean preparePowerOn(final PowerOnListener listener) {
		if (!mPlugged) {
			return false;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onResult(mPlugged);
			}
		});
		return true;
	}

	public void powerOn(boolean flag) {
		mPowered = true;
		mConnection.startSession();
	}

	public void powerOff(boolean flag) {
		mPowered = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	public void startWrite() {
		mWriting = true;
	}

	public void stopWrite() {
		mWriting = false;
	}

	public void startRead() {
		mReading = true;
		mConnection.startRead();
	}

	public void stopRead() {
		mReading = false;
		mConnection.stopRead();
	}

	public void setAudioConnectionListener(AudioConnection.audioConnectionListener listener) {
		mConnection.setAudioConnectionListener(listener);
	}

	public void setDataType(Enums.BloodGlucoseType type) {
		mConnection.setDataType(type);
	}

	/** [miss, err, noise, volume]. */
	public List<Integer> getAudioStatus() {
		List<Integer> status = new ArrayList<Integer>(mConnection.getAudioStatus());
		status.add(((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC));
		return status;
	}

	public void destroy() {
		powerOff(false);
		stopRead();
		mContext.unregisterReceiver(mHeadsetReceiver);
	}

	/** The meter's side: the reply to one host command. */
	private void answer(int cmd) {
		String reading = System.getProperty("meter.reading");
		if (!mPowered || !mWriting || !mReading || reading == null || reading.isEmpty()) {
			return;
		}
		switch (cmd) {
			case 0x29:
				play(0x29, FW_VERSION, 0, 0, 0);
				break;
			case 0x27:
				play(0x27, SERIAL[0], SERIAL[1], SERIAL[2], SERIAL[3]);
				break;
			case 0x28:
				play(0x28, SERIAL[4], SERIAL[5], SERIAL[6], SERIAL[7]);
				break;
			case 0x24:
				// Project code 3026; then the person inserts a strip.
				play(0x24, 0x26, 0x30, 1, 1);
				int kind = Enums.BloodGlucoseType.valueOf(System.getProperty("meter.strip", "General")).ordinal();
				play(0x2C, CODE_NUM & 0xFF, CODE_NUM >> 8, kind, 0);
				play(0x21, 0, 0, 0x41, 0);
				break;
			case 0x44:
				play(0x44, TEMPERATURE & 0xFF, TEMPERATURE >> 8, 0, 0);
				break;
			case 0x42:
				play(0x42, 0, 0, 0, 0);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						play(0x42, 0x1A, 0, 0, 0);
						play(0x21, 0, 0, 0x42, 0);
					}
				}, BLOOD_DELAY_MILLIS);
				break;
			case 0x26:
				String error = System.getProperty("meter.error");
				if (error != null && !error.isEmpty()) {
					play(0x2E, Integer.parseInt(error), 0, 0, 0);
				} else {
					int value = Math.round(Float.parseFloat(reading));
					play(0x26, value & 0xFF, value >> 8, Integer.parseInt(System.getProperty("meter.hct", "0")), 0);
				}
				break;
		}
	}

	private void play(int type, int v1, int v2, int v3, int v4) {
		List<Byte> frame = new ArrayList<Byte>(Arrays.asList((byte) 0x51, (byte) type, (byte) v1, (byte) v2,
				(byte) v3, (byte) v4, (byte) 0xA5, (byte) 0));
		frame.set(7, (byte) DigitUtil.getCheckSum(frame, 7));
		for (short[] pcm : toPcm(frame)) {
			mConnection.receive(pcm);
		}
	}

	/**
	 * One frame as the meter sends it: after a quiet lead-in, each byte is 10 slots of 37 samples,
	 * a start pulse, its 8 bits from the lowest (a pulse for 1) and a quiet slot; 5 blocks of 1024.
	 */
	public static short[][] toPcm(List<Byte> frame) {
		short[] wave = new short[FRAME_SAMPLES * FRAMES_PER_PACKET];
		for (int n = 0; n < frame.size(); n++) {
			int b = frame.get(n) & 0xFF;
			for (int k = 0; k < 10; k++) {
				if (k == 0 || (k <= 8 && ((b >> (k - 1)) & 1) == 1)) {
					int at = LEAD_IN + POINT_PER_BIT * (10 * n + k);
					wave[at] = wave[at + 1] = wave[at + 2] = PULSE;
				}
			}
		}
		short[][] blocks = new short[FRAMES_PER_PACKET][];
		for (int i = 0; i < FRAMES_PER_PACKET; i++) {
			blocks[i] = Arrays.copyOfRange(wave, i * FRAME_SAMPLES, (i + 1) * FRAME_SAMPLES);
		}
		return blocks;
	}
}
