/*
 * Adds one string, payUrl, to BaseResult; per its field comment it is the Alipay payment address,
 * and it is null until set.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * 支付结果
 */
public class PayResult extends BaseResult {

	private static final long serialVersionUID = 5712941522781737890L;

	private String payUrl;	//支付宝支付地址

	public String getPayUrl() {
		return payUrl;
	}

	public void setPayUrl(String payUrl) {
		this.payUrl = payUrl;
	}
}
