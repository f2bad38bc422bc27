/*
 * Describes one package order as strings: package code and name, payment type and status, month
 * count, unit price, total, start and end dates and creation time. The static getTypeStr turns a
 * payment type code into its display label.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 订单
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 4253896634678296701L;

	private String id;
	private String pkgCode;	//套餐编码
	private String pkgName;	//套餐名称
	private String payType;	//支付方式 1: 账单 2: 支付宝 3: 授权卡
	private String payStatus;	//支付状态 2: 可退订
	/**
	 * Month count, unit price and total are strings, so they have to be parsed before any
	 * arithmetic, e.g. comparing price times quantity with amt.
	 */
	private String quantity;	//月数
	private String price;	//单价
	private String amt;	//总价
	private String startDate;
	private String endDate;	//截止日期
	private String createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPkgCode() {
		return pkgCode;
	}

	public void setPkgCode(String pkgCode) {
		this.pkgCode = pkgCode;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	/**
	 * 支付方式名称
	 */
	public static String getTypeStr(String payType) {
		// The constant is on the left, so a null payType matches nothing and falls through to the
		// empty string. For example, "2" gives the 支付宝 label and "4" gives "".
		if ("1".equals(payType)) {
			return "电信账单支付";
		} else if ("2".equals(payType)) {
			return "支付宝";
		} else if ("3".equals(payType)) {
			return "授权卡";
		}
		// Any code other than 1, 2 or 3 gives an empty string rather than null, so the result can
		// be shown as it is.
		return "";
	}
}
