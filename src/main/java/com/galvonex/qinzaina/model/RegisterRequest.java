/*
 * Collects the fields of a registration or password-reset request: phone, password, verification
 * code and an int registration type, which defaults to 0 when not set.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 注册/重置密码请求
 */
public class RegisterRequest implements Serializable {

	private static final long serialVersionUID = -6201625006035605636L;

	private String phone;
	/**
	 * The password is stored exactly as the caller set it; this class does no hashing and no
	 * checks.
	 */
	private String password;
	private String vericode;	//验证码
	private int regtype;	//注册类型

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVericode() {
		return vericode;
	}

	public void setVericode(String vericode) {
		this.vericode = vericode;
	}

	public int getRegtype() {
		return regtype;
	}

	public void setRegtype(int regtype) {
		this.regtype = regtype;
	}
}
