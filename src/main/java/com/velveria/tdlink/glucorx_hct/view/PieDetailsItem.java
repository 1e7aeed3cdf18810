package com.velveria.tdlink.glucorx_hct.view;

/**
 * One slice of a PieChartView: its count and its colour.
 */
public class PieDetailsItem {
    public double count;
    public int color;

    public PieDetailsItem(double count, int color) {
        this.count = count;
        this.color = color;
    }
}
