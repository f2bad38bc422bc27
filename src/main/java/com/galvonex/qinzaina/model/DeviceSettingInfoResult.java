package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * Pairs the base result code and description with the parsed device settings; info can be null if
 * parsing gave nothing.
 */
public class DeviceSettingInfoResult extends BaseResult {
	private static final long serialVersionUID = 5567295088320280205L;
	
	private DeviceSettingInfo info;

	/**
	 * @return the info
	 */
	public DeviceSettingInfo getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(DeviceSettingInfo info) {
		this.info = info;
	}
	
}
