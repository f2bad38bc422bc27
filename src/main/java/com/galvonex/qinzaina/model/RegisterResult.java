/*
 * Adds a registered account's id, phone, registration time and status to BaseResult, all as
 * strings that stay null until set.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * 注册结果
 */
public class RegisterResult extends BaseResult {

	private static final long serialVersionUID = -827427803058483541L;

	private String id;
	private String phone;
	private String regTime;
	/**
	 * status is a free string; this class gives it no allowed values or meaning.
	 */
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getRegTime() {
		return regTime;
	}

	public void setRegTime(String regTime) {
		this.regTime = regTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
