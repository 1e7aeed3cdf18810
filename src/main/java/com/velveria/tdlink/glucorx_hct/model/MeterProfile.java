/*
 * Plain holder of a meter's id, device type, device id, mac and the bytes of its last import.
 */
package com.velveria.tdlink.glucorx_hct.model;

/**
 * One meter of the meter_profile (or demo_meter_profile) table.
 */
public class MeterProfile {
	private int id;
	private String deviceType;
	private String deviceId;
	private String deviceMac;
	/**
	 * The getter returns this same array, not a copy, so changes to it change the profile.
	 */
	private byte[] lastImport;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public String getDeviceMac() { return deviceMac; }
	public void setDeviceMac(String deviceMac) { this.deviceMac = deviceMac; }
	public byte[] getLastImport() { return lastImport; }
	public void setLastImport(byte[] lastImport) { this.lastImport = lastImport; }
}
