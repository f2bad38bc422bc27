/*
 * Carries a device's family contacts as two parallel comma-separated strings, names and phones,
 * plus a sync status. The contact-list accessors convert between those strings and Contact objects
 * by position.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.ArrayList;

public class FamilyNumsResult extends BaseResult{
	
	private static final long serialVersionUID = 5567295088320280205L;
	
	private String phoneStr;
	private String syncStatus;
	private String nameStr;
	
	public String getPhoneStr() {
		return phoneStr;
	}
	public void setPhoneStr(String phoneStr) {
		this.phoneStr = phoneStr;
	}
	/**
	 * Pairs the i-th name with the i-th number. For example, names "A,B" with phones "1,2,3" yield
	 * (A,1), (B,2) and ("",3); names beyond the number count are dropped. An entry is kept only if
	 * its name or number is non-empty. Returns null, not an empty list, when either string is
	 * empty. String.split also discards trailing empty pieces.
	 */
	public ArrayList<Contact> getContactList() {
		ArrayList<Contact> contactList = null;
		if (!StringUtils.isEmpty(nameStr) && !StringUtils.isEmpty(phoneStr)) {
			contactList = new ArrayList<Contact>();
			String[] nameArr = nameStr.split(",");
			String[] numArr = phoneStr.split(",");
			for (int index = 0;index < numArr.length;index++) {
			    String contactName = "";
			    if(index < nameArr.length) {
			        contactName = nameArr[index];
			    }
			    if(!StringUtils.isEmpty(contactName) || !StringUtils.isEmpty(numArr[index])) {
			        Contact contact = new Contact(contactName, numArr[index]);
	                contactList.add(contact);
			    }
			}
		}
		return contactList;
	}
	/**
	 * Rebuilds both strings by appending each value plus a comma, then trimming the final comma.
	 * Two contacts (A,1) and (B,2) give "A,B" and "1,2". A null or empty list leaves both strings
	 * empty, so getContactList then returns null.
	 */
	public void setContactList(ArrayList<Contact> contactList) {
		nameStr = "";
		phoneStr = "";
		if (contactList != null) {
			for (Contact contact : contactList) {
				nameStr = nameStr + contact.getName() + ",";
				phoneStr = phoneStr + contact.getPhone() + ",";
			}
			if (nameStr.length() > 1) {
				nameStr = nameStr.substring(0, nameStr.length() - 1);
			}
			if (phoneStr.length() > 1) { 
				phoneStr = phoneStr.substring(0, phoneStr.length() - 1); 
			}
		}
	}
	
	public String getSyncStatus() {
		return syncStatus;
	}
	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}
	public String getNameStr() {
		return nameStr;
	}
	public void setNameStr(String nameStr) {
		this.nameStr = nameStr;
	}
}
