/*
 * Result holding one DeviceTimeBlock in data and, separately, a sync flag and a DeviceSleep list.
 * These are read through isSync, getSize and getItem, mirroring the class-time result type.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

import java.util.List;

public class DeviceSleepResult extends BaseResult{

	private static final long serialVersionUID = -1862821995240524674L;

	private DeviceTimeBlock data;

	public DeviceTimeBlock getData() {
		return data;
	}

	public void setData(DeviceTimeBlock data) {
		this.data = data;
	}

	/** 0: 设备已同步  1: 设备未同步 */
	public static final String STATUS_SYNC = "0";

	/** 设备同步状态 (旧接口) */
	private String syncStatus;

	/** 睡眠模式列表 (旧接口) */
	private List<DeviceSleep> sleepList;

	public void setSync(String sync) {
		this.syncStatus = sync;
	}

	/**
	 * setSync must run first, since equals is called on syncStatus. Only "0" means synced.
	 */
	public boolean isSync() {
		return syncStatus.equals(STATUS_SYNC);
	}

	public void setSleepList(List<DeviceSleep> list) {
		sleepList = list;
	}

	public int getSize() {
		return (null != sleepList) ? sleepList.size() : 0;
	}

	/**
	 * Yields null when no list has been set or position is at or past the size.
	 */
	public DeviceSleep getItem(int position) {
		return null == sleepList || sleepList.size() <= position ? null : sleepList.get(position);
	}
}
