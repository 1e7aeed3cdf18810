/*
 * Tests the audio path in two stages. First, AudioController.toPcm turns a frame into PCM blocks
 * and AudioProcess decodes them back into frames. Second, AudioConnection turns received frames
 * into listener calls while writing its own commands. A subclass records byte 1 of each written
 * command into commands, and a dynamic proxy records every listener call into events, so the tests
 * compare both lists with the expected session. feed runs the main looper after each frame, so
 * anything posted there runs before the next step.
 */
package com.velveria.tdlink.glucorx_hct;

import static org.junit.Assert.assertEquals;

import com.velveria.tdlink.audiodecodelibrary.AudioConnection;
import com.velveria.tdlink.audiodecodelibrary.AudioProcess;
import com.velveria.tdlink.audiolibrary.AudioController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The decoder below MeasureObj: PCM to frames, frames to the session's steps in order. */
@RunWith(RobolectricTestRunner.class)
public class AudioDecodeTest {
    /**
     * Each entry is a listener method name followed by its arguments in Arrays.toString form, such
     * as OnError[5].
     */
    private final List<String> events = new ArrayList<>();
    private final List<Integer> commands = new ArrayList<>();

    /**
     * Keeps the low 8 bits of each int, so values above 0x7F are stored as negative bytes.
     */
    private static List<Byte> frame(int... b) {
        List<Byte> list = new ArrayList<>();
        for (int x : b) {
            list.add((byte) x);
        }
        return list;
    }

    /**
     * Decodes synchronously, passing each block straight to soundDecode on the test thread, and
     * returns the frames in the order the listener got them.
     */
    private static List<List<Byte>> decode(List<Byte> frame) {
        final List<List<Byte>> out = new ArrayList<>();
        AudioProcess process = new AudioProcess(new AudioProcess.ReceiveCommandListener() {
            @Override
            public void onReceiveCommand(List<Byte> commandBuffer) {
                out.add(commandBuffer);
            }
        });
        for (short[] block : AudioController.toPcm(frame)) {
            process.soundDecode(block, block.length);
        }
        return out;
    }

    private AudioConnection connection() {
        // Built with null and with writeCommand overridden, so nothing is sent; only the byte at
        // index 1 of each command is kept, masked to 0 to 255.
        AudioConnection c = new AudioConnection(null) {
            @Override
            protected void writeCommand(List<Byte> command) {
                commands.add(command.get(1) & 0xFF);
            }
        };
        c.setAudioConnectionListener((AudioConnection.audioConnectionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{AudioConnection.audioConnectionListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Proxy passes null args for methods without parameters, so those are
                        // recorded as name[].
                        events.add(m.getName() + Arrays.toString(args == null ? new Object[0] : args));
                        return null;
                    }
                }));
        return c;
    }

    private void feed(AudioConnection c, List<Byte> frame) {
        c.onReceiveCommand(frame);
        // Runs the work queued on the main looper, so events is complete before the next frame or
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pcmFromTheMeterDecodesToItsFrame() {
        List<Byte> fw = frame(0x51, 0x26, 0x78, 0x00, 0x2D, 0x00, 0xA5, 0xC1);
        // One frame goes through PCM and back unchanged, and no extra frame appears.
        assertEquals(Arrays.asList(fw), decode(fw));
    }

    @Test
    public void theReadThreadKeepsUpWithTheJacksFrameRate() throws InterruptedException {
        // Synchronized because the read thread adds to it while the test thread polls its size.
        final List<List<Byte>> out = Collections.synchronizedList(new ArrayList<List<Byte>>());
        AudioProcess process = new AudioProcess(new AudioProcess.ReceiveCommandListener() {
            @Override
            public void onReceiveCommand(List<Byte> commandBuffer) {
                out.add(commandBuffer);
            }
        });
        // Here blocks are queued with addData for the reading thread started now, unlike decode,
        // which calls soundDecode directly.
        process.startRead();
        long start = System.currentTimeMillis();
        for (int i = 0; i < 12; i++) {   // 60 blocks: 1.4 s of sound at 44 blocks a second
            for (short[] block : AudioController.toPcm(frame(0x51, 0x26, 0x78, 0x00, 0x2D, 0x00, 0xA5, 0xC1))) {
                process.addData(block);
            }
        }
        // One block a 50 ms pass would take 3 s for them all.
        while (out.size() < 12 && System.currentTimeMillis() - start < 2000) {
            Thread.sleep(10);
        }
        // stopRead runs whether or not all 12 frames arrived within 2 s, so the thread is ended
        // before the count is checked.
        process.stopRead();
        assertEquals(12, out.size());
    }

    @Test
    public void aFrameWithABadChecksumIsMarkedAndRefused() {
        List<List<Byte>> bad = decode(frame(0x51, 0x29, 0x10, 0, 0, 0, 0xA5, 0x30));
        // The decoder still delivers the frame, with 0x02 appended after its last byte.
        assertEquals(Arrays.asList(frame(0x51, 0x29, 0x10, 0, 0, 0, 0xA5, 0x30, 0x02)), bad);

        AudioConnection c = connection();
        c.startSession();
        // Even in a started session, the marked frame reaches no listener method.
        feed(c, bad.get(0));
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void repliesCountOnlyInTheOrderAsked() {
        AudioConnection c = connection();
        c.startSession();
        // startSession writes its first command at once, before any reply arrives.
        assertEquals(Arrays.asList(0x29), commands);
        feed(c, frame(0x51, 0x27, 1, 2, 3, 4, 0xA5, 0x27));   // serial before firmware: ignored
        feed(c, frame(0x51, 0x29, 0x10, 1, 0, 0, 0xA5, 0x30));
        feed(c, frame(0x51, 0x28, 5, 6, 7, 8, 0xA5, 0x38));   // second half first: ignored
        feed(c, frame(0x51, 0x27, 1, 2, 3, 4, 0xA5, 0x27));
        feed(c, frame(0x51, 0x28, 5, 6, 7, 8, 0xA5, 0x38));
        feed(c, frame(0x51, 0x24, 0x26, 0x30, 1, 1, 0xA5, 0x72));
        feed(c, frame(0x51, 0x44, 0x0F, 0x01, 0x34, 0x12, 0xA5, 0x90)); // not asked yet: ignored
        feed(c, frame(0x51, 0x2C, 0x3E, 0x03, 0, 0, 0xA5, 0x63));
        feed(c, frame(0x51, 0x21, 0, 0, 0x41, 0, 0xA5, 0x58));
        feed(c, frame(0x51, 0x44, 0x0F, 0x01, 0x34, 0x12, 0xA5, 0x90));
        feed(c, frame(0x51, 0x42, 0, 0, 0, 0, 0xA5, 0x38));
        feed(c, frame(0x51, 0x42, 0x1A, 0, 0, 0, 0xA5, 0x52));
        feed(c, frame(0x51, 0x21, 0, 0, 0x42, 0, 0xA5, 0x59));
        feed(c, frame(0x51, 0x26, 0x78, 0x00, 0x2D, 0x00, 0xA5, 0xC1));
        feed(c, frame(0x51, 0x26, 0x78, 0x00, 0x2D, 0x00, 0xA5, 0xC1)); // the meter repeats it
        // Each accepted reply leads to the next command being written; the repeated final frame
        // adds neither a command nor a second OnReadValue.
        assertEquals(Arrays.asList(0x29, 0x27, 0x28, 0x24, 0x44, 0x42, 0x26), commands);
        // Only replies that arrive in turn show up here, each once, in the order of the session's
        // steps.
        assertEquals(Arrays.asList("OnFWVersion[16, true]", "OnSerialNo[0807060504030201]", "OnProjectCode[3026]",
                "OnStripType[830, General, false]", "OnStripInsert[]", "OnReadTemperatureValue[27.1]",
                "OnBgmMeasuring[2]", "OnBgmMeasuring[0]", "OnReadValue[120.0, 45, 0, General]"), events);
    }

    @Test
    public void anErrorFrameIsReportedWithItsCode() {
        AudioConnection c = connection();
        c.startSession();
        // An error frame is reported right after startSession, without the earlier steps, with its
        // code as the only argument.
        feed(c, frame(0x51, 0x2E, 0x05, 0, 0, 0, 0xA5, 0x29));
        assertEquals(Arrays.asList("OnError[5]"), events);
    }
}
