package com.galvonex.qinzaina.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable settings snapshot for one device. Its fields are stored as raw strings exactly as
 * received, so callers must compare them as text, not numbers.
 */
public class DeviceSettingInfo implements Serializable {
	/**
	 * Keep this fixed so serialized copies stay readable; change it only when the field layout
	 * changes incompatibly.
	 */
	private static final long serialVersionUID = 2171619605004144975L;
	
	private String id;
	private String deviceType;
	private String qrCodeStatus;
	private String msgSendCycle;
	private DevicePhone devicePhone;
	/**
	 * The list getters and setters share the caller's list instance, so changes through either
	 * side show up in this object.
	 */
	private ArrayList<FamilyMember> familyPhones;
	private String actStatus;
	private String setStatus;
	private String meid;
	private String pdCodeSeq;
	private String bluetooth;
	private String sendType;
	private String isRuim;
	private String locType;
	private String payFlag;
	private String sosFlag;
	/**
	 * Alarms and sleeps use the same DeviceAlarm type and are kept apart only by which field holds
	 * them.
	 */
	private ArrayList<DeviceAlarm> alarms;
	private ArrayList<DeviceAlarm> sleeps;
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}
	/**
	 * @param deviceType the deviceType to set
	 */
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	/**
	 * @return the qrCodeStatus
	 */
	public String getQrCodeStatus() {
		return qrCodeStatus;
	}
	/**
	 * @param qrCodeStatus the qrCodeStatus to set
	 */
	public void setQrCodeStatus(String qrCodeStatus) {
		this.qrCodeStatus = qrCodeStatus;
	}
	/**
	 * @return the msgSendCycle
	 */
	public String getMsgSendCycle() {
		return msgSendCycle;
	}
	/**
	 * @param msgSendCycle the msgSendCycle to set
	 */
	public void setMsgSendCycle(String msgSendCycle) {
		this.msgSendCycle = msgSendCycle;
	}
	/**
	 * @return the devicePhone
	 */
	public DevicePhone getDevicePhone() {
		return devicePhone;
	}
	/**
	 * @param devicePhone the devicePhone to set
	 */
	public void setDevicePhone(DevicePhone devicePhone) {
		this.devicePhone = devicePhone;
	}
	/**
	 * @return the familyPhones
	 */
	public ArrayList<FamilyMember> getFamilyPhones() {
		return familyPhones;
	}
	/**
	 * @param familyPhones the familyPhones to set
	 */
	public void setFamilyPhones(ArrayList<FamilyMember> familyPhones) {
		this.familyPhones = familyPhones;
	}
	/**
	 * @return the actStatus
	 */
	public String getActStatus() {
		return actStatus;
	}
	/**
	 * @param actStatus the actStatus to set
	 */
	public void setActStatus(String actStatus) {
		this.actStatus = actStatus;
	}
	/**
	 * @return the setStatus
	 */
	public String getSetStatus() {
		return setStatus;
	}
	/**
	 * @param setStatus the setStatus to set
	 */
	public void setSetStatus(String setStatus) {
		this.setStatus = setStatus;
	}
	/**
	 * @return the meid
	 */
	public String getMeid() {
		return meid;
	}
	/**
	 * @param meid the meid to set
	 */
	public void setMeid(String meid) {
		this.meid = meid;
	}
	/**
	 * @return the pdCodeSeq
	 */
	public String getPdCodeSeq() {
		return pdCodeSeq;
	}
	/**
	 * @param pdCodeSeq the pdCodeSeq to set
	 */
	public void setPdCodeSeq(String pdCodeSeq) {
		this.pdCodeSeq = pdCodeSeq;
	}
	/**
	 * @return the bluetooth
	 */
	public String getBluetooth() {
		return bluetooth;
	}
	/**
	 * @param bluetooth the bluetooth to set
	 */
	public void setBluetooth(String bluetooth) {
		this.bluetooth = bluetooth;
	}
	/**
	 * @return the sendType
	 */
	public String getSendType() {
		return sendType;
	}
	/**
	 * @param sendType the sendType to set
	 */
	public void setSendType(String sendType) {
		this.sendType = sendType;
	}
	/**
	 * @return the isRuim
	 */
	public String getIsRuim() {
		return isRuim;
	}
	/**
	 * @param isRuim the isRuim to set
	 */
	public void setIsRuim(String isRuim) {
		this.isRuim = isRuim;
	}
	/**
	 * @return the locType
	 */
	public String getLocType() {
		return locType;
	}
	/**
	 * @param locType the locType to set
	 */
	public void setLocType(String locType) {
		this.locType = locType;
	}
	/**
	 * @return the payFlag
	 */
	public String getPayFlag() {
		return payFlag;
	}
	/**
	 * @param payFlag the payFlag to set
	 */
	public void setPayFlag(String payFlag) {
		this.payFlag = payFlag;
	}
	/**
	 * @return the sosFlag
	 */
	public String getSosFlag() {
		return sosFlag;
	}
	/**
	 * @param sosFlag the sosFlag to set
	 */
	public void setSosFlag(String sosFlag) {
		this.sosFlag = sosFlag;
	}
	/**
	 * @return the alarms
	 */
	public ArrayList<DeviceAlarm> getAlarms() {
		return alarms;
	}
	/**
	 * @param alarms the alarms to set
	 */
	public void setAlarms(ArrayList<DeviceAlarm> alarms) {
		this.alarms = alarms;
	}
	/**
	 * @return the sleeps
	 */
	public ArrayList<DeviceAlarm> getSleeps() {
		return sleeps;
	}
	/**
	 * @param sleeps the sleeps to set
	 */
	public void setSleeps(ArrayList<DeviceAlarm> sleeps) {
		this.sleeps = sleeps;
	}
	

}
