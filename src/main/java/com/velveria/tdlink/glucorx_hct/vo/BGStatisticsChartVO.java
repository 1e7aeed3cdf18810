/*
 * Carries the summary numbers for one slot or measurement type as plain fields with getters and
 * setters. Nothing here computes these numbers or checks them against each other.
 */
package com.velveria.tdlink.glucorx_hct.vo;

/**
 * Counts, average and extremes of one slot or measurement type over a period.
 */
public class BGStatisticsChartVO {
	/**
	 * Nothing ties totalCount to the sum of lowCount, normalCount and highCount, because each is
	 * set on its own.
	 */
	private int totalCount;
	private int lowCount;
	private int normalCount;
	private int highCount;
	/**
	 * avg, highest and lowest default to 0.0, which cannot be told apart from a real zero when
	 * totalCount is 0.
	 */
	private double avg;
	private double highest;
	private double lowest;

	public int getTotalCount() { return totalCount; }
	public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
	public int getLowCount() { return lowCount; }
	public void setLowCount(int lowCount) { this.lowCount = lowCount; }
	public int getNormalCount() { return normalCount; }
	public void setNormalCount(int normalCount) { this.normalCount = normalCount; }
	public int getHighCount() { return highCount; }
	public void setHighCount(int highCount) { this.highCount = highCount; }
	public double getAvg() { return avg; }
	public void setAvg(double avg) { this.avg = avg; }
	public double getHighest() { return highest; }
	public void setHighest(double highest) { this.highest = highest; }
	public double getLowest() { return lowest; }
	public void setLowest(double lowest) { this.lowest = lowest; }
}
