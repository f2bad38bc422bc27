/*
 * Serializable link between one user and one watch: ids for the record, child, watch and user, the
 * name the member is called by, an admin flag and a phone. It also carries the member's full
 * UserInfo.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 家庭成员
 */
public class FamilyMember implements Serializable {

	private static final long serialVersionUID = 4252689173262243314L;

	private String id;
	private String babyId;
	private String deviceId;
	private String userId;
	private String familyName;	//称呼
	private String adminFlg;	//1: 管理员
	/**
	 * Held separately from userInfo; nothing here keeps the two in step.
	 */
	private String phone;
	private UserInfo userInfo;	//成员的用户信息

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBabyId() {
		return babyId;
	}

	public void setBabyId(String babyId) {
		this.babyId = babyId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	/**
	 * Text, not a boolean; per the field comment "1" marks an admin.
	 */
	public String getAdminFlg() {
		return adminFlg;
	}

	public void setAdminFlg(String adminFlg) {
		this.adminFlg = adminFlg;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
