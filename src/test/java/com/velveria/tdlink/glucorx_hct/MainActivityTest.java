/*
 * Builds MainActivity under Robolectric and checks that its tab bar starts with four tabs, and
 * that changeTab selects the settings tab both by tag and by index.
 */
package com.velveria.tdlink.glucorx_hct;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithFourTabsAndChangeTabSwitches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = activity.getTabBar();
        assertEquals(4, tabs.getTabWidget().getTabCount());

        activity.changeTab("TAB_SETTING");
        ShadowLooper.idleMainLooper();
        assertEquals("TAB_SETTING", activity.getCurrentTabTag());
        // TAB_SETTING is the fourth tab, so its zero-based index is 3.
        assertEquals(3, tabs.getCurrentTab());
    }
}
