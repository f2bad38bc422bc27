/*
 * Holds a user's profile as strings: id, token, phone, nickname, email, two picture fields,
 * birthday, sex, city name and code, province code, registration time and status. It is
 * Serializable, so it can travel whole, for example as LoginResult's data.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserInfo implements Serializable {

	/**
	 * Changing this value makes data serialized with the old class fail to load, so keep it fixed
	 * while field changes stay compatible.
	 */
	private static final long serialVersionUID = 7345827532719907769L;

	private String id;
	/**
	 * token is carried with the other profile strings; this class treats it the same way and does
	 * nothing to mask it.
	 */
	private String token;
	private String phone;
	private String nickName;
	private String email;
	private String pic0;
	private String pic1;
	private String birthday;
	private String sex;
	private String cityName;
	/**
	 * City name, city code and province code are separate fields with no link kept between them,
	 * so changing the city means setting each one.
	 */
	private String cityCode;
	private String provCode;
	private String regTime;
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPic0() {
		return pic0;
	}

	public void setPic0(String pic0) {
		this.pic0 = pic0;
	}

	public String getPic1() {
		return pic1;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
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

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getProvCode() {
		return provCode;
	}

	public void setProvCode(String provCode) {
		this.provCode = provCode;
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
