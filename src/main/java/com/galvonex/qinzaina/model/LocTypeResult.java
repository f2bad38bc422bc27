/*
 * Holds a device's location-mode settings on top of BaseResult: a string id, location type and
 * sync status, plus int flags for safe mode and power saving.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * 定位方式
 */
public class LocTypeResult extends BaseResult {

	private static final long serialVersionUID = 3001189875052610246L;

	private String id;
	private String locType;	//定位方式
	private String syncStatus;	//同步状态
	/**
	 * The two mode flags are ints, so they read 0 when never set, while the string fields stay
	 * null.
	 */
	private int safeMode;	//安全模式
	private int lowPower;	//省电模式

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocType() {
		return locType;
	}

	public void setLocType(String locType) {
		this.locType = locType;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public int getSafeMode() {
		return safeMode;
	}

	public void setSafeMode(int safeMode) {
		this.safeMode = safeMode;
	}

	public int getLowPower() {
		return lowPower;
	}

	public void setLowPower(int lowPower) {
		this.lowPower = lowPower;
	}
}
