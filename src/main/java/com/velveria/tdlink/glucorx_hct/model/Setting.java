/*
 * Plain holder of one named setting whose value sits in one of four typed fields.
 */
package com.velveria.tdlink.glucorx_hct.model;

/**
 * One row of the setting table. confValueType tells which value column holds the value: 0 int,
 * 1 string, 2 float, 3 bytes.
 */
public class Setting {
	private String confName;
	/**
	 * Only the field named by this type is meaningful; the rest keep their defaults, 0, null or
	 * 0f.
	 */
	private int confValueType;
	private int confIntValue;
	private String confStrValue;
	private float confFtValue;
	/**
	 * Stored and returned as the same array, not copied.
	 */
	private byte[] confByteValue;

	public String getConfName() { return confName; }
	public void setConfName(String confName) { this.confName = confName; }
	public int getConfValueType() { return confValueType; }
	public void setConfValueType(int confValueType) { this.confValueType = confValueType; }
	public int getConfIntValue() { return confIntValue; }
	public void setConfIntValue(int confIntValue) { this.confIntValue = confIntValue; }
	public String getConfStrValue() { return confStrValue; }
	public void setConfStrValue(String confStrValue) { this.confStrValue = confStrValue; }
	public float getConfFtValue() { return confFtValue; }
	public void setConfFtValue(float confFtValue) { this.confFtValue = confFtValue; }
	public byte[] getConfByteValue() { return confByteValue; }
	public void setConfByteValue(byte[] confByteValue) { this.confByteValue = confByteValue; }
}
