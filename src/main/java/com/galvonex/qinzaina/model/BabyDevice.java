/*
 * Serializable record of one followed watch and the child's profile, with every value kept as a
 * string. Besides getters and setters, showName picks a label to display, and getFunctionListInt
 * turns the function list text into an int through StringUtils.parseInt. Location fields hold the
 * last known position, time and address as sent, without parsing.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.tools.StringUtils;

import java.io.Serializable;

/**
 * 宝贝(设备)信息
 */
public class BabyDevice implements Serializable {

	/**
	 * A fixed id keeps serialized copies readable after the class changes, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1857455118665455571L;

	/**
	 * Record id, separate from deviceId; MineFragment sends deviceId, not this, to the shutdown
	 * call.
	 */
	private String id;
	private String name;
	private String nickName;	//昵称
	private String birthday;
	private String sex;	//性别 1:男
	private String height;
	private String weight;
	private String picName0;
	private String picName1;
	private String familyName;	//我是宝贝的xx
	private String familyIndex;
	private String updateTime;
	private String updateUserId;
	private String createUserId;
	private String createTime;
	/**
	 * Identifies the watch in device requests such as shutdown.
	 */
	private String deviceId;	//设备ID
	private String phone;	//设备电话
	private String lx;	//最后位置经度
	private String ly;	//最后位置纬度
	private String ltime;	//最后定位时间
	private String addr;	//最后位置地址
	private String elc;	//电量
	private String type;	//定位方式
	private String version;
	private String meid;
	private String batchNo;
	private String newVersion;	//1: 有新版本
	/**
	 * Holds a number as text; read it through getFunctionListInt rather than parsing it again
	 * elsewhere.
	 */
	private String functionList;	//功能列表(位掩码)
	private String qrCodeUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getPicName0() {
		return picName0;
	}

	public void setPicName0(String picName0) {
		this.picName0 = picName0;
	}

	public String getPicName1() {
		return picName1;
	}

	public void setPicName1(String picName1) {
		this.picName1 = picName1;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getFamilyIndex() {
		return familyIndex;
	}

	public void setFamilyIndex(String familyIndex) {
		this.familyIndex = familyIndex;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLx() {
		return lx;
	}

	public void setLx(String lx) {
		this.lx = lx;
	}

	public String getLy() {
		return ly;
	}

	public void setLy(String ly) {
		this.ly = ly;
	}

	public String getLtime() {
		return ltime;
	}

	public void setLtime(String ltime) {
		this.ltime = ltime;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getElc() {
		return elc;
	}

	public void setElc(String elc) {
		this.elc = elc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMeid() {
		return meid;
	}

	public void setMeid(String meid) {
		this.meid = meid;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public String getFunctionList() {
		return functionList;
	}

	public void setFunctionList(String functionList) {
		this.functionList = functionList;
	}

	public String getQrCodeUrl() {
		return qrCodeUrl;
	}

	public void setQrCodeUrl(String qrCodeUrl) {
		this.qrCodeUrl = qrCodeUrl;
	}

	/**
	 * 显示名称: 昵称, 没有时用名称, 再没有时用设备电话
	 */
	public String showName() {
		// Falls back in order: nickName, then name, then phone.
		if (!StringUtils.isEmpty(nickName)) {
			return nickName;
		}
		if (!StringUtils.isEmpty(name)) {
			return name;
		}
		// phone is returned with no check, so the label can still be null or empty when all three
		// are missing.
		return phone;
	}

	/**
	 * 功能列表的整数值, 2: 上课模式  4: 睡眠模式
	 */
	public int getFunctionListInt() {
		// The modes are bit flags, so 6 means both class mode and sleep mode (2 | 4); what null or
		// non-numeric text yields depends on StringUtils.parseInt.
		return StringUtils.parseInt(functionList);
	}
}
