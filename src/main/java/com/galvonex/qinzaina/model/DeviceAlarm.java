/*
 * Serializable alarm for a watch. id, name, alarmTime, alarmDays and status are public fields and
 * also have accessors. status is stored as an int but read and written as a string, so callers
 * using the field directly see the int.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.tools.StringUtils;

import java.io.Serializable;

/**
 * 闹钟
 */
public class DeviceAlarm implements Serializable {

	private static final long serialVersionUID = -4519863254063140713L;

	public String id;
	public String name;//闹钟1 /闹钟2
	public String alarmTime;//时分 HH:mm
	public String alarmDays;//起作用的日期
	public int status;//1: 打开  0: 关闭

	private String deviceId;
	private String syncStatus;//同步状态
	private String isCircle;

	/**
	 * Builds the default label, e.g. getName(2) gives "闹钟2"; this static method takes an int,
	 * while the instance getName takes none.
	 */
	public static String getName(int index) {
		return "闹钟" + index;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getAlarmDays() {
		return alarmDays;
	}

	public void setAlarmDays(String alarmDays) {
		this.alarmDays = alarmDays;
	}

	/**
	 * Example: status 1 gives "1", and a never-set status gives "0".
	 */
	public String getStatus() {
		return String.valueOf(status);
	}

	/**
	 * Text goes through StringUtils.parseInt, e.g. "1" stores 1; other input depends on that
	 * helper.
	 */
	public void setStatus(String status) {
		this.status = StringUtils.parseInt(status);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getIsCircle() {
		return isCircle;
	}

	public void setIsCircle(String isCircle) {
		this.isCircle = isCircle;
	}
}
