/*
 * Pairs BaseResult with a single UserInfo held in data, which stays null until setData is called.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * 登录结果
 */
public class LoginResult extends BaseResult {

	private static final long serialVersionUID = 546423957811363158L;

	private UserInfo data;

	public UserInfo getData() {
		return data;
	}

	public void setData(UserInfo data) {
		this.data = data;
	}
}
