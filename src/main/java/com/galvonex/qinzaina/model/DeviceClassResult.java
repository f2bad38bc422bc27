/*
 * Result holding a device's class time blocks in dataList and, separately, a sync flag and a
 * DeviceClass list. The sync flag is read through setSync and isSync, and the class list through
 * the null-tolerant getSize and getItem pair.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

import java.util.ArrayList;
import java.util.List;

public class DeviceClassResult extends BaseResult{

	private static final long serialVersionUID = -1862821995240524674L;

	private ArrayList<DeviceTimeBlock> dataList;

	public ArrayList<DeviceTimeBlock> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<DeviceTimeBlock> dataList) {
		this.dataList = dataList;
	}

	/** 0: 设备已同步  1: 设备未同步 */
	public static final String STATUS_SYNC = "0";

	/** 设备同步状态 (旧接口 disturblist) */
	private String syncStatus;

	/** 上课时段列表 (旧接口 disturblist) */
	private List<DeviceClass> classList;

	public void setSync(String sync) {
		this.syncStatus = sync;
	}

	/**
	 * Requires setSync to have been called first, because equals is invoked on syncStatus. Only
	 * the exact string "0" counts as synced.
	 */
	public boolean isSync() {
		return syncStatus.equals(STATUS_SYNC);
	}

	public void setClassList(List<DeviceClass> list) {
		classList = list;
	}

	public int getSize() {
		return (null != classList) ? classList.size() : 0;
	}

	/**
	 * Returns null both when no list has been set and when position is at or past the end, so
	 * callers can walk 0..getSize()-1 without extra checks.
	 */
	public DeviceClass getItem(int position) {
		return null == classList || classList.size() <= position ? null : classList.get(position);
	}
}
