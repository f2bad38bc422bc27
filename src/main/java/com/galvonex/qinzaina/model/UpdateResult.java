/*
 * Result wrapper that adds one UpdateInfo payload to the shared result code and description.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

public class UpdateResult extends BaseResult{
	
	private static final long serialVersionUID = 8764981183930439402L;
	private UpdateInfo info;
	public UpdateInfo getInfo() {
		return info;
	}
	public void setInfo(UpdateInfo info) {
		this.info = info;
	}
}
