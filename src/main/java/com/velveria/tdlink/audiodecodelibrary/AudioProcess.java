/*
 * Turns queued PCM sample frames into 8-byte packets and passes each packet to a listener.
 * startRead creates a worker thread and a handler, addData queues frames that the worker drains
 * into soundDecode, and stopRead ends the worker, whose last message makes the handler drop both
 * references so startRead can run again. soundDecode runs each frame through a second-order
 * recursive filter. It then switches between a quiet-measurement phase, which sets the noise
 * thresholds, and a decode phase, which looks for strong negative edges in 37-sample bit windows.
 * Bits are packed least significant first, the first byte must be 0x51, and after eight bytes the
 * packet is passed on, with an extra 0x02 byte when the checksum check fails.
 */
package com.velveria.tdlink.audiodecodelibrary;

import android.os.Handler;
import android.os.Message;

import com.velveria.tdlink.audiodecodelibrary.util.DigitUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoder state lives in fields rather than locals, so a packet, a quiet run or a noise window can
 * span any number of frames; the worker calls soundDecode, while addData, startRead and stopRead
 * are called from outside it.
 */
public class AudioProcess {

    private final int MESSAGE_STOP_THREAD = 1;
    // /<< handler message value

    private ReceiveCommandListener mListener;
    /**
     * Number of samples scanned per call in the quiet-measurement phase, and half the length of
     * the debug snapshot.
     */
    private final int MAXBUFSIZE = 1024;
    private short[] soundwave;
    /**
     * Snapshot of 2048 filtered samples, copied from triggerBuffer once that buffer has refilled
     * after the first clock sync.
     */
    private short[] debugwave;
    // /<< Waveform buffer

    private List<Short> recordbuf;
    /**
     * Filtered output of the current frame; it is appended to recordbuf, the queue of filtered
     * samples not yet consumed, and then cleared.
     */
    private List<Short> recordbuf_pre;
    /**
     * Decoded bit values, 0 or 1, waiting to be packed eight at a time; index 0 is the earliest
     * bit and becomes the least significant.
     */
    private List<Byte> decodeBit;
    /**
     * Copy of the last packet that passed the checksum check.
     */
    private List<Byte> decodeByteBuf;
    /**
     * Bytes of the packet being received; index 0 is checked against the header.
     */
    private List<Byte> decodeByteArray;
    /**
     * Rolling window of the newest filtered samples, at most 2048 long; at the first sync its 1500
     * oldest samples are dropped, and it then refills to feed debugwave.
     */
    private List<Short> triggerBuffer;
    /**
     * Set on the first clock sync and not cleared anywhere in this class; it switches
     * triggerBuffer from rolling mode to fill-then-snapshot mode.
     */
    private boolean trigger_flag;
    // /<< Signal buffer

    private int decode_num;
    /**
     * Slot of the current window in a 10-slot byte frame: 0 while waiting for a start edge, 1 to 8
     * for data bits, 9 for the last slot; it wraps to 0 once it passes 9.
     */
    private int bit_num;
    /**
     * False during quiet measurement, true while hunting for edges and decoding.
     */
    private boolean detectStart;
    /**
     * True once the first edge has aligned the bit windows; it stays true until the packet ends or
     * the header check fails.
     */
    private boolean clockSync;
    private boolean headerMatch;
    /**
     * Counts noise windows of 44 scans that end without leaving the quiet-measurement phase;
     * reported by getAudioStatus.
     */
    private int missCount;
    /**
     * Counts packets dropped because their first byte was not the header.
     */
    private int HdErrCount;
    // /<< Flag for receiving signal

    private final int PKT_PER_SEC = 44;
    /**
     * Length of the current run of consecutive quiet samples; decoding starts once it exceeds
     * SILENT_TIME, and the run may span several calls.
     */
    private int silent_count;
    /**
     * Samples per bit window; a window with no edge decodes as 0 and consumes exactly this many
     * samples.
     */
    private final int POINT_PER_BIT = 37;
    /**
     * Multiplier applied to diff_max_n for the main edge threshold; with diff_max_n at -300, an
     * edge needs an energy below -7200.
     */
    private final int ONE_EDGE_DEFAULT = 24;
    private final int ZERO_EDGE_DEFAULT = 5;
    private final int NOISE_LEVEL_P = 2000;
    private final int NOISE_LEVEL_N = -2000;
    private final int SILENT_TIME = 2000;
    private final int DIFF_P_MIN = 200;
    private final int DIFF_N_MIN = -200;
    private final int NOISE_MIN_P = 200;
    private final int NOISE_MIN_N = -200;
    private final boolean NOTCH_FILTER = true;
    private int pktCount;
    /**
     * Per-scan maximum and minimum of the filtered signal for the current noise window, one slot
     * per scan.
     */
    private int pkt_max_array[] = new int[PKT_PER_SEC];
    private int pkt_min_array[] = new int[PKT_PER_SEC];
    private int initialTime;

    /**
     * Required value of the first packet byte; bits 1,0,0,0,1,0,1,0 in arrival order pack to
     * 1+16+64 = 81 = 0x51.
     */
    private final int TDBUS_HEADER = 0x51;

    /**
     * Largest positive and most negative sample of the current quiet run; in the decode phase they
     * are clamped to at least 200 and at most -200, and they scale every edge threshold.
     */
    private int diff_max_p;
    private int diff_max_n;
    private int diff_max_temp;
    /**
     * Sum of absolute sample values over the quiet run; it is divided by 2000 into diff_mean when
     * decoding starts.
     */
    private int diff_sum;
    private double diff_mean;

    /**
     * pkt_peak tracks the largest absolute sample seen at edge candidates during a packet and is
     * copied into pre_peak when the packet ends; edgeLogic rejects candidates whose local peak is
     * not above one sixth of pre_peak.
     */
    private int pre_peak;
    private int pkt_peak;

    /**
     * noiseStd_P and noiseStd_N are the upper and lower quiet bounds, envNoise is half their
     * spread minus 250, and SNR is a ratio of signal peak to envNoise.
     */
    private int envNoise;
    private int noiseStd_P;
    private int noiseStd_N;
    private float SNR;
    private float theta;
    private float gain;

    /**
     * Worker that owns the frame queue; setData and getData are synchronized, sync is true while
     * either runs, and addData and run spin on Thread.yield until it is false before calling them.
     */
    private class ReadThread extends Thread {
        private volatile boolean sync = false;
        private volatile boolean isReading = true;
        private List<short[]> mDatas = new ArrayList<short[]>();

        public ReadThread() {
        }

        public boolean isSync() {
            return sync;
        }

        public void stopRun() {
            isReading = false;
        }

        /**
         * Stores the array itself, not a copy, so later writes by the caller to that array change
         * what is decoded.
         */
        public synchronized void setData(short data[]) {
            sync = true;
            mDatas.add(data);
            sync = false;
        }

        /**
         * Removes and returns the oldest frame, or returns null when the queue is empty.
         */
        private synchronized short[] getData() {
            sync = true;
            short data[];
            if (mDatas.size() == 0)
                data = null;
            else {
                data = mDatas.get(0);
                mDatas.remove(0);
            }
            sync = false;
            return data;
        }

        /**
         * Runs at audio thread priority until stopRun clears isReading; frames queued after the
         * last drain are not decoded, and the final message lets the handler clear the references.
         */
        @Override
        public void run() {
            short data[];
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // Drains every queued frame on each 50 ms pass.
            while (isReading) {
                while (mDatas.size() > 0) {
                    while (sync)
                        Thread.yield();
                    data = getData();
                    if (data != null)
                        soundDecode(data, data.length);
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mReadHandler.sendEmptyMessage(MESSAGE_STOP_THREAD);
        }

    }


    private ReadThread mReadThread;
    private ReadHandler mReadHandler;

    /**
     * Created by startRead with the no-argument Handler constructor, so it delivers on the Looper
     * of the thread that called startRead, and that thread needs one.
     */
    private class ReadHandler extends Handler {
        // /<< Releases the read thread once it has stopped.
        public ReadHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Clearing both references on the handler's thread lets a later startRead create a
                // new worker; until then startRead does nothing.
                case MESSAGE_STOP_THREAD:
                    mReadThread = null;
                    mReadHandler = null;
                    break;
            }
        }


    }

    /**
     * Starts in the quiet-measurement phase with both filter histories zeroed.
     */
    public AudioProcess(ReceiveCommandListener listener) {
        // /<<< Constructor
        this.mListener = listener;
        this.soundwave = new short[MAXBUFSIZE];
        this.debugwave = new short[MAXBUFSIZE * 2];

        this.recordbuf = new ArrayList<Short>();
        this.recordbuf_pre = new ArrayList<Short>();
        this.decodeBit = new ArrayList<Byte>();
        this.decodeByteBuf = new ArrayList<Byte>();
        this.decodeByteArray = new ArrayList<Byte>();
        this.triggerBuffer = new ArrayList<Short>();
        this.trigger_flag = false;
        this.decode_num = 0;
        this.bit_num = 0;
        this.detectStart = false;
        this.clockSync = false;
        this.headerMatch = false;
        this.silent_count = 0;
        this.pktCount = 0;
        this.pkt_max_array = new int[PKT_PER_SEC];
        this.pkt_min_array = new int[PKT_PER_SEC];
        this.initialTime = 0;
        this.diff_max_p = 0;
        this.diff_max_n = 0;
        this.diff_max_temp = 0;
        this.diff_sum = 0;
        this.diff_mean = 0;
        this.buffer_x = new double[]{0, 0, 0};
        this.buffer_y = new double[]{0, 0, 0};
        this.pre_peak = 0;
        this.pkt_peak = 0;
    }

    /**
     * Sums elements 0 through endPos inclusive, or returns -1 when the list has no element at
     * endPos; samples 100 and -300 with endPos 1 give -200.
     */
    private int getSum(List<Short> list, int endPos) {
        if (list.size() <= endPos)
            return -1;
        int sum = 0;
        for (int i = 0; i <= endPos; i++) {
            sum += list.get(i);
        }
        return sum;
    }

    private boolean thMulLogic(int pos) {
        if (-Math.abs(recordbuf.get(pos))<diff_max_n*2)
            return true;
        else
            return false;
        }

    /**
     * Fixed thresholds: an energy passes below -8000 while hunting for sync (state 1), or below
     * -7000 when clocked, if it is also below ten times diff_max_n; it also passes below -12000 if
     * it is below th_mul times diff_max_n. With diff_max_n -200 in state 2, -7500 passes because
     * it is under both -7000 and -2000.
     */
    private int getPass1(int diff_energy, int th_mul, int state) {
        int pass1 = 0;
        if (state == 1) {
            if (diff_energy < -8000 && diff_energy < diff_max_n * 10)
                pass1 = 1;
        } else if (diff_energy < -7000 && diff_energy < diff_max_n * 10)
            pass1 = 1;

        if (diff_energy < -12000 && diff_energy < diff_max_n * th_mul)
            pass1 = 1;

        return pass1;
    }

    /**
     * Stricter pass for very strong edges: below -18000 and below diff_max_n times one less than
     * th_mul.
     */
    private int getPass2(int diff_energy, int th_mul) {
        int pass2 = 0;
        if (diff_energy < -18000 && diff_energy < diff_max_n * (th_mul - 1))
            pass2 = 1;
        return pass2;
    }

    /**
     * Returns minus the magnitude of the sample at pos, so every energy is zero or negative and a
     * stronger edge is more negative.
     */
    private int getDiffEnergy1(int pos) {
        int diff_energy = recordbuf.get(pos);
        if (diff_energy > 0) {
            diff_energy = -diff_energy;
        }
        return diff_energy;
    }

    private int getDiffEnergy2(int diff_energy) {
        if (diff_energy > 0) {
            diff_energy = -diff_energy;
        }
        return diff_energy;
    }

    /**
     * Picks the energy to test and its multiplier. The default is the single sample with 3. The
     * two-sample sum is used with 5 when its magnitude is over 1.4 and under 2.5 times the single
     * sample's. The three-sample sum is used with 7 when its magnitude is over 1.8 and under 3
     * times the single sample's and over 1.25 times the pair's, and both outer samples exceed half
     * the single sample's magnitude. Example: e1 -5000 and e2 -8000 give -8000 with 5. Returns
     * [energy, multiplier].
     */
    private List<Integer> getThMul(int diff_energy1, int diff_energy2, int diff_energy3, int pos, int pos2) {
        List<Integer> result = new ArrayList<>();
        int abs_diff_temp_1 = recordbuf.get(pos);
        int abs_diff_temp_2 = recordbuf.get(pos2);
        int th0 = -2 * Math.abs(abs_diff_temp_1);
        int th2 = -2 * Math.abs(abs_diff_temp_2);
        int th_mul = 3;
        int diff_energy = diff_energy1;
        if (1.4 * diff_energy1 > diff_energy2 && 0.4 * diff_energy2 > diff_energy1) {
            diff_energy = diff_energy2;
            th_mul = 5;
        }
        if (diff_energy1 * 3 < diff_energy3 && diff_energy3 < 1.25 * diff_energy2 && diff_energy3 < 1.8 * diff_energy1) {
            if (th0 < diff_energy1 && th2 < diff_energy1) {
                diff_energy = diff_energy3;
                th_mul = 7;
            }
        }
        result.add(diff_energy);
        result.add(th_mul);
        return result;
    }

    /**
     * Largest magnitude among the samples at pos to pos+2.
     */
    private int getPeakValue(int pos) {
        int peak_value;
        peak_value = Math.abs(recordbuf.get(pos + 1));
        peak_value = Math.max(peak_value, Math.abs(recordbuf.get(pos)));
        peak_value = Math.max(peak_value, Math.abs(recordbuf.get(pos + 2)));
        return peak_value;
    }

    /**
     * An edge needs a local peak above one sixth of pre_peak, then either an energy below
     * oneEdgethSet times diff_max_n or one of the fixed passes; because diff_max_n is at most -200
     * here, the first test with the default 24 needs a magnitude over 4800.
     */
    private boolean edgeLogic(int th_mul, int peak_value, int diff_energy, int oneEdgethSet, int state) {
        int pass1 = getPass1(diff_energy, th_mul, state);
        int pass2 = getPass2(diff_energy, th_mul);
        if (peak_value > pre_peak / 6) {
            return ((diff_energy < diff_max_n * oneEdgethSet) || pass1 == 1 || pass2 == 1);
        } else
            return false;
    }

    // /<< Audio frame processing
    public void soundDecode(short[] data, final int data_size) {
        // j stays below 1024, within short range, and after the scan it tells clearListRange how
        // many samples to drop.
        short j;
        int diff_energy;
        int diff_energy1;
        int diff_energy2;
        int diff_energy3;
        int th_mul;
        int peak_value;
        int pkt_max = 0;
        int pkt_min = 0;
        int temp;
        int max_p_signal, min_p_signal, max_n_signal, min_n_signal;
        int block_max_array[] = new int[PKT_PER_SEC];
        int block_min_array[] = new int[PKT_PER_SEC];

        int oneEdgeTh = ONE_EDGE_DEFAULT;
        List<Integer> tmpResult;

        // /< IIR filter
        this.recordbuf_pre = preProcess(data, data_size);

        // Appending keeps unconsumed samples from earlier frames ahead of the new ones, so a bit
        // window can straddle frame boundaries.
        this.recordbuf.addAll(recordbuf_pre);
        // Before the first sync triggerBuffer keeps the newest 2048 samples; after it, the buffer
        // refills to 2048, and from then on each call copies it into debugwave without appending.
        if (trigger_flag == false) {
            addToListEnd(triggerBuffer, recordbuf_pre, 0, recordbuf_pre.size(), this.debugwave.length);
        } else if (triggerBuffer.size()< this.debugwave.length){
            addToListEnd(triggerBuffer, recordbuf_pre, 0, recordbuf_pre.size(), this.debugwave.length);
        } else {
            addListToArray(this.debugwave, triggerBuffer, 0, this.debugwave.length);
        }

        this.recordbuf_pre.clear();

        // Scans at most 1024 samples and stops early once the quiet run exceeds 2000; pkt_max and
        // pkt_min start from the first sample.
        if (detectStart == false) {
            pkt_max = this.recordbuf.get(0);
            pkt_min = this.recordbuf.get(0);
            pre_peak = 0;
            /* Update environment noise, packet average signal power */
            for (j = 0; j < MAXBUFSIZE && silent_count <= SILENT_TIME; j++) {
                // Each loop here returns early when a worker exists but is no longer alive.
                if (mReadThread != null)
                    if(!mReadThread.isAlive())
                       return;

                temp = this.recordbuf.get(j);
                int noiselevel_p;
                int noiselevel_n;
                // The quiet band is always at least ±200 wide; noiseStd_P 150 and noiseStd_N -600
                // give the band -600 to 200.
                if (noiseStd_P > DIFF_P_MIN)
                    noiselevel_p = noiseStd_P;
                else
                    noiselevel_p = DIFF_P_MIN;

                if (noiseStd_N < DIFF_N_MIN)
                    noiselevel_n = noiseStd_N;
                else
                    noiselevel_n = DIFF_N_MIN;

                // A sample inside the band extends the quiet run and its extremes; a sample
                // outside discards the run's sum and extremes and restarts the count, so
                // diff_max_p and diff_max_n describe only the latest unbroken run.
                if (this.recordbuf.get(j) <= noiselevel_p && this.recordbuf.get(j) >= noiselevel_n) {
                    silent_count++;
                    diff_sum = (diff_sum + Math.abs(temp));
                    if (diff_max_p < temp) {
                        diff_max_p = temp;
                    }
                    if (diff_max_n > temp) {
                        diff_max_n = temp;
                    }
                } else {
                    silent_count = 0;
                    diff_sum = 0;
                    diff_max_p = 0;
                    diff_max_n = 0;
                }
                if (this.recordbuf.get(j) > pkt_max)
                    pkt_max = this.recordbuf.get(j);
                if (this.recordbuf.get(j) < pkt_min)
                    pkt_min = this.recordbuf.get(j);
            }

            // Drops the j samples just scanned, so the next call starts at fresh data.
            clearListRange(this.recordbuf, 0, j);
            pkt_max_array[pktCount] = pkt_max;
            pkt_min_array[pktCount] = pkt_min;
            // After 44 scans (pktCount 0 to 43) the window is evaluated and restarted, and it
            // counts as a miss. Adjacent pairs of scans are merged into 43 blocks, each block max
            // being at least 0 and each block min at most 0. The smallest block max and the least
            // negative block min, widened by 250, become the quiet bounds.
            if (pktCount >= PKT_PER_SEC - 1) {
                if (initialTime >= 0) {
                    max_p_signal = pkt_max_array[0];
                    min_p_signal = pkt_max_array[0];
                    max_n_signal = pkt_min_array[0];
                    min_n_signal = pkt_min_array[0];
                    for (int i = 0; i < PKT_PER_SEC - 1; i++) {
                        if (mReadThread != null)
                            if(!mReadThread.isAlive())
                                return;

                        block_max_array[i] = 0;
                        block_min_array[i] = 0;
                        for (int k = 0; k < 2; k++) {
                            if (mReadThread != null)
                                if(!mReadThread.isAlive())
                                    return;

                            if (block_max_array[i] < pkt_max_array[i + k])
                                block_max_array[i] = pkt_max_array[i + k];
                            if (block_min_array[i] > pkt_min_array[i + k])
                                block_min_array[i] = pkt_min_array[i + k];
                        }

                        if (max_p_signal < block_max_array[i])
                            max_p_signal = block_max_array[i];
                        if (min_p_signal > block_max_array[i])
                            min_p_signal = block_max_array[i];
                        if (max_n_signal > block_min_array[i])
                            max_n_signal = block_min_array[i];
                        if (min_n_signal < block_min_array[i])
                            min_n_signal = block_min_array[i];
                    }
                    // Example: a smallest block max of 1000 and a least negative block min of -800
                    // give noiseStd_P 1250, noiseStd_N -1050 and envNoise (1250 + 1050 - 500) / 2
                    // = 900.
                    noiseStd_P = min_p_signal + 250;
                    if (noiseStd_P > 10000)
                        noiseStd_P = 10000;
                    noiseStd_N = min_n_signal - 250;
                    if (noiseStd_N < -10000)
                        noiseStd_N = -10000;

                    envNoise = (noiseStd_P - noiseStd_N - 500) / 2;
                    if (envNoise > 0) {
                        // SNR is the integer quotient of the largest block max by envNoise, stored
                        // as a float; it is only updated when envNoise is positive, which keeps
                        // the division away from zero.
                        SNR = envNoise == 10000 ? 1 : max_p_signal / envNoise;
                    }
                } else
                    initialTime++;
                pktCount = 0;
                missCount++;
            } else {
                pktCount++;
            }
            // Once more than 2000 consecutive quiet samples are seen, the run's own extremes
            // replace the window bounds and decoding begins; extremes of 300 and -280 give bounds
            // of 550 and -530 and an envNoise of 290.
            if (silent_count > SILENT_TIME) {
                detectStart = true;
                pktCount = 0;
                silent_count = 0;

                diff_mean = (double) diff_sum / 2000;
                noiseStd_P = diff_max_p + 250;
                noiseStd_N = diff_max_n - 250;

                if (noiseStd_P > 10000)
                    noiseStd_P = 10000;
                if (noiseStd_N < -10000)
                    noiseStd_N = -10000;

                envNoise = (noiseStd_P - noiseStd_N - 500) / 2;
                // SNR becomes 20 only when no full noise window has been missed since the last
                // initAudioStatus.
                if (missCount == 0)
                    SNR = 20;
                if (diff_mean < DIFF_P_MIN)
                    diff_mean = DIFF_P_MIN;
            }
        } else {
            /* Updata header preset */
            if (diff_max_p < DIFF_P_MIN) diff_max_p = DIFF_P_MIN;
            // diff_max_n is held at -200 or below, so every threshold built by multiplying it
            // stays negative.
            if (diff_max_n > DIFF_N_MIN) diff_max_n = DIFF_N_MIN;

            // More than 57 buffered samples cover a full window scan, which reads up to index 38,
            // and the largest removal of 55 samples; samples left over wait for the next frame.
            while (this.recordbuf.size() > 57) {
                if (mReadThread != null)
                    if(!mReadThread.isAlive())
                        return;

                // Sync hunt: tests the first three samples for an edge; a hit consumes 18 samples
                // and advances bit_num, and a miss slides forward by 2 samples.
                if (clockSync == false) {
                    /* Update peak value */
                    diff_energy1 = getDiffEnergy1(1);
                    diff_energy2 = this.recordbuf.get(1) + this.recordbuf.get(2);
                    if (Math.abs(diff_energy2) < Math.abs(getSum(this.recordbuf, 1)))
                        diff_energy2 = getSum(this.recordbuf, 1);
                    diff_energy2 = getDiffEnergy2(diff_energy2);
                    diff_energy3 = getDiffEnergy2(getSum(this.recordbuf, 2));

                    tmpResult = getThMul(diff_energy1, diff_energy2, diff_energy3, 0, 2); //回傳 diff_energy, th_mul
                    diff_energy = tmpResult.get(0);
                    th_mul = tmpResult.get(1);

                    pkt_peak = Math.max(pkt_peak, Math.abs(this.recordbuf.get(1)));
                    peak_value = getPeakValue(0);
                    if (edgeLogic(th_mul, peak_value, diff_energy, oneEdgeTh, 1)) {
                        clockSync = true;
                        bit_num = bit_num + 1;
                        trigger_flag = true;
                        // Drops the 1500 oldest trigger samples when at least that many are held;
                        // otherwise nothing is removed.
                        clearListRange(triggerBuffer, 0, 1500);
                        clearListRange(recordbuf, 0, 18);
                    } else {
                        clearListRange(recordbuf, 0, 2);
                    }
                } else {
                    // Clocked: scans positions 0 to 36 of the window and stops at the first edge,
                    // leaving bit_duration one past the edge position.
                    int bit_duration = 0;
                    boolean one_edge = false;
                    boolean zero_edge = false;

                    while (!zero_edge & bit_duration < POINT_PER_BIT & !one_edge) {
                        if (mReadThread != null)
                            if(!mReadThread.isAlive())
                                return;
                        /* Update peak value */
                        diff_energy1 = getDiffEnergy1(bit_duration + 1);
                        diff_energy2 = this.recordbuf.get(bit_duration + 1) + this.recordbuf.get(bit_duration + 2);
                        if (Math.abs(diff_energy2) < Math.abs(this.recordbuf.get(bit_duration + 0) + this.recordbuf.get(bit_duration + 1))) {
                            diff_energy2 = this.recordbuf.get(bit_duration) + this.recordbuf.get(bit_duration + 1);
                        }
                        diff_energy2 = getDiffEnergy2(diff_energy2);
                        diff_energy3 = getDiffEnergy2(this.recordbuf.get(bit_duration) + this.recordbuf.get(bit_duration + 1) + this.recordbuf.get(bit_duration + 2));

                        tmpResult = getThMul(diff_energy1, diff_energy2, diff_energy3, bit_duration, bit_duration + 2); //回傳 diff_energy, th_mul
                        diff_energy = tmpResult.get(0);
                        th_mul = tmpResult.get(1);
                        pkt_peak = Math.max(pkt_peak, Math.abs(this.recordbuf.get(bit_duration + 1)));
                        peak_value = getPeakValue(bit_duration);
                        if (edgeLogic(th_mul, peak_value, diff_energy, oneEdgeTh, 2)) {
                            one_edge = true;
                        }
                        bit_duration++;
                    }

                    // An edge is a 1 in data slots, and the removal realigns the next window. An
                    // edge at position 10 leaves bit_duration 11 and removes 29 samples, so the
                    // next window starts 18 samples after the edge. An edge at position 27 or
                    // later keeps the normal 37-sample step, except in slot 0, where the start
                    // edge always realigns.
                    if (one_edge == true) {
                        if (bit_num >= 1 && bit_num <= 8) {
                            decodeBit.add((byte) 0x01);
                            decode_num++;
                        }
                        if (bit_num == 0) {
                            clearListRange(recordbuf, 0, bit_duration + 18);
                        } else if (bit_duration < POINT_PER_BIT - 9) {
                            clearListRange(recordbuf, 0, bit_duration + 18);
                        } else {
                            clearListRange(recordbuf, 0, POINT_PER_BIT);
                        }
                        bit_num++;
                    } else {
                        if (bit_num >= 1 && bit_num <= 8) {
                            decodeBit.add((byte) 0x00);
                            decode_num++;
                        }
                        if (bit_num > 0) {
                            bit_num++;
                        }
                        clearListRange(recordbuf, 0, POINT_PER_BIT);
                    }
                    // bit_num 10 wraps to 0, closing the 10-slot frame.
                    if (bit_num > 9) {
                        bit_num = 0;
                    }
                }

                // decodeBit[k] is shifted left by k, so the earliest bit lands in bit 0.
                if (decodeBit.size() >= 8) {
                    byte byte_convert = 0;
                    for (int k = 0; k < 8; k++) {
                        if (mReadThread != null)
                            if(!mReadThread.isAlive())
                                return;

                        byte_convert = (byte) (byte_convert + (decodeBit.get(k) << k));
                    }
                    decodeByteArray.add(byte_convert);
                    clearListRange(decodeBit, 0, 8);
                    decode_num -= 8;
                    /* Check if the header is matched */
                    if (headerMatch == false) {
                        // A wrong first byte discards the buffered bits, bytes and samples and
                        // returns to quiet measurement, which must see another 2000 quiet samples
                        // before decoding resumes.
                        if (decodeByteArray.get(0) == TDBUS_HEADER) {
                            headerMatch = true;
                        } else {
                            HdErrCount++;
                            clearListRange(decodeBit, 0, decodeBit.size());
                            clearListRange(decodeByteArray, 0, decodeByteArray.size());
                            clearListRange(recordbuf, 0, recordbuf.size());
                            detectStart = false;
                            clockSync = false;
                            pre_peak = pkt_peak;
                            pkt_peak = 0;
                            bit_num = 0;
                            decode_num = 0;
                        }

                    } else {
                        /* Eight bytes received */
                        if (decodeByteArray.size() == 8) {
                            if (DigitUtil.confirmCheckSum(decodeByteArray) == true) {
                                this.decodeByteBuf.clear();
                                this.decodeByteBuf.addAll(decodeByteArray);
                                List<Byte> sendBuff = new ArrayList<Byte>();
                                sendBuff.addAll(decodeByteArray);
                                mListener.onReceiveCommand(sendBuff);
                            }else{
                                List<Byte> sendBuff = new ArrayList<Byte>();
                                sendBuff.addAll(decodeByteArray);
                                sendBuff.add((byte)0x02);
                                mListener.onReceiveCommand(sendBuff);
                            }
                            // Same reset as after a header failure, with headerMatch also cleared,
                            // so the next packet again starts with quiet measurement.
                            clearListRange(decodeBit, 0, decodeBit.size());
                            clearListRange(decodeByteArray, 0, decodeByteArray.size());

                            clearListRange(recordbuf, 0, recordbuf.size());

                            detectStart = false;
                            clockSync = false;
                            pre_peak = pkt_peak;
                            pkt_peak = 0;
                            headerMatch = false;
                            bit_num = 0;
                            decode_num = 0;

                        }
                    }
                }

            }
        }
    }

    /**
     * soundDecode calls this synchronously, on the worker thread when frames come through addData.
     */
    public interface ReceiveCommandListener {
        void  onReceiveCommand(final List<Byte> commandBuffer);
    }

    /**
     * Filter history: the last three inputs and outputs, oldest first, kept across calls so
     * filtering continues seamlessly from one frame to the next.
     */
    private double buffer_x[];
    private double buffer_y[];

    /**
     * Returns [missCount, HdErrCount, envNoise] in that order.
     */
    public List<Integer> getAudioStatus(){
        List<Integer> list=new ArrayList<>();
        list.add(missCount);
        list.add(HdErrCount);
        list.add(envNoise);
        return list;
    }
    public void initAudioStatus(){
        missCount=0;
        HdErrCount=0;
        envNoise=0;
    }
    /**
     * Computes y[n] = 0.8704x[n] + 1.7214x[n-1] + 0.8704x[n-2] - 1.7214y[n-1] - 0.7409y[n-2] and
     * rounds half up for output, while the history keeps the unrounded value. From zero history,
     * inputs 1000 and 1000 give 870.4, output as 870, then 1093.49, output as 1093.
     */
    private List<Short> preProcess(short[] data, int len){
        List<Short> dspSignal=new ArrayList<>();
        double[] iir_b = new double[]{0.8704, 1.7214, 0.8704};
        double[] iir_a = new double[]{1, 1.7214, 0.7409};

        for (int i=0; i< len; i++){
            // /< IIR filter step
            buffer_x[0] = buffer_x[1];
            buffer_x[1] = buffer_x[2];
            buffer_x[2] = data[i];
            buffer_y[0] = buffer_y[1];
            buffer_y[1] = buffer_y[2];
            buffer_y[2] = iir_b[0] * buffer_x[2] + iir_b[1] * buffer_x[1] + iir_b[2] * buffer_x[0] - iir_a[1] * buffer_y[1] - iir_a[2] * buffer_y[0];
            dspSignal.add((short)Math.floor(buffer_y[2]+0.5));
        }
        return dspSignal;
    }

    /**
     * Removes len elements starting at start. Because of type erasure both getClass calls yield
     * ArrayList.class, so every ArrayList takes the first branch, which works for Short lists too
     * because subList().clear() ignores element type; other list classes give false. Nothing is
     * removed, and false is returned, when start is negative, len is not positive or the list has
     * fewer than start+len elements: clearing 18 from 17 samples does nothing.
     */
    private boolean clearListRange(Object list, int start, int len){
        if(start<0 || len<=0) return false;
        if(list.getClass().equals(new ArrayList<Byte>().getClass())) {
            List<Byte> tempList=(List<Byte>)list;
            if(tempList.size()<=start+len-1) return false;
            tempList.subList(start, start + len).clear();
        }else if(list.getClass().equals(new ArrayList<Short>().getClass())){
            List<Short> tempList=(List<Short>)list;
            if(tempList.size()<=start+len-1) return false;
            tempList.subList(start, start + len).clear();
        }else return false;
        return true;
    }
    /**
     * Appends, then trims the oldest elements so dest keeps at most max_len; 2000 plus 100 with a
     * limit of 2048 drops the 52 oldest.
     */
    private boolean addToListEnd(List<Short> dest, List<Short> sour, int start, int len, int max_len){
        if(sour == null || dest==null || start<0 || len<=0) return false;
        dest.addAll(sour.subList(start, start+len));
        if(dest.size()>max_len) dest.subList(0, dest.size()-max_len).clear();
        return true;
    }
    /**
     * Copies len elements of sour, from start on, into dest from index 0; sour must hold start+len
     * elements.
     */
    private boolean addListToArray(short[] dest, List<Short> sour, int start, int len){
        if(sour == null || start<0 || len<=0) return false;
        for(int i=0; i<len; i++)
            dest[i]=sour.get(start+i);
        return true;
    }
    /**
     * Overwrites the first len elements with set, so dest must already hold at least len elements;
     * it does not grow.
     */
    private boolean addArrayToList(List<Short> dest, short[] sour, int start, int len){
        if( dest == null || start < 0 || len <= 0 ) return false;
        for ( int i = 0; i< len; i++ )
            dest.set ( i, sour[start + i] );
        return true;
    }

    /**
     * Does nothing while a worker reference exists, including a stopped worker whose message the
     * handler has not yet handled; the handler is created before start because run posts to it
     * when it ends.
     */
    public void startRead(){
        if(mReadThread==null) {
			mReadThread = new ReadThread();
            mReadHandler = new ReadHandler();
            mReadThread.start();
			initAudioStatus();
        }
    }

    /**
     * Frames are discarded when no worker exists.
     */
    public void addData(short data[]){
        if(mReadThread!=null) {
            while(mReadThread.isSync()) {
                Thread.yield();
            }
            mReadThread.setData(data);
        }
    }

    /**
     * Only asks the worker to stop; it finishes its current drain and sleep, and the handler
     * clears the references afterwards.
     */
    public void stopRead(){
        if(mReadThread!=null) {
            mReadThread.stopRun();
        }
    }
}
