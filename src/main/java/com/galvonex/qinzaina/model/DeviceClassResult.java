package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

import java.util.ArrayList;

/**
 * Server result carrying a list of DeviceTimeBlock entries plus the shared result code and
 * description.
 */
public class DeviceClassResult extends BaseResult{

	private static final long serialVersionUID = -1862821995240524674L;

	/**
	 * May be null when the response held no list, so callers check before iterating.
	 */
	private ArrayList<DeviceTimeBlock> dataList;

	public ArrayList<DeviceTimeBlock> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<DeviceTimeBlock> dataList) {
		this.dataList = dataList;
	}
}
