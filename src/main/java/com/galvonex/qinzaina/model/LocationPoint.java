/*
 * Holds one position report as strings: longitude x, latitude y, address, location type, the
 * 14-digit rtime and the battery level. isEmpty tells whether the point has both coordinates.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.tools.StringUtils;

import java.io.Serializable;

/**
 * 位置点
 */
public class LocationPoint implements Serializable {

	private static final long serialVersionUID = -1744440883291100764L;

	private String x;	//经度
	private String y;	//纬度
	private String addr;	//地址
	private String type;	//定位方式
	private String rtime;	//定位时间 yyyyMMddHHmmss
	private String elc;	//电量

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRtime() {
		return rtime;
	}

	public void setRtime(String rtime) {
		this.rtime = rtime;
	}

	public String getElc() {
		return elc;
	}

	public void setElc(String elc) {
		this.elc = elc;
	}

	/**
	 * 没有经纬度
	 */
	public boolean isEmpty() {
		// A point with only one coordinate set still counts as empty; it is non-empty only when
		// both x and y are present.
		return StringUtils.isEmpty(x) || StringUtils.isEmpty(y);
	}
}
