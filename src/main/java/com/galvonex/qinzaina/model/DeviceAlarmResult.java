/*
 * Holds a device's alarm settings as returned by the server: a sync flag and a list of DeviceAlarm
 * entries. Index-based accessors read and change an alarm's time, days and on/off status in place,
 * so edits go straight into the held list. The list is created by the first addItem or supplied by
 * setAlarmList.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟信息
 */
public class DeviceAlarmResult extends BaseResult {

    private static final long serialVersionUID = 5206455088207945491L;
    
    /** 0: 设备已同步  1: 设备未同步 */
    public static final String STATUS_SYNC   = "0";
    
    /** 设备同步状态  0: 已同步  1: 未同步*/
    private String syncStatus;
    
    /** 闹钟列表  */
    private List<DeviceAlarm>  alarmList;
    
    public void setSync(String sync) {
        this.syncStatus = sync;
    }

    /**
     * True only when syncStatus equals "0"; setSync must be called first, because equals is
     * invoked on the field.
     */
    public boolean isSync() {
        return syncStatus.equals(STATUS_SYNC);
    }
    
    /**
     * Returns false only when the list holds exactly five alarms; a null list or any other size
     * gives true.
     */
    public boolean canAddAlarm() {
        if(null != this.alarmList && this.alarmList.size() == 5)
            return false;
        else
            return true;
    }
    
    public int getSize() {
        return (null != alarmList) ? alarmList.size() : 0;
    }
    
    /**
     * Creates the list on first use, so adding works even if setAlarmList was never called.
     */
    public void addItem(DeviceAlarm alarm) {
        if (null == this.alarmList) {
            this.alarmList = new ArrayList<DeviceAlarm>();
        }
        this.alarmList.add(alarm);
    }
    /**
     * Writes straight into the DeviceAlarm held in the list; position must be in range, since
     * getItem returns null past the end.
     */
    public void setItemAlarmTime(int postion,String time){
        getItem(postion).alarmTime = time;
    }
    
    public String getItemAlarmTime(int postion) {
        return getItem(postion).alarmTime;
    }
    public void setItemAlarmDays(int postion,String days) {
        getItem(postion).alarmDays = days;
    }
    public String getItemAlarmDays(int postion) {
        return getItem(postion).alarmDays;
    }
    /**
     * Gives null when there is no list or position >= size, e.g. position 3 with three alarms.
     */
    public DeviceAlarm getItem(int position){
        return null == alarmList || alarmList.size() <= position ? null : alarmList.get(position);
    }
    /**
     * Flips status: 1 becomes 0, and any other value, including 0, becomes 1.
     */
    public void toggleItem(int position){
        if(getItem(position).status == 1){
            getItem(position).status = 0; 
        }else{
            getItem(position).status = 1; 
        }
    }

    /**
     * Stores the caller's list itself, so later item edits also change that list.
     */
    public void setAlarmList(List<DeviceAlarm> list) {
        alarmList = list;
    }

    public List<DeviceAlarm> getAlarmList() {
        return alarmList;
    }
}
