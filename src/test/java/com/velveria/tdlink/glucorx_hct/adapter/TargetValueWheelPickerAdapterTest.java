/*
 * Checks that TargetValueWheelPickerAdapter, built from two bounds with no interval, counts both
 * ends, so 180 − 72 + 1 gives 109.
 */
package com.velveria.tdlink.glucorx_hct.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TargetValueWheelPickerAdapterTest {
    @Test
    public void withoutAnIntervalTheWheelStepsByOne() {
        // 72 to 180 mg/dL in steps of 1 is 109 items.
        assertEquals(109, new TargetValueWheelPickerAdapter(RuntimeEnvironment.getApplication(), 72, 180).getItemsCount());
    }
}
