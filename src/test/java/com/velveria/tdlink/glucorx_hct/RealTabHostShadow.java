package com.velveria.tdlink.glucorx_hct;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run, so the tab bar is drawn and its listener is called as on a
 * device (Robolectric's default TabHost shadow keeps the tabs off screen). Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
    /** The same for the tab specs, whose indicators the default shadow drops. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
