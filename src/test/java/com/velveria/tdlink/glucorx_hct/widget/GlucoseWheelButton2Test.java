/*
 * Drives the GlucoseWheelButton2 dialog with synthetic touch events on Robolectric: a click opens
 * the sheet, its two WheelViews are found by id, and the listener records each onResult call.
 * onUpdateCurrentValue sets the starting values to 4.0 and currentMax, so a test can change
 * currentMax before reopening the sheet. Idling the main looper after a gesture lets posted scroll
 * and dismiss work run before the assertions.
 */
package com.velveria.tdlink.glucorx_hct.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.widget.actionsheet.GlucoseWheelButton2;
import com.velveria.tdlink.glucorx_hct.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The min/max wheel sheet that HealthTargetFragment's target fields open. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseWheelButton2Test {
    /**
     * Each onResult call as "min-max", in call order.
     */
    private final List<String> results = new ArrayList<String>();
    private double currentMax = 4.1;
    private GlucoseWheelButton2 button;
    private WheelView min, max;

    @Before
    public void openSheet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new GlucoseWheelButton2(activity);
        button.setOnResultListener(new GlucoseWheelButton2.ResultListener() {
            @Override
            public void onUpdateCurrentValue(GlucoseWheelButton2 b) {
                b.setCurrentValues(4.0, currentMax);
            }

            @Override
            public void onResult(GlucoseWheelButton2 b, double minValue, double maxValue) {
                results.add(minValue + "-" + maxValue);
            }
        });
        // The click opens the dialog; idling the main looper lets it show before the wheels are
        // looked up in the latest dialog.
        button.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        min = (WheelView) dialog.findViewById(R.id.wv_1);
        max = (WheelView) dialog.findViewById(R.id.wv_2);
    }

    /**
     * One event at x 10 and the given y; the tests pass the same downTime to every event of a
     * gesture.
     */
    private static void touch(WheelView wheel, int action, float y, long downTime) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, y, 0);
        wheel.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Height of one row, taking the wheel to show five rows at once.
     */
    private static float itemHeight(WheelView wheel) {
        return wheel.getHeight() / 5f;
    }

    @Test
    public void tappingAnItemReportsTheRangeThenTheClose() {
        assertEquals("4.0", text(min));
        assertEquals("4.1", text(max));
        // A tap one row below the centre picks the next item, 4.1. The expected results are the
        // chosen range 4.1-4.1 and then 0.0-0.0 as the sheet closes.
        long t = SystemClock.uptimeMillis();
        float below = min.getHeight() / 2f + itemHeight(min);
        touch(min, MotionEvent.ACTION_DOWN, below, t);
        touch(min, MotionEvent.ACTION_UP, below, t);
        ShadowLooper.idleMainLooper();
        assertEquals("[4.1-4.1, 0.0-0.0]", results.toString());
    }

    @Test
    public void turningTheMinWheelKeepsTheMaxAboveIt() {
        // Four moves half a row apart, 100 ms between them, drag the min wheel up, and the release
        // comes two rows above the start. The max must end 0.1 above the chosen min, with nothing
        // reported while the sheet stays open.
        long t = SystemClock.uptimeMillis();
        float y = min.getHeight() / 2f;
        touch(min, MotionEvent.ACTION_DOWN, y, t);
        for (int i = 1; i <= 4; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            touch(min, MotionEvent.ACTION_MOVE, y - i * itemHeight(min) / 2, t);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        touch(min, MotionEvent.ACTION_UP, y - 2 * itemHeight(min), t);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        min.computeScroll(); // the next frame: the fling has run out
        double chosenMin = Double.parseDouble(text(min));
        assertTrue(chosenMin >= 4.2);
        assertEquals(chosenMin + 0.1, Double.parseDouble(text(max)), 0.001);
        assertEquals("[]", results.toString());
    }

    @Test
    public void tappingTheUnchangedMaxAfterTurningTheMinReportsTheNewMin() {
        // The sheet is reopened with a max of 5.0, and results are cleared after the reopen. The
        // min is set in code two items on, from 4.0 to 4.2. A tap at the max wheel's centre must
        // report the new min with the unchanged max, then the close.
        button.DismissDialog();
        currentMax = 5.0;
        button.performClick();
        ShadowLooper.idleMainLooper();
        results.clear();
        min.setCurrentItem(min.getCurrentItem() + 2);
        long t = SystemClock.uptimeMillis();
        touch(max, MotionEvent.ACTION_DOWN, max.getHeight() / 2f, t);
        touch(max, MotionEvent.ACTION_UP, max.getHeight() / 2f, t);
        ShadowLooper.idleMainLooper();
        assertEquals("[4.2-5.0, 0.0-0.0]", results.toString());
    }

    /**
     * Reads the label that the wheel's adapter builds for the current item.
     */
    private static String text(WheelView wheel) {
        TextView tv = (TextView) wheel.getViewAdapter()
                .getItem(wheel.getCurrentItem(), null, null);
        return tv.getText().toString();
    }
}
