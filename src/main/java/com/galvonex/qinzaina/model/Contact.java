/*
 * Serializable name and phone pair for a contact, with a server id and a sync status string.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 联系人(亲情号码/亲友)
 */
public class Contact implements Serializable {

	private static final long serialVersionUID = -8701776431768854203L;

	private String id;
	private String name;	//名称
	private String phone;	//电话
	private String syncStatus;	//同步状态

	/**
	 * Leaves every field null, for filling through the setters.
	 */
	public Contact() {
	}

	/**
	 * Only name and phone are set here; id and syncStatus stay null.
	 */
	public Contact(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}
}
