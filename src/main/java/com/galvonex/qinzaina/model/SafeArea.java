/*
 * Describes one safe area for a baby id: name, address, creator and updater ids, timestamps, area
 * type, radius in metres, and a centre packed in coords as "longitude,latitude". getX and getY
 * split coords on the comma and return the centre's longitude and latitude, or null when coords is
 * empty or has too few parts.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.tools.StringUtils;

import java.io.Serializable;

/**
 * 安全区域
 */
public class SafeArea implements Serializable {

	private static final long serialVersionUID = -4135404163791196135L;

	private String id;
	private String status;
	private String barrierName;	//区域名称
	private String barrierAddr;	//区域地址
	private String babyId;
	private String addUserId;
	private String updtUserId;
	private String createTime;
	private String updateTime;
	/**
	 * Only the first two comma-separated parts are read. Spaces are not trimmed, so "116.4, 39.9"
	 * gives a y of " 39.9".
	 */
	private String coords;	//中心点 经度,纬度
	private String gtype;	//区域类型
	/**
	 * The radius is a string, so it has to be parsed before use as a number.
	 */
	private String radius;	//半径(米)

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBarrierName() {
		return barrierName;
	}

	public void setBarrierName(String barrierName) {
		this.barrierName = barrierName;
	}

	public String getBarrierAddr() {
		return barrierAddr;
	}

	public void setBarrierAddr(String barrierAddr) {
		this.barrierAddr = barrierAddr;
	}

	public String getBabyId() {
		return babyId;
	}

	public void setBabyId(String babyId) {
		this.babyId = babyId;
	}

	public String getAddUserId() {
		return addUserId;
	}

	public void setAddUserId(String addUserId) {
		this.addUserId = addUserId;
	}

	public String getUpdtUserId() {
		return updtUserId;
	}

	public void setUpdtUserId(String updtUserId) {
		this.updtUserId = updtUserId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getCoords() {
		return coords;
	}

	public void setCoords(String coords) {
		this.coords = coords;
	}

	public String getGtype() {
		return gtype;
	}

	public void setGtype(String gtype) {
		this.gtype = gtype;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	/**
	 * 中心点经度, 取自 coords "经度,纬度"
	 */
	public String getX() {
		return getCoord(0);
	}

	/**
	 * 中心点纬度, 取自 coords "经度,纬度"
	 */
	public String getY() {
		return getCoord(1);
	}

	/**
	 * Returns part index of coords split on commas. For example, "116.40,39.90" gives "116.40" for
	 * 0 and "39.90" for 1.
	 */
	private String getCoord(int index) {
		// An empty coords returns null before split is reached.
		if (StringUtils.isEmpty(coords)) {
			return null;
		}
		String[] arr = coords.split(",");
		// With no second part, y is null: split drops trailing empty strings, so both "116.4" and
		// "116.4," give one part, getX returns "116.4" and getY returns null.
		return arr.length > index ? arr[index] : null;
	}
}
