/*
 * Supplies WheelView's rows: subclasses give the count and the text for an index, and getItem
 * builds or reuses a view and puts that text into it. Without an item layout, each row is a new
 * TextView with text size 20. With a layout, the text goes into the view found by
 * itemTextResourceId, or into the root view itself when that id is 0.
 */
package com.velveria.tdlink.glucorx_hct.widget.wheel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter for a WheelView: each item is the item layout (or a plain TextView when there is none)
 * with getItemText(index) in its text view.
 */
public abstract class AbstractWheelTextAdapter {
    private Context context;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this(context, 0, 0);
    }

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        // Out-of-range indexes give null, which WheelView relies on to skip rows past either end.
        if (index < 0 || index >= getItemsCount())
            return null;
        View view = convertView;
        if (view == null) {
            if (itemResourceId == 0) {
                TextView tv = new TextView(context);
                tv.setTextSize(20);
                view = tv;
            } else {
                // The parent is used only for layout parameters and the view is not attached,
                // since the last argument is false.
                view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
            }
        }
        // With an id of 0, the root view itself must be a TextView for this cast to hold.
        TextView text = (TextView) (itemTextResourceId == 0 ? view : view.findViewById(itemTextResourceId));
        text.setText(getItemText(index));
        return view;
    }
}
