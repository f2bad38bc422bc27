/*
 * Serializable time range for a watch mode such as class or sleep time, with the days it applies
 * to. All values, times included, are kept as strings, as sent.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 时间段(上课模式/睡眠模式)
 */
public class DeviceTimeBlock implements Serializable {

	private static final long serialVersionUID = 9211236630882397029L;

	/**
	 * Record id; deviceId ties the block to its watch.
	 */
	private String id;
	private String name;	//名称
	private String deviceId;
	private String days;	//起作用的日期 1,2,3,4,5
	private String timeBegin;	//开始时分
	private String timeEnd;	//结束时分
	private String isCircle;
	private String syncStatus;	//同步状态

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

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDays() {
		return days;
	}

	/**
	 * Stored as given; a value like "1,2,3,4,5" is not split or checked here.
	 */
	public void setDays(String days) {
		this.days = days;
	}

	public String getTimeBegin() {
		return timeBegin;
	}

	public void setTimeBegin(String timeBegin) {
		this.timeBegin = timeBegin;
	}

	public String getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(String timeEnd) {
		this.timeEnd = timeEnd;
	}

	public String getIsCircle() {
		return isCircle;
	}

	public void setIsCircle(String isCircle) {
		this.isCircle = isCircle;
	}

	/**
	 * Kept as text like the other fields; no values for it are defined in this class.
	 */
	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}
}
