/*
 * Base for BGRecordVO and ExtraBGRecordVO, holding the fields every record shares: an id, a
 * measure date, a status, a system id string, an extension id and free text content.
 */
package com.velveria.tdlink.glucorx_hct.vo;

import java.util.Date;

/**
 * What the screens show of one medical record.
 */
public class MedicalRecordVO {
	private int medicalRecordId;
	/**
	 * The setter stores the given Date object itself and the getter hands it back, so a caller
	 * that changes that Date also changes the record.
	 */
	private Date measureDate;
	private int recStatus;
	private String dataSysId;
	private int extensionId;
	private String content;

	public int getMedicalRecordId() { return medicalRecordId; }
	public void setMedicalRecordId(int medicalRecordId) { this.medicalRecordId = medicalRecordId; }
	public Date getMeasureDate() { return measureDate; }
	public void setMeasureDate(Date measureDate) { this.measureDate = measureDate; }
	public int getRecStatus() { return recStatus; }
	public void setRecStatus(int recStatus) { this.recStatus = recStatus; }
	public String getDataSysId() { return dataSysId; }
	public void setDataSysId(String dataSysId) { this.dataSysId = dataSysId; }
	public int getExtensionId() { return extensionId; }
	public void setExtensionId(int extensionId) { this.extensionId = extensionId; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
}
