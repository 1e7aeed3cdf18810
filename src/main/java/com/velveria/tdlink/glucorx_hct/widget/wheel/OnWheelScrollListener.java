package com.velveria.tdlink.glucorx_hct.widget.wheel;

/**
 * Told when a WheelView starts scrolling and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
