/*
 * Serializable bean describing one device as delivered by the server. It carries string-typed
 * status, time and flag fields, a nested DevicePhone, and two DeviceAlarm lists. Every accessor is
 * a plain get or set of one field, with no parsing, defaulting or cross-field logic, so any
 * interpretation of the values happens in the callers.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceInfo implements Serializable{
	
	/**
	 * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize
	 * into this class.
	 */
	private static final long serialVersionUID = 7547424745557374983L;
	
	/**
	 * All scalar fields, including times, statuses and flags, are stored as raw strings and are
	 * never parsed or validated here, so callers must handle null and unexpected formats
	 * themselves.
	 */
	private String id;
	private String actStatus;
	private String setStatus;
	private String actTime;
	private String meid;
	private String devicePhoneId;
	private String createTime;
	private String createUserId;
	private String updateTime;
	private String updateUserId;
	private String deviceType;
	private String qrCodeStatus;
	private String msgSendCycle;
	/**
	 * Nested object that is serialized along with this one, so DevicePhone must also be
	 * Serializable whenever this field is non-null.
	 */
	private DevicePhone devicePhone; //终端电话
	/**
	 * Kept as a single string rather than a list; any splitting into individual numbers is left to
	 * the caller.
	 */
	private String familyPhones;
	private String pdCodeSeq;  //判断是哪一行程序的标准
	private String bluetooth; //是否启用蓝牙
	private String setTime;
	private String sendType;
	
	private String encMsg;
	private String isRuim;  //是否是虚拟设备
	private String locType;  //精准度模式
	private String supNo;  //IMEI
	private String payFlag;  //付费标示
	private String batchNo;
	
	private String sosFlag;  //终端发送紧急信息标示
	
	/**
	 * Both lists use the DeviceAlarm element type and are serialized with the device, so
	 * DeviceAlarm must be Serializable for a populated instance to serialize.
	 */
	private ArrayList<DeviceAlarm> alarms;
	private ArrayList<DeviceAlarm> sleeps;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getActStatus() {
		return actStatus;
	}
	public void setActStatus(String actStatus) {
		this.actStatus = actStatus;
	}
	public String getSetStatus() {
		return setStatus;
	}
	public void setSetStatus(String setStatus) {
		this.setStatus = setStatus;
	}
	public String getActTime() {
		return actTime;
	}
	public void setActTime(String actTime) {
		this.actTime = actTime;
	}
	public String getMeid() {
		return meid;
	}
	public void setMeid(String meid) {
		this.meid = meid;
	}
	public String getDevicePhoneId() {
		return devicePhoneId;
	}
	public void setDevicePhoneId(String devicePhoneId) {
		this.devicePhoneId = devicePhoneId;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreateUserId() {
		return createUserId;
	}
	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getUpdateUserId() {
		return updateUserId;
	}
	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getQrCodeStatus() {
		return qrCodeStatus;
	}
	public void setQrCodeStatus(String qrCodeStatus) {
		this.qrCodeStatus = qrCodeStatus;
	}
	public String getMsgSendCycle() {
		return msgSendCycle;
	}
	public void setMsgSendCycle(String msgSendCycle) {
		this.msgSendCycle = msgSendCycle;
	}
	public DevicePhone getDevicePhone() {
		return devicePhone;
	}
	public void setDevicePhone(DevicePhone devicePhone) {
		this.devicePhone = devicePhone;
	}
	public String getFamilyPhones() {
		return familyPhones;
	}
	public void setFamilyPhones(String familyPhones) {
		this.familyPhones = familyPhones;
	}
	public String getPdCodeSeq() {
		return pdCodeSeq;
	}
	public void setPdCodeSeq(String pdCodeSeq) {
		this.pdCodeSeq = pdCodeSeq;
	}
	public String getBluetooth() {
		return bluetooth;
	}
	public void setBluetooth(String bluetooth) {
		this.bluetooth = bluetooth;
	}
	public String getSetTime() {
		return setTime;
	}
	public void setSetTime(String setTime) {
		this.setTime = setTime;
	}
	public String getSendType() {
		return sendType;
	}
	public void setSendType(String sendType) {
		this.sendType = sendType;
	}
	public String getEncMsg() {
		return encMsg;
	}
	public void setEncMsg(String encMsg) {
		this.encMsg = encMsg;
	}
	/**
	 * Returns the raw string as stored, not a boolean, despite the is-prefix in the name.
	 */
	public String getIsRuim() {
		return isRuim;
	}
	public void setIsRuim(String isRuim) {
		this.isRuim = isRuim;
	}
	public String getLocType() {
		return locType;
	}
	public void setLocType(String locType) {
		this.locType = locType;
	}
	public String getSupNo() {
		return supNo;
	}
	public void setSupNo(String supNo) {
		this.supNo = supNo;
	}
	public String getPayFlag() {
		return payFlag;
	}
	public void setPayFlag(String payFlag) {
		this.payFlag = payFlag;
	}
	public String getBatchNo() {
		return batchNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public String getSosFlag() {
		return sosFlag;
	}
	public void setSosFlag(String sosFlag) {
		this.sosFlag = sosFlag;
	}
	/**
	 * Returns the stored list itself rather than a copy, so adding or removing entries changes
	 * this object. The value is null until setAlarms is called.
	 */
	public ArrayList<DeviceAlarm> getAlarms() {
		return alarms;
	}
	public void setAlarms(ArrayList<DeviceAlarm> alarms) {
		this.alarms = alarms;
	}
	/**
	 * Same contract as getAlarms: the caller receives the live list, which is null until setSleeps
	 * assigns one.
	 */
	public ArrayList<DeviceAlarm> getSleeps() {
		return sleeps;
	}
	public void setSleeps(ArrayList<DeviceAlarm> sleeps) {
		this.sleeps = sleeps;
	}
	
}
