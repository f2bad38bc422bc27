/*
 * Holds a device's guardian contacts as returned by the server, together with a sync flag and the
 * current user's role. Its methods apply family rules to the in-memory list: a cap of 20 contacts,
 * handing the admin role to another contact, a limit on contacts with no-disturb set, and a
 * duplicate-phone check. Edits change the DeviceContact objects in place, so the list passed to
 * setContactList sees them.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

import java.util.Iterator;
import java.util.List;

/**
 * 设备监护人信息
 */
public class DeviceContactResult extends BaseResult {
	private static final long serialVersionUID = -4326239472648409517L;
	
	/** 0: 设备已同步  1: 设备未同步 */
	public static final String STATUS_SYNC = "0";
	public static final String FLAG_USER_IS_ADMIN  = "1";//是家庭管理员
    public static final String FLAG_USER_NOT_ADMIN  = "2";//不是家庭管理员

	/** 设备同步状态  0: 已同步  1: 未同步*/
	private String syncStatus;
	/**用户在家庭里面的角色 1:管理员 2:非管理员*/
	private String myRole;
	/**监护人联系人*/
	private List<DeviceContact> contactList;
	public void setSync(String sync) {
		this.syncStatus = sync;
	}

	/**
	 * True only when syncStatus equals "0"; setSync must be called first.
	 */
	public boolean isSync() {
		return syncStatus.equals(STATUS_SYNC);
	}
	
	public int getSize(){
	    return null == contactList ? 0 : contactList.size();
	}
	/**
	 * Does nothing until setContactList has supplied a list, unlike the alarm result, which
	 * creates its own.
	 */
	public void addItem(DeviceContact contact){
	    if(contactList != null) contactList.add(contact);
	}
	/**
	 * Position must be within the list; only a null or empty list is checked here.
	 */
	public void removeItem(int postion){
	    if(contactList != null && contactList.size() > 0) contactList.remove(postion);
	}
	/**
	 * Returns null only for a missing or empty list; otherwise position goes straight to List.get.
	 */
	public DeviceContact getItem(int postion){
	    return (contactList != null && contactList.size() > 0) ? contactList.get(postion): null;
	}
	public void setContactList(List<DeviceContact> list) {
		contactList = list;
	}
	
	public List<DeviceContact> getContactList() {
		return contactList;
	}

	public String getMyRole() {
		return myRole;
	}

	public void setMyRole(String role) {
	    myRole = role;
	}
	
	/**
	 * False only when exactly 20 contacts are held.
	 */
	public boolean  canAddContact(){
	    return null == contactList || contactList.size() != 20;
	}
	
	/**
	 * Role "1" means admin; setMyRole must have been called, because equals is invoked on the
	 * field.
	 */
	public boolean isAdmin(){
	    return myRole.equals(FLAG_USER_IS_ADMIN);
	}
	
	/**
	 * The old admin is demoted before the new one is promoted. If the order were reversed, the
	 * loop could find the new admin first when it sits earlier in the list, and demote it again.
	 * The current user's role becomes non-admin, since the role has been handed to the contact at
	 * position.
	 */
	public void changeAdmin(int postion){
	    if(contactList != null){
    	    Iterator<DeviceContact> iter = contactList.iterator();
            while(iter.hasNext()){
                DeviceContact contact = iter.next();
                if(contact.custodyFlg == DeviceContact.FLAG_ADMIN){
                    contact.custodyFlg = DeviceContact.FLAG_GUARD;
                    contact.isNodisturb = DeviceContact.FLAG_NODISTURB_NOT;//取消老管理员的免打扰
                    break;
                }
            }
            myRole = FLAG_USER_NOT_ADMIN;//当前用户不是管理员了
            getItem(postion).custodyFlg = DeviceContact.FLAG_ADMIN;
            getItem(postion).isNodisturb = DeviceContact.FLAG_NODISTURB;//设置新管理员为免打扰
	    }
    }
	/**
	 * Clears no-disturb on the first non-admin contact that has it, then sets it at position. The
	 * admin is skipped so the flag changeAdmin gave it stays. E.g. admin and contact B flagged,
	 * choose C: B is cleared, C is set, and two remain flagged.
	 */
	public void setNoDistrub(int postion){
        if(contactList != null){
            Iterator<DeviceContact> iter = contactList.iterator();
            while(iter.hasNext()){
                DeviceContact contact = iter.next();
                if(contact.custodyFlg != DeviceContact.FLAG_ADMIN && contact.isNodisturb == DeviceContact.FLAG_NODISTURB){
                    contact.isNodisturb = DeviceContact.FLAG_NODISTURB_NOT;//取消老免打扰人员的免打扰
                    break;
                }
            }
            getItem(postion).isNodisturb = DeviceContact.FLAG_NODISTURB;
        }
    }
	/**
	 * False for an empty or missing list; otherwise reads the flag at position.
	 */
	public boolean isNoDisturb(int postion){
	    return (contactList != null && contactList.size() > 0 && getItem(postion).isNodisturb == DeviceContact.FLAG_NODISTURB) ? true : false;
	}
	
	/**
	 * Only an admin may change no-disturb. It counts the flagged contacts: admin alone flagged
	 * gives 1, so true; admin plus one other gives 2, so false.
	 */
	public boolean canSettingNoDisturb(){
	    if(isAdmin()){
	        int num = 0;
	        if(contactList != null && contactList.size() > 0){
    	        Iterator<DeviceContact> iter = contactList.iterator();
                while(iter.hasNext()){
                    DeviceContact contact = iter.next();
                    if(contact.isNodisturb == DeviceContact.FLAG_NODISTURB){
                        num++;
                    }
                }
            }
	        return num < 2 ? true : false;
	            
	    }else{
	        return false;
	    }
	    
	}
	/**
	 * Linear scan over all contacts comparing phone; newphone must not be null, since equals is
	 * called on it.
	 */
	public boolean isDuplicatePhone( String newphone) {
        boolean isDuplicate = false;

        for (int i = 0; i < getSize(); i++) {
            if (newphone.equals(getItem(i).phone)) {
                isDuplicate = true;
                break;
            }
        }

        return isDuplicate;
    }
	

}
