package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * Server result carrying a single DeviceTimeBlock, unlike DeviceClassResult which carries a list.
 */
public class DeviceSleepResult extends BaseResult{

	private static final long serialVersionUID = -1862821995240524674L;

	private DeviceTimeBlock data;

	public DeviceTimeBlock getData() {
		return data;
	}

	public void setData(DeviceTimeBlock data) {
		this.data = data;
	}
}
