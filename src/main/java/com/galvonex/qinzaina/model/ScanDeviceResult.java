/*
 * Adds a scanned device's id, device code and admin phone to BaseResult, each a string that is
 * null until set through its setter.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * 扫描设备结果
 */
public class ScanDeviceResult extends BaseResult {

	private static final long serialVersionUID = -7892440365651981457L;

	private String id;	//设备ID
	private String pdCodeSeq;	//设备编码
	private String adminPhone;	//管理员电话

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPdCodeSeq() {
		return pdCodeSeq;
	}

	public void setPdCodeSeq(String pdCodeSeq) {
		this.pdCodeSeq = pdCodeSeq;
	}

	public String getAdminPhone() {
		return adminPhone;
	}

	public void setAdminPhone(String adminPhone) {
		this.adminPhone = adminPhone;
	}
}
