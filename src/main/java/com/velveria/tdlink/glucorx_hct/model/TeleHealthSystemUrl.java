/*
 * Plain holder of a site's id, name, URL and encryption settings; UploadServiceFragment finds a
 * URL by matching siteName exactly.
 */
package com.velveria.tdlink.glucorx_hct.model;

/**
 * One tele-health site of the tele_health_system_url table.
 */
public class TeleHealthSystemUrl {
	private int id;
	private String siteName;
	private String url;
	private int encryption;
	/**
	 * The key bytes are kept and returned as the same array, not copied.
	 */
	private byte[] encryptionKey;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getSiteName() { return siteName; }
	public void setSiteName(String siteName) { this.siteName = siteName; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public int getEncryption() { return encryption; }
	public void setEncryption(int encryption) { this.encryption = encryption; }
	public byte[] getEncryptionKey() { return encryptionKey; }
	public void setEncryptionKey(byte[] encryptionKey) { this.encryptionKey = encryptionKey; }
}
