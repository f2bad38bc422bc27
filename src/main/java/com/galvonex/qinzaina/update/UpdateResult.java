/*
 * Adds an UpdateInfo payload to the base result, which UpdateAccessor fills from the reply's data
 * object.
 */
package com.galvonex.qinzaina.update;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * 客户端升级请求
 */
public class UpdateResult extends BaseResult {

	private static final long serialVersionUID = 8764981183930439402L;

	// 更新信息
	private UpdateInfo info;

	public UpdateInfo getInfo() {
		return info;
	}

	public void setInfo(UpdateInfo info) {
		this.info = info;
	}

}
