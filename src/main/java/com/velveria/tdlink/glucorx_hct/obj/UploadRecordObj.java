/*
 * Mutable holder for one measurement record: the device id and type, the measurement time, the
 * measure type, a medical record id, five generic values (three floats and two ints), and the HCT
 * and HB results. Each getter returns its field unchanged and each setter stores its argument
 * without checks. String fields stay null until set, and numeric fields start at 0, so an unset
 * HCT or HB cannot be told apart from a real zero. Units, ranges and the meaning of the generic
 * values are left to whoever fills and reads the record.
 */
package com.velveria.tdlink.glucorx_hct.obj;

public class UploadRecordObj {
    private String mDeviceId;
    private String mDeviceType;
    /**
     * Stored as a long exactly as given; no unit is enforced here.
     */
    private long mMeasureTime;
    private int mMeasureType;
    private int mMedicalRecordId;
    /**
     * Value1 to Value3 are floats and Value4 and Value5 are ints; their setters copy the primitive
     * argument as is.
     */
    private float mValue1;
    private float mValue2;
    private float mValue3;
    private int mValue4;
    private int mValue5;
    private float mHCT; /*HCT value*/
    private float mHB; /*HB value*/

    public String getDeviceId() {
        return this.mDeviceId;
    }

    public String getDeviceType() {
        return this.mDeviceType;
    }

    public long getMeasureTime() {
        return this.mMeasureTime;
    }

    public int getMeasureType() {
        return this.mMeasureType;
    }

    public int getMedicalRecordId() {
        return this.mMedicalRecordId;
    }

    public float getValue1() {
        return this.mValue1;
    }

    public float getValue2() {
        return this.mValue2;
    }

    public float getValue3() {
        return this.mValue3;
    }

    public int getValue4() {
        return this.mValue4;
    }

    public int getValue5() {
        return this.mValue5;
    }

    public float getHCT() {
        return this.mHCT;
    }

    public float getHB() {
        return this.mHB;
    }

    public void setDeviceId(String id) {
        this.mDeviceId = id;
    }

    public void setDeviceType(String dt) {
        this.mDeviceType = dt;
    }

    public void setMeasureTime(long mt) {
        this.mMeasureTime = mt;
    }

    public void setMeasureType(int mt) {
        this.mMeasureType = mt;
    }

    public void setMedicalRecordId(int mr) {
        this.mMedicalRecordId = mr;
    }

    public void setValue1(float v1) {
        this.mValue1 = v1;
    }

    public void setValue2(float v2) {
        this.mValue2 = v2;
    }

    public void setValue3(float v3) {
        this.mValue3 = v3;
    }

    public void setValue4(int v4) {
        this.mValue4 = v4;
    }

    public void setValue5(int v5) {
        this.mValue5 = v5;
    }

    public void setHCT(float hct) {
        this.mHCT = hct;
    }

    public void setHB(float HB) {
        this.mHB = HB;
    }
}
