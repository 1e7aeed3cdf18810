/*
 * Plain holder of one entry's id, measure time, value and demo flag, plus a lookup of an entry in
 * a list by measure time.
 */
package com.velveria.tdlink.glucorx_hct.model;

import java.util.List;

/**
 * One measured HbA1c entry of the hba1c table.
 */
public class Hba1c {
	private int id;
	private long measureDateTime;
	private double value;
	private int isDemo;

	/** Index of the entry measured at exactly measureMillis, or -1. */
	public static int indexOf(List<Hba1c> list, long measureMillis) {
		// Linear scan by exact time: with duplicate times the first index wins, and an empty list
		// gives -1.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getMeasureDateTime() == measureMillis) {
				return i;
			}
		}
		return -1;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public long getMeasureDateTime() { return measureDateTime; }
	public void setMeasureDateTime(long measureDateTime) { this.measureDateTime = measureDateTime; }
	public double getValue() { return value; }
	public void setValue(double value) { this.value = value; }
	public int getIsDemo() { return isDemo; }
	public void setIsDemo(int isDemo) { this.isDemo = isDemo; }
}
